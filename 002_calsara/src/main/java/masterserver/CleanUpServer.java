package masterserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CleanUpServer implements Runnable {

    private final Map<BigInteger, ServerInfo> serverlist;
    private int cleanUpPort;
    private int cleanUpPause = 300;

    public CleanUpServer(Map<BigInteger, ServerInfo> serverlist, int port) {
        this.serverlist = serverlist;
        this.cleanUpPort = port;
    }

    public CleanUpServer(Map<BigInteger, ServerInfo> serverlist, int port, int pauseInterval) {
        this(serverlist, port);
        this.cleanUpPause = pauseInterval;
    }

    @Override
    public void run() {
        while (true) {
            for (ServerInfo si : serverlist.values()) {
                // condense server and clients to a single list of checks
                List<InetAddress> ips = new LinkedList<InetAddress>();
                ips.add(si.getServerIP());
                ips.addAll(si.getClients());

                for (InetAddress ip : ips) {
                    try {
                        Socket s = new Socket(ip, cleanUpPort);
                        ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
                        oos.writeObject(RequestType.AreYouStillAlive);
                        oos.flush();
                        ObjectInputStream ois = openObjectInput(s.getInputStream());
                        RequestType rt = (RequestType) ois.readObject();
                        // any participant that does not answer properly drops the whole game session
                        if (rt != RequestType.YesIAmStillAlive) {
                            serverlist.remove(si.id());
                        }
                    } catch (Exception ex) {
                        serverlist.remove(si.id());
                    }
                }
            }
            try {
                Thread.sleep(this.cleanUpPause * 1000);
            } catch (InterruptedException ex) {
                System.err.println("Cleanup fucked up :S");
            }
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
