/*
 * Runs CalsaRa.main in a child JVM and checks its exit code and merged output. A non-numeric
 * cleanup port reaches the NumberFormatException branch, which prints the full usage and exits
 * before any launcher starts. Two arguments without -masterserver take the plain usage branch and
 * then go on to client().
 */
package calsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * CalsaRa.main runs in a child JVM, since it ends with System.exit. The JVM is headless, so a
 * launcher that starts fails at once in MainWindow instead of opening a window.
 */
class CalsaRaTest {

    private String output;

    /**
     * Builds "java -Djava.awt.headless=true -cp <this classpath> calsara.CalsaRa" followed by the
     * arguments, so the array has five fixed slots before them.
     */
    private int run(String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-Djava.awt.headless=true";
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = "calsara.CalsaRa";
        System.arraycopy(args, 0, cmd, 5, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reads the output to its end before waiting, so a full pipe can't stall the child. Stderr
        // is merged in, which is where the MainWindow stack trace appears.
        output = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    void aPortThatIsNotANumberPrintsTheUsageAndEnds() throws Exception {
        // A single argument goes straight to parseInt, which throws on "x", so the 0 comes from
        // System.exit(0).
        assertEquals(0, run("x"));
        assertTrue(output.contains("Usage: java -jar CalsaRa.jar [cleanUpPort]"), output);
        assertTrue(output.contains(" [cleanUpInterval]: The time interval"), output);
        assertFalse(output.contains("MainWindow"), output);
    }

    @Test
    void argumentsThatMatchNoFormPrintTwoUsageLinesAndStartTheLauncher() throws Exception {
        // Two arguments without -masterserver reach the else branch, which prints only the short
        // usage and then falls through to client().
        run("x", "y");
        assertTrue(output.startsWith("Usage: java -jar CalsaRa.jar [cleanUpPort]\n"
                + "Usage: java -jar CalsaRa.jar -masterserver [port] [cleanUpInterval]\n"), output);
        assertTrue(output.contains("at calsara.MainWindow.<init>"), output);
    }
}
