package calsara;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import masterserver.RequestType;

public class AliveThread implements Runnable {

	// Requests may only be RequestType constants; any other class is rejected before it is built.
	private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config.createFilter(
			"masterserver.RequestType;java.lang.Enum;!*");

	private int cleanupPort;
	
	/**
	 * Constuctor
	 * 
	 * @param cleanupPort, this is the port where the thread listens for contact from the master server.
	 */
	AliveThread(int cleanupPort){
		this.cleanupPort = cleanupPort;
	}
	
	@Override
	public void run() {
		try {
			// Listen on the cleanup port for the master server.
			ServerSocket ss = new ServerSocket(this.cleanupPort);
			
			// Wait for connections from master server and respond on them.
			while (true) {
				Socket s = ss.accept();
				
				// Start new thread for each request.
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try (s) {
							ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
							ois.setObjectInputFilter(REQUEST_FILTER);
							
							// Read request type, and respond if request "Are you still alive"?
							RequestType rt = (RequestType) ois.readObject();
							if (rt == RequestType.AreYouStillAlive) { 
								ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
								oos.writeObject(RequestType.YesIAmStillAlive);
								oos.flush();
					        	oos.close();
							}
							ois.close();
						} catch (Exception ex) {
						
						}
					}
				};
				
				// Start the request thread.
				Thread t = new Thread(r);
				t.start();
			}
		} catch (IOException ex) {
			// The port could not be opened; stop listening.
		}
	}
}
