/*
 * Tests the Multiplayer window against a master server running in the same JVM on a free loopback
 * port. Before each test the confs are laid out afresh and the launcher starts with its
 * AliveThread on one free port. A master server then starts with another free cleanup port and an
 * interval of 3600, and the conf's #masterserver line is pointed at it. Games are published or
 * joined by sending ServerInfo requests directly, and the list is read back with Harness.list.
 */
package calsara;

import static calsara.Harness.click;
import static calsara.Harness.field;
import static calsara.Harness.list;
import static calsara.Harness.send;
import static calsara.Harness.settle;
import static calsara.Harness.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import masterserver.RequestType;
import masterserver.ServerInfo;

/** The Multiplayer window as MainWindow opens it, against a master server on a free loopback port. */
class MultiplayerTest {

    /**
     * A join sent from this machine should leave exactly this one address in the game's client
     * list.
     */
    private static final List<InetAddress> ME = List.of(InetAddress.getLoopbackAddress());

    private MainWindow mw;
    private int masterPort;

    @BeforeEach
    void start() throws Exception {
        Harness.layOut();
        mw = Harness.launcher(Harness.freePort());
        masterPort = Harness.startMasterServer(Harness.freePort(), 3600);
        useMasterServer(masterPort);
    }

    @AfterEach
    void close() throws Exception {
        Harness.closeWindows();
    }

    private static void useMasterServer(int port) throws Exception {
        Harness.editConf("Carmageddon.conf", "#masterserver=.*", "#masterserver=localhost:" + port);
    }

    private void publish(String gametype) throws Exception {
        send(masterPort, new ServerInfo(gametype, RequestType.PublishServer));
        // send returns once the object is written, before the server handles it, so the test polls
        // the list.
        Harness.await("published", () -> list(masterPort).size() == 1);
    }

    private ServerInfo game() throws Exception {
        // Callers first make sure the list holds a single game.
        return list(masterPort).values().iterator().next();
    }

    private MultiplayerWindow multiplayer() throws Exception {
        return Harness.open(mw, "mutiplayerButton", MultiplayerWindow.class);
    }

    private static void awaitGame(String ipxnet) throws Exception {
        Harness.await("DOSBox run with " + ipxnet, () -> stdout().endsWith(" " + ipxnet + "\n"));
    }

    @Test
    void listsEachPublicGameWithItsIpTypeAndPlayers() throws Exception {
        publish("SP");
        ServerInfo join = new ServerInfo("SP", RequestType.JoinServer);
        join.setServerIP(ME.get(0));
        send(masterPort, join);
        Harness.await("joined", () -> game().getClients().equals(ME));

        TableModel table = Harness.<JTable>field(multiplayer(), "serverListTable").getModel();

        assertEquals(1, table.getRowCount());
        assertEquals("127.0.0.1", table.getValueAt(0, 0));
        assertEquals("SP", table.getValueAt(0, 1));
        // Players counts the host plus the one client that joined, giving 2.
        assertEquals("2", table.getValueAt(0, 2));
    }

    @Test
    void hostPublishesTheGameWhileDosBoxRunsAndRetractsItAfter() throws Exception {
        click(field(multiplayer(), "hostButton"));
        awaitGame("IPXNET STARTSERVER");
        // While DOSBox runs, the hosted game is listed with gametype C1.
        assertEquals("C1", game().getGametype());

        settle();
        // After the run the host retracts the game, and the conf keeps STARTSERVER enabled with
        // CONNECT commented out.
        Harness.await("retracted", () -> list(masterPort).isEmpty());
        assertTrue(Harness.conf("Carmageddon.conf").contains("\nIPXNET STARTSERVER\n#IPXNET CONNECT\n"));
    }

    @Test
    void aPrivateGameTellsTheMasterServerNothing() throws Exception {
        publish("SP");
        MultiplayerWindow mpw = multiplayer();
        SwingUtilities.invokeAndWait(Harness.<JCheckBox>field(mpw, "privateGameCheckBox")::doClick);

        click(field(mpw, "hostButton"));
        settle();

        awaitGame("IPXNET STARTSERVER");
        // Gives any stray request time to arrive; the only listed game is still the SP one
        // published above.
        Thread.sleep(500);
        assertEquals("SP", game().getGametype());
    }

    @Test
    void joinOfAListedGameTellsTheMasterServerBeforeAndAfter() throws Exception {
        publish("C1");
        MultiplayerWindow mpw = multiplayer();
        JTable table = field(mpw, "serverListTable");
        // The row is selected first so that the click on the table copies its address into the
        // join field.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        click(table);
        settle();
        assertEquals("127.0.0.1", Harness.<JTextField>field(mpw, "joinIPTextField").getText());

        click(field(mpw, "joinButton"));
        awaitGame("IPXNET CONNECT 127.0.0.1");
        Harness.await("joined", () -> game().getClients().equals(ME));
        assertTrue(Harness.conf("Carmageddon.conf").contains("\n#IPXNET STARTSERVER\nIPXNET CONNECT 127.0.0.1\n"));

        settle();
        // Once DOSBox has run, the launcher tells the master server it left, and the client list
        // empties.
        Harness.await("left", () -> game().getClients().isEmpty());
    }

    @Test
    void withoutAMasterServerTheErrorWindowOpensAndJoinStillRuns() throws Exception {
        // Nothing listens on a fresh free port, so reading the list fails and an ErrorWindow
        // opens, yet a typed address can still be joined.
        useMasterServer(Harness.freePort());
        List<Frame> before = Arrays.asList(Frame.getFrames());
        MultiplayerWindow mpw = multiplayer();
        assertTrue(Harness.newest(ErrorWindow.class, before).isShowing());

        JTextField address = field(mpw, "joinIPTextField");
        SwingUtilities.invokeAndWait(() -> address.setText("127.0.0.1"));
        click(field(mpw, "joinButton"));
        settle();

        awaitGame("IPXNET CONNECT 127.0.0.1");
    }
}
