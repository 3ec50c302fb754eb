/*
 * Checks that CleanUpServer, given a game list, a cleanup port and an interval of 1, removes a
 * listed game whose port either accepts but never answers or has nothing listening. It keeps a
 * game whose port is served by the launcher's AliveThread. Each list holds one loopback game, each
 * server runs on a daemon thread, and the test thread only polls the shared map.
 */
package calsara;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import masterserver.CleanUpServer;
import masterserver.RequestType;
import masterserver.ServerInfo;

/** In package calsara, as it answers the master server through the launcher's AliveThread. */
class CleanUpServerTest {

    private static Map<BigInteger, ServerInfo> listOfOneGame() throws Exception {
        ServerInfo si = new ServerInfo("C1", RequestType.PublishServer);
        si.setServerIP(InetAddress.getLoopbackAddress());
        // Map.of is immutable, so it is copied into a concurrent map that the cleanup thread can
        // remove from while the test thread reads it.
        return new ConcurrentHashMap<BigInteger, ServerInfo>(Map.of(si.id(), si));
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    @Test
    void keepsAGameWhoseLauncherAnswersAndDropsOneThatNothingAnswers() throws Exception {
        try (ServerSocket acceptsButNeverAnswers = new ServerSocket(0)) {
            Map<BigInteger, ServerInfo> silent = listOfOneGame();
            start(new CleanUpServer(silent, acceptsButNeverAnswers.getLocalPort(), 1));
            Harness.await("silent game dropped", silent::isEmpty);
        }

        int alivePort = Harness.freePort();
        start(new AliveThread(alivePort));
        Harness.await("AliveThread answers", () -> Harness.alive(alivePort));

        Map<BigInteger, ServerInfo> answered = listOfOneGame();
        Map<BigInteger, ServerInfo> unanswered = listOfOneGame();
        start(new CleanUpServer(answered, alivePort, 1));
        start(new CleanUpServer(unanswered, Harness.freePort(), 1));

        Harness.await("unanswered game dropped", unanswered::isEmpty);
        // Lets the answered game's server run a few checks before its entry is counted.
        Thread.sleep(2500);
        assertEquals(1, answered.size());
    }
}
