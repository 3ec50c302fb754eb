package calsara;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import masterserver.MasterServer;
import masterserver.RequestType;
import masterserver.ServerInfo;

/**
 * Test helpers: free loopback ports, a master server, and requests sent as MultiplayerWindow sends them.
 */
public final class Harness {

    public interface Check {
        boolean ok() throws Exception;
    }

    public static int freePort() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /** Polls the check for up to ten seconds. */
    public static void await(String what, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !check.ok(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting: " + what);
            }
        }
    }

    /** Starts a master server on a free port, as CalsaRa.server does, and returns the port. */
    public static int startMasterServer(int cleanupPort, int cleanUpInterval) throws Exception {
        int port = freePort();
        Thread t = new Thread(() -> new MasterServer(port, cleanupPort, cleanUpInterval).startServer());
        t.setDaemon(true);
        t.start();
        await("master server on " + port, () -> {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return true;
            } catch (Exception ex) {
                return false;
            }
        });
        return port;
    }

    public static void send(int masterPort, ServerInfo si) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), masterPort)) {
            ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            oos.writeObject(si);
            oos.flush();
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<BigInteger, ServerInfo> list(int masterPort) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), masterPort)) {
            ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            oos.writeObject(new ServerInfo("", RequestType.RetrieveServerList));
            oos.flush();
            return (Map<BigInteger, ServerInfo>) new ObjectInputStream(s.getInputStream()).readObject();
        }
    }

    /** Asks the cleanup port AreYouStillAlive, as CleanUpServer does. */
    public static boolean alive(int cleanupPort) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), cleanupPort)) {
            ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            oos.writeObject(RequestType.AreYouStillAlive);
            oos.flush();
            return new ObjectInputStream(s.getInputStream()).readObject() == RequestType.YesIAmStillAlive;
        } catch (Exception ex) {
            return false;
        }
    }
}
