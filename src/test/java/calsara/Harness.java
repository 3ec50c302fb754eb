package calsara;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import masterserver.MasterServer;
import masterserver.RequestType;
import masterserver.ServerInfo;

/**
 * Test helpers: free loopback ports, a master server, requests sent as MultiplayerWindow sends them,
 * and the launcher in the tests' working folder, laid out as the README's start command does.
 */
public final class Harness {

    public static final Path DOSBOX = Path.of("DOSBox-0.74");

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

    public static void send(int port, Object o) throws Exception {
        send(port, o, InetAddress.getLoopbackAddress());
    }

    /** Sends from that loopback address, as a launcher on another machine would. */
    public static void send(int port, Object o, InetAddress from) throws Exception {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port, from, 0)) {
            ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            oos.writeObject(o);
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

    /** Copies the shipped confs and the DOSBox stand-in into the working folder, anew. */
    public static void layOut() throws Exception {
        Path root = Path.of(System.getProperty("project.root"));
        Files.createDirectories(DOSBOX);
        for (String conf : new String[]{"Carmageddon.conf", "CarmageddonSplatPack.conf"}) {
            Files.copy(root.resolve("DOSBox-0.74/" + conf), DOSBOX.resolve(conf),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Files.copy(root.resolve("stubs/DOSBox.exe"), DOSBOX.resolve("DOSBox.exe"),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        Files.deleteIfExists(DOSBOX.resolve("stdout.txt"));
    }

    public static String conf(String name) throws Exception {
        return Files.readString(DOSBOX.resolve(name));
    }

    public static void editConf(String name, String regex, String replacement) throws Exception {
        Files.writeString(DOSBOX.resolve(name), conf(name).replaceAll(regex, replacement));
    }

    /** What the DOSBox stand-in has written: a line per run. */
    public static String stdout() throws Exception {
        Path out = DOSBOX.resolve("stdout.txt");
        return Files.exists(out) ? Files.readString(out) : "";
    }

    /** Starts the launcher as CalsaRa.main does, with its AliveThread on the given port. */
    public static MainWindow launcher(int cleanupPort) throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        CalsaRa.main(new String[]{String.valueOf(cleanupPort)});
        return newest(MainWindow.class, before);
    }

    /** The window of that class that is displayable and not among those given. */
    public static <T extends Frame> T newest(Class<T> type, List<Frame> before) throws Exception {
        for (Frame f : Frame.getFrames()) {
            if (type.isInstance(f) && f.isDisplayable() && !before.contains(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no new " + type.getSimpleName());
    }

    /** Clicks the button in that field of the window and returns the new window it opens. */
    public static <T extends Frame> T open(Object window, String button, Class<T> type) throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        click(field(window, button));
        settle();
        return newest(type, before);
    }

    /** Clicks the component on the event dispatch thread, without waiting for its handler. */
    public static void click(Component c) {
        SwingUtilities.invokeLater(() -> c.dispatchEvent(
                new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
    }

    /** Waits until the event dispatch thread has handled everything posted so far. */
    public static void settle() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }

    public static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Frame.getFrames()).forEach(Frame::dispose));
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
