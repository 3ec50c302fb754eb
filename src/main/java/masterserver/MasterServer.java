/*
 * Runs the master server, which accepts connections on one port, starts a thread for each, and
 * reads a single ServerInfo whose type says what to do with the shared list of published game
 * servers. Publishing adds an entry keyed by the sender's address and retracting removes it.
 * Joining and leaving change the client list of a named entry, and a list request gets the whole
 * map written back. A CleanUpServer thread started alongside the listener sweeps the same map,
 * which is why the map is a ConcurrentHashMap.
 */
package masterserver;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MasterServer {

    /**
     * Limits a request to ServerInfo and the types its fields use. Anything else aborts the read
     * with an InvalidClassException, which is caught below as an IOException.
     */
    private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config.createFilter(
            "masterserver.ServerInfo;masterserver.RequestType;java.lang.Enum;"
            + "java.net.InetAddress;java.net.Inet4Address;java.net.Inet6Address;"
            + "java.util.LinkedList;java.lang.String;!*");

    private int port;
    private int cleanupPort;
    private int cleanUpInterval;
    /**
     * Keyed by ServerInfo.id(), so there is one entry per server address.
     */
    private Map<BigInteger, ServerInfo> serverlist;

    public MasterServer(int masterPort, int cleanupPort, int cleanupInterval) {

        port = masterPort;
        this.cleanupPort = cleanupPort;
        this.cleanUpInterval = cleanupInterval;

        serverlist = new ConcurrentHashMap<BigInteger, ServerInfo>();
    }

    public void startServer() {

        try {
            // If the port cannot be bound, no cleanup thread starts and the method returns after
            // printing the error.
            ServerSocket ss = new ServerSocket(port);
            System.out.println("Server running ...");

            CleanUpServer cus = new CleanUpServer(serverlist, cleanupPort, cleanUpInterval);
            Thread tt = new Thread(cus);
            tt.start();

            while (true) {

                // Each socket is handed to its own thread at once, so a slow client does not hold
                // up the accept loop.
                final Socket s = ss.accept();

                Runnable r = new Runnable() {

                    @Override
                    public void run() {

                        // try-with-resources closes the socket on every path, including failed
                        // reads and filter rejections.
                        try (s) {

                            ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
                            ois.setObjectInputFilter(REQUEST_FILTER);

                            ServerInfo serverInfo = (ServerInfo) ois.readObject();
                            // Join and leave name the server joined; for every other request this
                            // overwrites whatever address the sender supplied, so id() reflects the
                            // connecting address.
                            if (serverInfo.getType() != RequestType.JoinServer
                                    && serverInfo.getType() != RequestType.LeaveServer)
                                serverInfo.setServerIP(s.getInetAddress());

                            switch (serverInfo.getType()) {
                                case RetrieveServerList: {
                                    ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
                                    // Serializes the live map, so the client gets the entries
                                    // present at that moment, client lists included.
                                    oos.writeObject(serverlist);
                                    oos.flush();
                                    oos.close();
                                    System.out.println("RetrieveServerList: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                                }
                                case PublishServer: {
                                    // A repeat publish from the same address replaces the entry,
                                    // including its client list. That list is synchronized, as
                                    // handler threads change it while CleanUpServer copies it.
                                    serverInfo.setClients(Collections.synchronizedList(serverInfo.getClients()));
                                    serverlist.put(serverInfo.id(), serverInfo);
                                    System.out.println("PublishServer: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                                }
                                case RetractServer: {
                                    // The key comes from the connecting address, so a sender can
                                    // remove only the entry for its own address.
                                    serverlist.remove(serverInfo.id());
                                    System.out.println("RetractServer: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                                }
                                case JoinServer: {
                                    // The named server must already be published, otherwise the
                                    // join is ignored. The joiner is recorded by its connecting
                                    // address, and repeated joins add it again.
                                    if (serverlist.containsKey(serverInfo.id())) {
                                        ServerInfo si = serverlist.get(serverInfo.id());
                                        si.getClients().add(s.getInetAddress());
                                    }

                                    System.out.println("JoinServer: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                                }
                                case LeaveServer: {
                                    if (serverlist.containsKey(serverInfo.id())) {
                                        ServerInfo si = serverlist.get(serverInfo.id());
                                        // Removes one occurrence of the address; does nothing if
                                        // the address is absent.
                                        si.getClients().remove(s.getInetAddress());
                                    }

                                    System.out.println("LeaveServer: " + serverInfo.getServerIP());
                                    System.out.println("Content: " + serverlist.keySet());
                                    break;
                                }
                                // Cleanup message types land here and get no reply.
                                default:
                                    break;
                            }

                            ois.close();
                            s.close();
                        } catch (ClassNotFoundException ex) {
                            System.out.println("Error communicating with a client\n" + ex.getMessage());
                        } catch (IOException ex) {
                            System.out.println("Error connecting to a client\n" + ex.getMessage());
                        }
                    }
                };

                Thread t = new Thread(r);
                t.start();
            }
        } catch (IOException ex) {
            System.out.println("Error initializing server\n" + ex.getMessage());
        }
    }
}
