package masterserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MasterServer {

    private int port;
    private int cleanupPort;
    private int cleanUpInterval;
    private Map<BigInteger, ServerInfo> serverlist;

    public MasterServer(int masterPort, int cleanupPort, int cleanupInterval) {
        this.port = masterPort;
        this.cleanupPort = cleanupPort;
        this.cleanUpInterval = cleanupInterval;
        this.serverlist = new ConcurrentHashMap<BigInteger, ServerInfo>();
    }

    public void startServer() {
        try {
            ServerSocket ss = new ServerSocket(port);
            System.out.println("Server running ...");

            // neben dem Main Loop für die Datenübertragung einen weiteren Deamon, der im Interval
            // von x Sekunden die Clients anfunkt und sie fragt, ob sie noch am Leben sind
            CleanUpServer cus = new CleanUpServer(this.serverlist, cleanupPort, cleanUpInterval);
            Thread tt = new Thread(cus);
            tt.start();

            while (true) {
                final Socket s = ss.accept();

                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ObjectInputStream ois = openObjectInput(s.getInputStream());
                            ServerInfo serverInfo = (ServerInfo) ois.readObject();

                            // make the ServerInfo know, what is its ip
                            serverInfo.setServerIP(s.getInetAddress());

                            switch (serverInfo.getType()) {
                                case RetrieveServerList:
                                    ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
                                    oos.writeObject(serverlist);
                                    oos.flush();
                                    oos.close();
                                    // Display some details
                                    System.out.println("RetrieveServerList: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                                case PublishServer:
                                    serverlist.put(serverInfo.id(), serverInfo);
                                    System.out.println("PublishServer: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                                case RetractServer:
                                    serverlist.remove(serverInfo.id());
                                    System.out.println("RetractServer: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                                case JoinServer:
                                    if (serverlist.containsKey(serverInfo.id())) {
                                        ServerInfo si = serverlist.get(serverInfo.id());
                                        si.getClients().add(s.getInetAddress());
                                    }
                                    System.out.println("JoinServer: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                                case LeaveServer:
                                    if (serverlist.containsKey(serverInfo.id())) {
                                        ServerInfo si = serverlist.get(serverInfo.id());
                                        si.getClients().remove(s.getInetAddress());
                                    }
                                    System.out.println("LeaveServer: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                            }
                            ois.close();
                            s.close();
                        } catch (ClassNotFoundException ex) {
                        } catch (IOException ex) {
                        }
                    }
                };
                Thread t = new Thread(r);
                t.start();
            }
        } catch (IOException ex) {
            return;
        }
    }

    private static final String[] ALLOWED_PACKAGES = {"masterserver.", "java.lang.", "java.net.", "java.util.", "java.math."};

    private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String element = name.replaceFirst("^\\[+", "");
                if (element.length() != name.length()) {
                    if (!(element.startsWith("L") && element.endsWith(";"))) {
                        return super.resolveClass(desc);
                    }
                    element = element.substring(1, element.length() - 1);
                }
                for (String prefix : ALLOWED_PACKAGES) {
                    if (element.startsWith(prefix)) {
                        return super.resolveClass(desc);
                    }
                }
                throw new InvalidClassException(name, "Unexpected class in stream");
            }
        };
    }
}
