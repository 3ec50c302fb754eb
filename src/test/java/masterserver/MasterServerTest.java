/*
 * Sends the master server each request the launcher sends (publish, join, leave and retract) and
 * reads the list back after each one to check its effect. A second test checks that a request
 * holding a disallowed class leaves the list empty. Each test starts its own server on a free port
 * with an interval of 3600.
 */
package masterserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import calsara.Harness;

class MasterServerTest {

    private static ServerInfo only(int port) throws Exception {
        // Callers ensure the list holds one game.
        return Harness.list(port).values().iterator().next();
    }

    @Test
    void answersEachRequestThatTheLauncherSends() throws Exception {
        int port = Harness.startMasterServer(Harness.freePort(), 3600);
        InetAddress me = InetAddress.getLoopbackAddress();

        Harness.send(port, new ServerInfo("SP", RequestType.PublishServer));
        Harness.await("published", () -> Harness.list(port).size() == 1);
        assertEquals("SP", only(port).getGametype());
        assertEquals(me, only(port).getServerIP());

        // A client on another machine names the server that it joins and leaves.
        InetAddress client = InetAddress.getByName("127.0.0.2");
        ServerInfo join = new ServerInfo("SP", RequestType.JoinServer);
        join.setServerIP(me);
        Harness.send(port, join, client);
        Harness.await("joined", () -> only(port).getClients().equals(List.of(client)));

        // The same request object is resent with only its type changed.
        join.setType(RequestType.LeaveServer);
        Harness.send(port, join, client);
        Harness.await("left", () -> only(port).getClients().isEmpty());

        Harness.send(port, new ServerInfo("SP", RequestType.RetractServer));
        Harness.await("retracted", () -> Harness.list(port).isEmpty());
    }

    @Test
    void dropsARequestHoldingAClassThatItsFilterDoesNotAllow() throws Exception {
        int port = Harness.startMasterServer(Harness.freePort(), 3600);
        ServerInfo si = new ServerInfo("C1", RequestType.PublishServer);
        si.setClients(new ArrayList<InetAddress>());

        Harness.send(port, si);
        // Nothing signals a dropped request, so the test waits a second before checking the list.
        Thread.sleep(1000);
        assertTrue(Harness.list(port).isEmpty());
    }
}
