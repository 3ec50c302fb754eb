/*
 * Lets the user pick a display resolution, output mode and scaler, and enter a master server
 * address, loading those values from the MainWindow passed in and saving them back through it. The
 * constructor builds the widgets, reads the stored values into three string fields and the server
 * text field, then selects the matching combo box entries. After that, item listeners on the combo
 * boxes and a document listener on the custom resolution field keep the string fields current, and
 * closing the window writes them back. What gets saved is the string fields, not the widgets'
 * selections.
 */
package calsara;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class OptionsWindow extends JFrame {

    /**
     * Used only to read the configuration at start and to write it on close.
     */
    private MainWindow mainWindow;
    /**
     * Current value of each option as a string: set from the configuration, changed by the
     * listeners and saved on close. ressolution holds either a preset label or the custom field's
     * text.
     */
    private String ressolution;
    private String output;
    private String scaler;

    /**
     * Reads all four keys in one call. The master server value goes straight into its text field,
     * replacing the hint set in initComponents, so this must run after initComponents.
     */
    private void initializeFromConf() throws IOException {
        Map<String, String> optionPairs = mainWindow.getFromConf(
                new String[]{"fullresolution", "output", "scaler", "masterserver"});

        ressolution = optionPairs.get("fullresolution");
        output = optionPairs.get("output");
        scaler = optionPairs.get("scaler");

        masterServerIPField.setText(optionPairs.get("masterserver"));
    }

    /**
     * Gathers the three fields and the server field's text into a sorted map and hands it to
     * MainWindow in a single call.
     */
    private void saveToConf() throws IOException {
        Map<String, String> optionPairs = new TreeMap<String, String>();

        //set current state of options
        optionPairs.put("fullresolution", ressolution);
        optionPairs.put("output", output);
        optionPairs.put("scaler", scaler);
        optionPairs.put("#masterserver", masterServerIPField.getText());

        mainWindow.saveToConf(optionPairs);
    }

    /**
     * Matches each stored value against the entries' text exactly, case included.
     */
    private void setOptionsInWindow() {
        //select the right entries in all JCombo Boxes

        boolean ressolutionFound = false;
        Object customResItem = null;


        for (int i = 0; i < ressolutionComboBox.getModel().getSize(); ++i) {
            Object item = ressolutionComboBox.getModel().getElementAt(i);

            if (ressolution.equals(item.toString())) {
                ressolutionComboBox.getModel().setSelectedItem(item);
                ressolutionFound = true;
            }
            if (item.toString().equals("Custom")) {
                customResItem = item;
            }
        }

        // Example: a stored 1440x900 matches no preset, so it goes into the custom field and
        // Custom is selected. The text is set first because selecting Custom makes the item
        // listener copy the field's text into ressolution; in the other order ressolution would
        // take the hint text instead.
        if (!ressolutionFound) {
            customRessolutionTextField.setText(ressolution);
            ressolutionComboBox.getModel().setSelectedItem(customResItem);
        }

        for (int i = 0; i < outputComboBox.getModel().getSize(); ++i) {
            Object item = outputComboBox.getModel().getElementAt(i);

            // If nothing matches, the box keeps its current selection while output keeps the
            // stored string, and that string is what gets saved.
            if (output.equals(item.toString())) {
                outputComboBox.getModel().setSelectedItem(item);
            }
        }

        for (int i = 0; i < scalerComboBox.getModel().getSize(); ++i) {
            Object item = scalerComboBox.getModel().getElementAt(i);

            if (scaler.equals(item.toString())) {
                scalerComboBox.getModel().setSelectedItem(item);
            }
        }
    }

    /**
     * The order matters: widgets must exist before the configuration fills them, and values must
     * be loaded before they are selected. The document listener is added last, so the setText in
     * setOptionsInWindow does not trigger it.
     */
    public OptionsWindow(MainWindow mw) throws IOException {

        mainWindow = mw;

        initComponents();

        initializeFromConf();
        setOptionsInWindow();

        // Saves on every close. With DISPOSE_ON_CLOSE the window is disposed after this handler
        // returns, whether or not saving failed.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent winEvt) {
                try {
                    saveToConf();
                } catch (IOException ex) {
                    JFrame ew = new ErrorWindow(ex.getMessage());
                    ew.setTitle("Error");
                    ew.setLocationRelativeTo(null);
                    ew.setVisible(true);
                    ew.setAlwaysOnTop(true);
                }
            }
        });

        //register custom ressolution function
        customRessolutionTextField.getDocument().addDocumentListener(new DocumentListener() {

            // Typing changes ressolution only while Custom is selected. With a preset selected the
            // text is ignored until Custom is picked, and then the item listener copies it.
            @Override
            public void changedUpdate(DocumentEvent e) {
                if (ressolutionComboBox.getSelectedItem().toString().equals("Custom")) {
                    ressolution = customRessolutionTextField.getText();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }
        });
    }

    /**
     * DefaultComboBoxModel starts with its first entry selected, so each box shows a value before
     * setOptionsInWindow runs.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        ressolutionComboBox = new JComboBox();
        ressolutionLabel = new JLabel();
        outputLabel = new JLabel();
        scalerLabel = new JLabel();
        outputComboBox = new JComboBox();
        masterServerLabel = new JLabel();
        scalerComboBox = new JComboBox();
        masterServerIPField = new JTextField();
        customRessolutionTextField = new JTextField();

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // These texts are what gets stored, so stored values must equal them exactly; Custom
        // stands for whatever the text field below holds.
        ressolutionComboBox.setModel(new DefaultComboBoxModel(new String[]{"1024x768", "1280x960", "1280x1024", "1600x1200", "1280x768", "1920x1080", "1920x1200", "Custom"}));
        ressolutionComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent evt) {
                ressolutionComboBoxItemStateChanged(evt);
            }
        });

        ressolutionLabel.setText("Ressolution");

        outputLabel.setText("Output");

        scalerLabel.setText("Scaler");

        outputComboBox.setModel(new DefaultComboBoxModel(new String[]{"surface", "overlay", "ddraw", "opengl", "openglnb"}));
        outputComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent evt) {
                outputComboBoxItemStateChanged(evt);
            }
        });

        masterServerLabel.setText("Master server");

        scalerComboBox.setModel(new DefaultComboBoxModel(new String[]{"none", "normal2x", "normal3x", "advmame2x", "advmame3x", "advinterp2x", "advinterp3x", "hq2x", "hq3x", "2xsai", "super2xsai", "supereagle", "tv2x", "tv3x", "rgb2x", "rgb3x", "scan2x", "scan3x"}));
        scalerComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent evt) {
                scalerComboBoxItemStateChanged(evt);
            }
        });

        masterServerIPField.setText("Master server ip or url");

        customRessolutionTextField.setText("Enter a custom ressolution, e.g. 1440x900");
        customRessolutionTextField.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                customRessolutionTextFieldMouseClicked(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels go on the left, then an 18-pixel gap, then the fields, which start 322 pixels
        // wide and stretch with the window. The custom resolution field has no label of its own.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(ressolutionLabel).addComponent(outputLabel).addComponent(scalerLabel).addComponent(masterServerLabel)).addGap(18, 18, 18).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(ressolutionComboBox, GroupLayout.Alignment.TRAILING, 0, 322, Short.MAX_VALUE).addComponent(outputComboBox, GroupLayout.Alignment.TRAILING, 0, 322, Short.MAX_VALUE).addComponent(scalerComboBox, GroupLayout.Alignment.TRAILING, 0, 322, Short.MAX_VALUE).addComponent(masterServerIPField, GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE).addComponent(customRessolutionTextField, GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE)).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(ressolutionComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(ressolutionLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(customRessolutionTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(outputComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(outputLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(scalerComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(scalerLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(masterServerIPField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(masterServerLabel)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        pack();
    }//GEN-END:initComponents

    /**
     * Runs for both the deselected old item and the selected new one, since the state change is
     * not checked. JComboBox reports the deselection first, so the new item's value is what stays:
     * choosing 1920x1080 after 1024x768 sets 1024x768, then 1920x1080.
     */
    private void ressolutionComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_ressolutionComboBoxItemStateChanged

        if (evt.getItem().toString().equals("Custom")) {
            ressolution = customRessolutionTextField.getText();
        } else {
            ressolution = evt.getItem().toString();
        }
    }//GEN-LAST:event_ressolutionComboBoxItemStateChanged

    private void outputComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_outputComboBoxItemStateChanged
        // The cast holds because the model holds only Strings.
        output = (String) evt.getItem();
    }//GEN-LAST:event_outputComboBoxItemStateChanged

    private void scalerComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_scalerComboBoxItemStateChanged
        scaler = (String) evt.getItem();
    }//GEN-LAST:event_scalerComboBoxItemStateChanged

    private void customRessolutionTextFieldMouseClicked(MouseEvent evt) {//GEN-FIRST:event_customRessolutionTextFieldMouseClicked
        // Clears the field only while it still shows the hint, so later clicks keep typed text.
        if (customRessolutionTextField.getText().contains("Enter a custom ressolution, e.g. 1440x900")) {
            customRessolutionTextField.setText("");
        }
    }//GEN-LAST:event_customRessolutionTextFieldMouseClicked

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JTextField customRessolutionTextField;
    private JTextField masterServerIPField;
    private JLabel masterServerLabel;
    private JComboBox outputComboBox;
    private JLabel outputLabel;
    private JComboBox ressolutionComboBox;
    private JLabel ressolutionLabel;
    private JComboBox scalerComboBox;
    private JLabel scalerLabel;
    // End of variables declaration//GEN-END:variables
}
