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

        Harness.send(port, new ServerInfo("SP", RequestType.JoinServer));
        Harness.await("joined", () -> only(port).getClients().equals(List.of(me)));

        Harness.send(port, new ServerInfo("SP", RequestType.LeaveServer));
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
        Thread.sleep(1000);
        assertTrue(Harness.list(port).isEmpty());
    }
}
