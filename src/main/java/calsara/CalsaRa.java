package calsara;

import javax.swing.JFrame;

import masterserver.MasterServer;

/**
 * This is the launcher/master server class. If the program runs as a launcher it will start the GUI
 * and starts a thread that waits on contact from the master server in order to prune the list of
 * available gameservers. If CalsaRa runs as master server, it opens a port on the internet
 * where the launchers contact the masterserver to publish, join or leave servers. The port numbers
 * can be configured as switches to the CalsaRa jar file when executing it.
 */
public class CalsaRa {

	// Default port number, where the client listens for the "Is the server alive" from the master server.
	private static int cleanupPort = 14391;
	
	// Default port number, where the master server listens for clients on.
	private static int masterPort = 14390;
	
	// Default interval between the master server sends out a request if the servers/clients are still alive.
	private static int cleanUpInterval = 300;
	
	/**
	 * This method determines what configuration should be run (master server with optional settings,
	 * or client application with optional settings).
	 * 
	 * @param args, contains switches/options for CalsaRa. If the switch "-masterserver" is set
	 * 			the program will run as a master server, all other switches are interpreted as options
	 * 			for running either as client or as server.
	 */
	public static void main(String[] args) {
		boolean runAsMaster = false;
		boolean runAsClient = true;
		
		// Parse the switches given to CalsaRa.
		if (args.length >= 1)
			try {
				// Run as master server?
				if (args[0].equals("-masterserver")) {
					runAsMaster = true;
					runAsClient = false;
					
					// Used with switches: -masterserver [masterportnumber].
					// Use the supplied port number for masterserver/client communication.
					if (args.length == 2)
						masterPort = Integer.parseInt(args[1]);
					
					// Used with switches: -masterserver [masterportnumber] [cleanupInterval].
					// Use the supplied port number for masterserver/client communication.
					// Also use the supplied cleanUpInterval (time between master server asks clients/servers to assert that they are still alive)
					if (args.length == 3) {
						masterPort = Integer.parseInt(args[1]);
						cleanUpInterval = Integer.parseInt(args[2]);
					}
					
				// Used with switches [cleanup port number]
				// Use supplied cleanup port number and run as client.
				} else if (args.length == 1) {
					runAsMaster = false;
					runAsClient = true;
					
					cleanupPort = Integer.parseInt(args[0]);
					
				// The arguments match no form: show the usage and run as client.
				} else {
					System.out.println("Usage: java -jar CalsaRa.jar [cleanUpPort]");
					System.out.println("Usage: java -jar CalsaRa.jar -masterserver [port] [cleanUpInterval]");
				}
			} catch (NumberFormatException ex) {
				System.out.println("CalsaRa, Copyright 2011, Alex Sample.");
				System.out.println("Usage: java -jar CalsaRa.jar [cleanUpPort]");
				System.out.println("Usage: java -jar CalsaRa.jar -masterserver [masterPort] [cleanUpInterval]");
				System.out.println();
				System.out.println(" -masterserver:     If this flag is enabled the masterserver will run, else the\n" +
								   "                    client with GUI will run, for launching singleplayer and\n" +
								   "                    multiplayer games."
								  );
				System.out.println();
				System.out.println(" [cleanUpPort]:     The port number to use to contact servers/clients to check if\n" +
								   "                    they are alive, else they not be listed in the masterserver."
								  );
				System.out.println();
				System.out.println(" [masterPort]:      The port number where the masterserver listens for request on."
								  );
				System.out.println();
				System.out.println(" [cleanUpInterval]: The time interval before the master server will go through the\n" +
								   "                    serverlist and remove servers/clients that are not alive anymore."
								  );
				System.exit(0);
			}
		
		// Run the chosen configuration.
		if (runAsMaster) server();
		if (runAsClient) client();
 	}
	
	/**
	 * This is the method that is called when CalsaRa is run as master server.
	 */
	public static void server() {
		MasterServer ms = new MasterServer(masterPort, cleanupPort, cleanUpInterval);
		ms.startServer();
	}
	
	/**
	 * This is the method that is called when CalsaRa is run as client.
	 */
	public static void client() {
		// Show the GUI and set options.
		JFrame mw = new MainWindow();
		mw.setTitle("Carma Launcher");
		mw.setLocationRelativeTo(null);
		mw.setVisible(true);
		
		// Start thread that responds to "are you alive" requests from master server. 
		AliveThread at = new AliveThread(cleanupPort);
		Thread t = new Thread(at);
		t.start();
	}
}
