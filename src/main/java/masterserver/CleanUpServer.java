/*
 * Periodically probes every listed game server and each of its clients, and removes the server
 * from the shared list when any of those probes fails or gets an answer other than
 * YesIAmStillAlive. It runs as an endless loop on its own thread and shares the map with
 * MasterServer's handler threads.
 */
package masterserver;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CleanUpServer implements Runnable {

    /**
     * Allows only RequestType values in replies; any other class makes readObject throw, which
     * drops the server.
     */
    private static final ObjectInputFilter REPLY_FILTER = ObjectInputFilter.Config.createFilter(
            "masterserver.RequestType;java.lang.Enum;!*");

    private final Map<BigInteger, ServerInfo> serverlist;
    private int cleanUpPort;
    /**
     * Seconds between sweeps; the default of 300 gives a 300 × 1000 = 300000 ms sleep.
     */
    private int cleanUpPause = 300;

    public CleanUpServer(Map<BigInteger, ServerInfo> serverlist, int port) {
        this.serverlist = serverlist;
        this.cleanUpPort = port;
    }

    public CleanUpServer(Map<BigInteger, ServerInfo> serverlist,
            int port, int pauseInterval) {
        this(serverlist, port);
        this.cleanUpPause = pauseInterval;
    }

    @Override
    public void run() {

        while (true) {

            // Removing entries inside this loop relies on the map's iterator tolerating changes,
            // as ConcurrentHashMap's does when MasterServer passes one in.
            for (ServerInfo si : serverlist.values()) {

                // Copies the addresses first, so the shared client list is not iterated across
                // slow network calls.
                List<InetAddress> ips = new LinkedList<InetAddress>();
                ips.add(si.getServerIP());
                ips.addAll(si.getClients());

                for (InetAddress ip : ips) {

                    try (Socket s = new Socket(ip, cleanUpPort)) {
                        // A peer that accepts but never answers would block this loop for good.
                        s.setSoTimeout(5000);

                        ObjectOutputStream oos = new ObjectOutputStream(
                                s.getOutputStream());
                        oos.writeObject(RequestType.AreYouStillAlive);
                        oos.flush();

                        ObjectInputStream ois = new ObjectInputStream(
                                s.getInputStream());
                        ois.setObjectInputFilter(REPLY_FILTER);
                        RequestType rt = (RequestType) ois.readObject();

                        if (rt != RequestType.YesIAmStillAlive) {
                            serverlist.remove(si.id());
                        }
                    } catch (Exception ex) {
                        // Any failure, whether refused, unreadable, timed out or rejected by the
                        // filter, drops the server.
                        serverlist.remove(si.id());
                    }

                }
            }
            try {
                Thread.sleep(cleanUpPause * 1000);
            } catch (InterruptedException ex) {
                // An interrupt only cuts the current pause short; the loop keeps running.
                System.out.println("Error in the cleanUpThread\n" + ex.getMessage());
            }
        }
    }
}
