/*
 * Drives the launcher's Swing windows through their private fields, as a user would, and checks
 * what they write to the DOSBox confs and what DOSBox is run with. Before each test the confs and
 * DOSBox are copied afresh into the working folder, and the launcher starts with its AliveThread
 * on a free cleanup port. After each test every frame is disposed. Clicks are posted to the event
 * dispatch thread, and settle or await waits for their effects before any assertion.
 */
package calsara;

import static calsara.Harness.click;
import static calsara.Harness.conf;
import static calsara.Harness.editConf;
import static calsara.Harness.field;
import static calsara.Harness.settle;
import static calsara.Harness.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The main window, Singleplayer, Play Splat Pack and Options, under a display. */
class LauncherTest {

    private MainWindow mw;
    private int cleanupPort;

    @BeforeEach
    void start() throws Exception {
        Harness.layOut();
        cleanupPort = Harness.freePort();
        mw = Harness.launcher(cleanupPort);
    }

    @AfterEach
    void close() throws Exception {
        Harness.closeWindows();
    }

    private void singleplayer() throws Exception {
        click(field(mw, "singleplayerButton"));
        settle();
        // Harness.stdout returns empty until DOSBox has run, and layOut deleted the old file, so a
        // trailing newline means this test's run has finished its line.
        Harness.await("DOSBox run", () -> stdout().endsWith("\n"));
    }

    private OptionsWindow options() throws Exception {
        return Harness.open(mw, "optionsButton", OptionsWindow.class);
    }

    private static Object selected(OptionsWindow ow, String comboBox) throws Exception {
        return Harness.<JComboBox<?>>field(ow, comboBox).getSelectedItem();
    }

    private static void closeWindow(Frame f) throws Exception {
        // The closing event is dispatched synchronously inside invokeAndWait, so the window's
        // close handler has written the conf by the time this returns.
        SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    void startsTheMainWindowAndAnswersTheMasterServerOnTheCleanupPort() throws Exception {
        assertTrue(mw.isShowing());
        assertEquals("Carma Launcher", mw.getTitle());
        Harness.await("AliveThread answers", () -> Harness.alive(cleanupPort));

        // Sends a class the cleanup port never expects; had AliveThread deserialized it,
        // Unexpected.readObject would have set built.
        Harness.send(cleanupPort, new Unexpected());
        Thread.sleep(500);
        assertFalse(Unexpected.built, "AliveThread built a class other than RequestType");
    }

    /** A class that no request to the cleanup port holds; it records being built. */
    static class Unexpected implements Serializable {
        /**
         * Volatile because it is set on whichever thread deserializes the object and read by the
         * test thread.
         */
        static volatile boolean built;

        private void readObject(ObjectInputStream in) throws Exception {
            in.defaultReadObject();
            built = true;
        }
    }

    @Test
    void singleplayerCommentsOutBothIpxnetLinesAndRunsDosBox() throws Exception {
        // replaceAll strips every '#' before IPXNET, enabling both lines, so the check below shows
        // that singleplayer commented both out again.
        editConf("Carmageddon.conf", "#IPXNET", "IPXNET");

        singleplayer();

        assertTrue(conf("Carmageddon.conf").contains("\n#IPXNET STARTSERVER\n#IPXNET CONNECT\n"));
        assertEquals("Carmageddon.conf fullresolution=1024x768 output=surface scaler=normal2x \n", stdout());
    }

    @Test
    void playSplatPackWritesAndLaunchesItsOwnConf() throws Exception {
        editConf("Carmageddon.conf", "#IPXNET", "IPXNET");
        editConf("CarmageddonSplatPack.conf", "#IPXNET", "IPXNET");
        // Ticking this box on the event dispatch thread makes the next run use
        // CarmageddonSplatPack.conf.
        SwingUtilities.invokeAndWait(Harness.<JCheckBox>field(mw, "splatPackCheckBox")::doClick);

        singleplayer();

        assertTrue(conf("CarmageddonSplatPack.conf").contains("\n#IPXNET STARTSERVER\n#IPXNET CONNECT\n"));
        // The main conf keeps its enabled lines, so only the Splat Pack conf was rewritten.
        assertTrue(conf("Carmageddon.conf").contains("\nIPXNET STARTSERVER\nIPXNET CONNECT\n"));
        assertTrue(stdout().startsWith("CarmageddonSplatPack.conf "), stdout());
    }

    @Test
    void optionsShowTheConfAndWriteChangesBackOnClosing() throws Exception {
        // '.*' stops at the line end, so only the value on that line is replaced.
        editConf("Carmageddon.conf", "fullresolution=.*", "fullresolution=1280x1024");
        editConf("Carmageddon.conf", "output=.*", "output=opengl");
        OptionsWindow ow = options();
        assertEquals("1280x1024", selected(ow, "ressolutionComboBox"));
        assertEquals("opengl", selected(ow, "outputComboBox"));
        assertEquals("normal2x", selected(ow, "scalerComboBox"));
        // The scaler and the master server address come unchanged from the shipped conf.
        assertEquals("localhost:14390", Harness.<JTextField>field(ow, "masterServerIPField").getText());

        // Swing components are changed on the event dispatch thread; the Runnable cannot throw
        // field's checked exception, so it is rethrown as an AssertionError.
        SwingUtilities.invokeAndWait(() -> {
            try {
                Harness.<JComboBox<?>>field(ow, "scalerComboBox").setSelectedItem("hq2x");
                Harness.<JTextField>field(ow, "masterServerIPField").setText("localhost:4000");
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
        closeWindow(ow);

        String conf = conf("Carmageddon.conf");
        assertTrue(conf.contains("\nfullresolution=1280x1024\noutput=opengl\n"), conf);
        assertTrue(conf.contains("\nscaler=hq2x\n"), conf);
        // The master server address is stored as the conf's first line, behind a '#'.
        assertTrue(conf.startsWith("#masterserver=localhost:4000\n"), conf);
    }

    @Test
    void optionsShowCustomForAResolutionNotInTheList() throws Exception {
        // 1440x900 is not one of the combo box's entries, so Options selects Custom and puts the
        // value in the custom field.
        editConf("Carmageddon.conf", "fullresolution=.*", "fullresolution=1440x900");
        OptionsWindow ow = options();
        JTextField custom = field(ow, "customRessolutionTextField");
        assertEquals("Custom", selected(ow, "ressolutionComboBox"));
        assertEquals("1440x900", custom.getText());

        SwingUtilities.invokeAndWait(() -> custom.setText("1600x900"));
        closeWindow(ow);

        assertTrue(conf("Carmageddon.conf").contains("\nfullresolution=1600x900\n"));
    }
}
