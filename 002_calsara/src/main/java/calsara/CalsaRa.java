package calsara;

import javax.swing.JFrame;

import masterserver.MasterServer;

/**
 * The launcher class to start the client software or when given the
 * -masterserver command line argument a master server to enable online games
 * without LAN and port forwarding
 *
 */
public class CalsaRa {

    private static int masterPort = 14390;
    private static int cleanupPort = 14391;
    private static int cleanUpInterval = 300;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        boolean runAsMaster = false;
        boolean runAsClient = true;
        if (args.length >= 1) {
            if (args[0].equals("-masterserver")) {
                runAsMaster = true;
                runAsClient = false;
                if (args.length == 2) {
                    masterPort = Integer.parseInt(args[1]);
                }
                if (args.length == 3) {
                    masterPort = Integer.parseInt(args[1]);
                    cleanUpInterval = Integer.parseInt(args[2]);
                }
            } else {
                if (args.length == 1) {
                    runAsMaster = true;
                    runAsClient = false;
                    cleanupPort = Integer.parseInt(args[0]);
                } else {
                    System.out.println("Usage: java -jar CalsaRa.jar [cleanUpPort]");
                    System.out.println("Usage: java -jar CalsaRa.jar -masterserver [port] [cleanUpInterval]");
                }
            }
        }

        if (runAsMaster) {
            server();
        }

        if (runAsClient) {
            client();
        }

    }

    public static void server() {
        MasterServer ms = new MasterServer(masterPort, cleanupPort, cleanUpInterval);
        ms.startServer();
    }

    public static void client() {
        JFrame mw = new MainWindow();
        mw.setTitle("Carma Launcher");
        mw.setLocationRelativeTo(null);
        mw.setVisible(true);
        // start AliveThread on client side
        AliveThread at = new AliveThread(cleanupPort);
        Thread t = new Thread(at);
        t.start();
    }
}
