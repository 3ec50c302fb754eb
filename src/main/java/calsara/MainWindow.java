package calsara;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.LayoutStyle;

/**
 * This is the main window for the CalsaRa application. It allows the user to select his/her
 * game type (Carmageddon 1/Carmageddon 1 Splat Pack) as well as launching singleplayer and
 * multiplayer games.
 */
public class MainWindow extends JFrame {

    /**
     * Constructor, it loads a lot of components on the main window.
     */
    public MainWindow() {
        initComponents();
    }

    /**
     * This method sets all the components, button handlers and action handlers for the MainWindow.
     */
    private void initComponents() {
        mutiplayerButton = new JButton();
        singleplayerButton = new JButton();
        optionsButton = new JButton();
        splatPackCheckBox = new JCheckBox();

        setDefaultCloseOperation(EXIT_ON_CLOSE);

        mutiplayerButton.setText("Multiplayer");
        mutiplayerButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                mutiplayerButtonMouseClicked(evt);
            }
        });

        singleplayerButton.setText("Singleplayer");
        singleplayerButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                singleplayerButtonMouseClicked(evt);
            }
        });

        optionsButton.setText("Options");
        optionsButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                optionsButtonMouseClicked(evt);
            }
        });

        splatPackCheckBox.setText("Play Splat Pack");
        splatPackCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                splatPackCheckBoxItemStateChanged(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(94, 94, 94)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(splatPackCheckBox))
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(optionsButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 134, Short.MAX_VALUE)
                        .addComponent(mutiplayerButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 134, Short.MAX_VALUE)
                        .addComponent(singleplayerButton, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(103, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(45, 45, 45)
                .addComponent(singleplayerButton, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mutiplayerButton, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(optionsButton, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(splatPackCheckBox)
                .addContainerGap(67, Short.MAX_VALUE))
        );

        pack();
    }
    
    private boolean playSplatPack = false;
    private JButton mutiplayerButton;
    private JButton optionsButton;
    private JButton singleplayerButton;
    private JCheckBox splatPackCheckBox;

    /**
     * Returns the correct DOSBox configuration file to use, which depends on the checkbox
     * for playing Carmageddon 1 or Carmageddon 1 Splat Pack.
     * 
     * @return the DOSBox configuration file to use,
     * either "Carmageddon.conf" or "CarmageddonSplatPack.conf".
     * @throws IOException  thrown if there are io errors.
     */
    private String getConfFile() throws IOException {
        if (playSplatPack) return "CarmageddonSplatPack.conf";
        else return "Carmageddon.conf";
    }

    /**
     * This method allows the user to fetch the correct value of a set of keys from the DOSBox configuration file.
     * 
     * @param options, a vector of different key values this method should retrieve.
     * @return a map of key value pairs representing the keys and the corresponding values.
     * @throws FileNotFoundException, if the DOSBox Configuration file can't be found.
     * @throws IOException, if some other IO error occurs.
     */
    protected Map<String,String> getFromConf(String[] options) throws FileNotFoundException, IOException {
        
        // Access the DOSBox configuration file.
        BufferedReader br = new BufferedReader(new FileReader(new File(new File(".").getCanonicalPath() + "/DOSBox-0.74/" + getConfFile())));
        
        // For each line check if it contains a key.
        String line = br.readLine();
        Map<String,String> res = new TreeMap<String,String>();
        while (line != null) {
            for (String option : options) {
                // If it contains a key store the value, value is from = to eol.
                if (line.contains(option+"=")) {
                    res.put(option, line.substring(line.indexOf("=")+1));
                }
            }
            line = br.readLine();
        }
        
        br.close();
        return res;
        
    }

    /**
    * This method allows the user to save different keys values the DOSBox configuration file.
    * 
    * @param optionPairs a map with key value pairs that should be written to the file.
    * @throws FileNotFoundException if the DOSBox Configuration file can't be found.
    * @throws IOException if some other IO error occurs.
    */
    protected void saveToConf(Map<String, String> optionPairs) throws FileNotFoundException, IOException {

        // Read the configuration file.
        BufferedReader br = new BufferedReader(new FileReader(new File(new File(".").getCanonicalPath() + "/DOSBox-0.74/" + getConfFile())));

        String line = br.readLine();
        String modifiedConf = "";
        while (line != null) {
            // Check if the line needs to be modified (contains a key).
            boolean matched = false;
            for (String option : optionPairs.keySet()) {

                // Modify the line.
                if (line.contains(option + "=")) {
                    modifiedConf += option + "=" + optionPairs.get(option) + "\n";
                    matched = true;
                }
            }
            // If the line did not need to be modified just copy it.
            if (!matched) modifiedConf += line + "\n";
            // Read next line.
            line = br.readLine();
        }
        br.close();

        // Write the configuration file.
        BufferedWriter bw = new BufferedWriter(new FileWriter(new File(new File(".").getCanonicalPath() + "/DOSBox-0.74/" + getConfFile())));
        bw.write(modifiedConf);
        bw.flush();
        bw.close();
    }

    /**
     * This method allows the user to set the launcher up so it can do singleplayer, multiplayer (host a server),
     * or multiplayer (join a server). It writes this information to the DOSBox Configuration file.
     * 
     * @param isClient, if DOSBox should connect to the IPX server at ip.
     * @param isServer, if DOSBox should start an IPX server.
     * @param ip the ip address to connect to if isClient is true.
     */
    protected void saveChangeToConf(boolean isClient, boolean isServer, String ip) {
        try {
            // Open the DOSBox configuration file.
            BufferedReader br = new BufferedReader(new FileReader(new File(new File(".").getCanonicalPath() + "/DOSBox-0.74/" + getConfFile())));
            
            // Modify the configuration file so it sets it up with the correct options.
            String line = br.readLine();
            String modifiedConf = "";
            while(line != null) {
                if (line.contains("IPXNET STARTSERVER")) {
                    
                    // enable server
                    if (isServer) modifiedConf +="IPXNET STARTSERVER\n";
                    // disable server.
                    else modifiedConf +="#IPXNET STARTSERVER\n";

                } else if (line.contains("IPXNET CONNECT")) {
                    
                    // enable client.
                    if (isClient) modifiedConf +="IPXNET CONNECT "+ip+"\n";
                    // disable client.
                    else modifiedConf +="#IPXNET CONNECT\n";
                    
                } else modifiedConf +=line+"\n";
                
                line = br.readLine();
            }
            br.close();
            
            // Write modified configuration file.
            BufferedWriter bw = new BufferedWriter(new FileWriter(new File(new File(".").getCanonicalPath() + "/DOSBox-0.74/" + getConfFile())));
            bw.write(modifiedConf);
            bw.flush();
            bw.close();
        } catch (IOException ex) {
            JFrame ew = new ErrorWindow(ex.getMessage());
            ew.setTitle("Error");
            ew.setLocationRelativeTo(this);
            ew.setVisible(true);
            ew.setAlwaysOnTop(true);
        }

    }

    /**
     * This method starts the game DOSBox window, using the information in the CarmageddonX.conf file.
     * 
     * @return the process that runs the Carmageddon.
     * @throws IOException thrown if there are io errors.
     */
    protected Process launchGame() throws IOException {

        // Launch carmageddon
        String currentDir = new File(".").getCanonicalPath();
        Process proc = Runtime.getRuntime().exec(
                new String[]{currentDir + "/DOSBox-0.74/DOSBox.exe", "-conf", getConfFile()},
                null, new File(currentDir + "/DOSBox-0.74/"));
        return proc;
    }

    /**
     * This button launches a singleplayer game.
     * 
     * @param evt the reference to the event generated from the mouseclick on the button.
     */
    private void singleplayerButtonMouseClicked(MouseEvent evt) {
        try {
            // Write the modified file if one needs writing.
            saveChangeToConf(false, false, "");
            launchGame();
        } catch (IOException ex) {
            JFrame ew = new ErrorWindow(ex.getMessage());
            ew.setTitle("Error");
            ew.setLocationRelativeTo(this);
            ew.setVisible(true);
            ew.setAlwaysOnTop(true);
        }
    }

    /**
     * This method launches the multiplayer window and sets reference options (Carmageddon 1/Splat Pack and main window).
     * 
     * @param evt the reference to the event generated from the mouseclick on the button.
     */
    private void mutiplayerButtonMouseClicked(MouseEvent evt) {
        JFrame mpw = new MultiplayerWindow(playSplatPack, this);
        mpw.setTitle("Multiplayer");
        mpw.setLocationRelativeTo(this);
        mpw.setVisible(true);
    }

    /**
     * This launches the options window and sets some reference options (the main windows).
     * 
     * @param evt the reference to the event generated from the mouseclick on the button.
     */
    private void optionsButtonMouseClicked(MouseEvent evt) {
        try {
            // Show the options window centered on the launcher main window.
            JFrame ow = new OptionsWindow(this);
            ow.setTitle("Options");
            ow.setLocationRelativeTo(this);
            ow.setVisible(true);
        } catch (IOException ex) {
            JFrame ew = new ErrorWindow(ex.getMessage());
            ew.setTitle("Error");
            ew.setLocationRelativeTo(this);
            ew.setVisible(true);
            ew.setAlwaysOnTop(true);
        }
    }

    /**
     * This method reacts when the state of the checkbox "Play Splat Pack" changes.
     * 
     * @param evt the reference to the event generated from the change event on the checkbox.
     */
    private void splatPackCheckBoxItemStateChanged(ItemEvent evt) {
        // Activate if the checkbox is checked.
        playSplatPack = evt.getStateChange() == ItemEvent.SELECTED;
    }
}
