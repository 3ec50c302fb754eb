package calsara;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

import masterserver.RequestType;
import masterserver.ServerInfo;

/**
 * This window is used to allow the client to host or join multiplayer games. It has a checkbox that allows
 * the user to keep the game private (not published in the masterserver) if it is checked.
 */
public class MultiplayerWindow extends JFrame {

    // True if we are playing Carmageddon 1 Splat Pack.
	private boolean isSplatPack;
    
    // Reference to the main window, to avoid re-implementing methods to save and launch the game in the DOSBox.
	private MainWindow mainWindow;
    
    // The ip-address of the masterserver we will contact to publish and unpublish the servers we host.
	private InetAddress masterServerIP;
    
    // The port of the masterserver to contact for publish, unpublish etc.
	private int masterServerPort = 14390;
    
    // If this is set to true the game will not be public (not visible in the list of public games on the masterserver).
	private boolean isPrivateGame = false;
    
    // This is the current list of public games, as the client retrieves it from the masterserver.
	private Map<BigInteger, ServerInfo> serverlist;

    /**
     * This is the constructor for the Multiplayer server window.
     * It fetches the serverlist from the master server, and populates the GUI with the data.
     * 
     * @param isSplatPack, true if playing Carmageddon 1 Splat Pack.
     * @param mainWindow a reference to the main window.
     */
    public MultiplayerWindow(boolean isSplatPack, MainWindow mainWindow) {
        this.isSplatPack = isSplatPack;
        this.mainWindow = mainWindow;
        
        initComponents();
        try {
            // Try contact master server, get the serverlist, etc.
        	String msIpPort = mainWindow.getFromConf(new String[]{"#masterserver"}).get("#masterserver");
        	// Resolve only the host part; the port, if given, is parsed below.
        	masterServerIP = InetAddress.getByName(msIpPort.contains(":") ? msIpPort.substring(0, msIpPort.indexOf(":")) : msIpPort);
            if (msIpPort.contains(":")) {
                masterServerPort = Integer.parseInt(msIpPort.substring(msIpPort.indexOf(":")+1));
            }
    		try (Socket socket = new Socket(masterServerIP, masterServerPort)) {
    			ServerInfo si = new ServerInfo("", RequestType.RetrieveServerList);
    			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
    			oos.writeObject(si);
    			oos.flush();
    			ObjectInputStream ois = openObjectInput(socket.getInputStream());
    			serverlist = (Map<BigInteger, ServerInfo>) ois.readObject();
    			oos.close();
    			ois.close();
    			socket.close();
    		}
    		
    		// Setup the gui table to contain data for the retrieved serverlist.
    		DefaultTableModel model = new DefaultTableModel(new Object[] {"IP", "Server type", "Players"}, 0);
            serverListTable.setModel(model);
            
            // Iterate through the serverlist, adding each server to the GUI list.
            for (ServerInfo s : serverlist.values()) {
            	Object[] data = new Object[3];
            	data[0] = s.getServerIP().toString().substring(1);
            	data[1] = s.getGametype().toString();
            	data[2] = s.getClients().size()+1+"";
            	model.addRow(data);
            }
        } catch (IOException ex) {
            // If an error occurs, display it in an error window.
            JFrame ew = new ErrorWindow("Could not contact the master server\n"+ex.getMessage());
            ew.setTitle("Error");
            ew.setLocationRelativeTo(this);
            ew.setVisible(true);
            ew.setAlwaysOnTop(true);
        } catch (ClassNotFoundException ex) {
        	// If an error occurs, display it in an error window.
        	JFrame ew = new ErrorWindow("Error communication with the master server\n"+ex.getMessage());
            ew.setTitle("Error");
            ew.setLocationRelativeTo(this);
            ew.setVisible(true);
            ew.setAlwaysOnTop(true);
		}
    }

    /**
     * This initializes the GUI for the client
     */
    private void initComponents() {
        hostButton = new JButton();
        joinButton = new JButton();
        privateGameCheckBox = new JCheckBox();
        joinIPTextField = new JTextField();
        jScrollPane1 = new JScrollPane();
        serverListTable = new JTable();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        hostButton.setText("Host");
        hostButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                hostButtonMouseClicked(evt);
            }
        });

        joinButton.setText("Join");
        joinButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                joinButtonMouseClicked(evt);
            }
        });

        privateGameCheckBox.setText("Private game");
        privateGameCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                privateGameCheckBoxItemStateChanged(evt);
            }
        });

        joinIPTextField.setText("enter server ip or url");

        serverListTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "IP", "Game type", "Player count"
            }
        ) {
            Class[] types = new Class [] {
                String.class, String.class, Integer.class
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        serverListTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                serverListTableMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(serverListTable);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 486, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(privateGameCheckBox, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(hostButton, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(joinIPTextField, GroupLayout.DEFAULT_SIZE, 239, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(joinButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(privateGameCheckBox)
                    .addComponent(joinIPTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(joinButton)
                    .addComponent(hostButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }
    
    private JButton hostButton;
    private JScrollPane jScrollPane1;
    private JButton joinButton;
    private JTextField joinIPTextField;
    private JCheckBox privateGameCheckBox;
    private JTable serverListTable;

    /**
     * This method creates a new connection to the master server and sends it a (gametype, requesttype) pair,
     * with the server joined or left.
     * 
     * @param gametype the type of game, "C1" or "SP".
     * @param requestType the type of request (join server, publish server, etc.).
     * @param serverIP the server joined or left; the master server puts our own address in for other requests.
     * @throws IOException if IO errors occur.
     */
	private void talkToMasterServer(String gametype, RequestType requestType, InetAddress serverIP) throws IOException {
		// Create an socket connection to the masterserver.
		try (Socket socket = new Socket(masterServerIP, masterServerPort)) {
			// Send the request.
			ServerInfo si = new ServerInfo(gametype, requestType);
			si.setServerIP(serverIP);
			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
			oos.writeObject(si);
			oos.flush();
			oos.close();
			socket.close();
		}
	}

    // Only classes from these packages may be read from the master server's reply.
    private static final String[] ALLOWED_PACKAGES = {"masterserver.", "java.lang.", "java.net.", "java.util.", "java.math."};

    /**
     * Opens an object stream that refuses every class outside ALLOWED_PACKAGES. Arrays are checked
     * by their element class; arrays of primitives pass.
     *
     * @param in the stream from the master server.
     * @return the filtering object input stream.
     * @throws IOException if the stream header can't be read.
     */
    private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String element = name.replaceFirst("^\\[+", "");
                if (element.length() != name.length()) {
                    if (!(element.startsWith("L") && element.endsWith(";"))) {
                        return super.resolveClass(desc);
                    }
                    element = element.substring(1, element.length() - 1);
                }
                for (String prefix : ALLOWED_PACKAGES) {
                    if (element.startsWith(prefix)) {
                        return super.resolveClass(desc);
                    }
                }
                throw new InvalidClassException(name, "Unexpected class in stream");
            }
        };
    }

    /**
     * This handles joining a game at the address in the text field and keeps the program waiting until
     * the game ends. If the address belongs to a public server, the master server is told when the
     * client joins and leaves it.
     * 
     * @param evt, the event that generated this method (a mouse-click on the join button).
     */
    private void joinButtonMouseClicked(MouseEvent evt) {
        try {
        	// The game is private unless the IP in the field matches the IP of a public server.
            InetAddress publicServerIP = null;
            // Without a server list (the master server could not be reached) the game stays private.
            if (serverlist != null) {
                for (ServerInfo si : serverlist.values()) {
                    String ip =  joinIPTextField.getText().contains(":") ?
                            joinIPTextField.getText().substring(0, joinIPTextField.getText().indexOf(":")) :
                            joinIPTextField.getText();
                    if (si.getServerIP().equals(InetAddress.getByName(ip)))
                        publicServerIP = si.getServerIP();
                }
            }
            // If the game is not private, contact the master server and tell it.
            if (publicServerIP != null)
            	talkToMasterServer(isSplatPack ? "SP" : "C1", RequestType.JoinServer, publicServerIP);
            try {
                // Join the server.
                mainWindow.saveChangeToConf(true, false, joinIPTextField.getText());
                Process proc = mainWindow.launchGame();
                proc.waitFor();
            } finally {
                // When leaving the server, if the game is not private, contact the master server and tell it.
                if (publicServerIP != null)
                	talkToMasterServer(isSplatPack ? "SP" : "C1", RequestType.LeaveServer, publicServerIP);
            }
        } catch (Exception ex) {
            JFrame ew = new ErrorWindow(ex.getMessage());
            ew.setTitle("Error");
            ew.setLocationRelativeTo(this);
            ew.setVisible(true);
            ew.setAlwaysOnTop(true);
        }
    }

    /**
     * This handles hosting a server that other clients can join by IP-address
     * and keeps the program waiting on DOSBox until the game ends. In addition if the
     * game is not marked as private, it will contact the master server telling that it has
     * started and finished a server.
     * 
     * @param evt, the event that generated this method (a mouse-click on the host button).
     */
    private void hostButtonMouseClicked(MouseEvent evt) {
        try {
        	// If the game is not private, contact the master server and tell it. 
        	if (!isPrivateGame)
        		talkToMasterServer(isSplatPack ? "SP" : "C1", RequestType.PublishServer, null);
            try {
                // Host a server.
                mainWindow.saveChangeToConf(false, true, "");
                Process proc = mainWindow.launchGame();
                proc.waitFor();
            } finally {
                // If the game is not private, contact the master server and tell it. 
                if (!isPrivateGame)
                talkToMasterServer(isSplatPack ? "SP" : "C1", RequestType.RetractServer, null);
            }
        } catch (Exception ex) {
            JFrame ew = new ErrorWindow(ex.getMessage());
            ew.setTitle("Error");
            ew.setLocationRelativeTo(this);
            ew.setVisible(true);
            ew.setAlwaysOnTop(true);
        }
    }

    /**
     * This handler fills the textfield with the IP of the server that was selected in the table above when the mouse is clicked.
     * 
     * @param evt, the event that generated this method (a mouse-click in the serverlist table).
     */
    private void serverListTableMouseClicked(MouseEvent evt) {
    	// Fill the text field with the IP of the selected server.
        int row = serverListTable.getSelectedRow();
        joinIPTextField.setText((String)serverListTable.getModel().getValueAt(row, 0));
    }

    /**
     * This changes whether this game should be private or not, depending on whether the checkbox is checked or not.
     * 
     * @param evt, the event that generated this method (an event caused by the checkbox for choosing privacy).
     */
    private void privateGameCheckBoxItemStateChanged(ItemEvent evt) {
        isPrivateGame = evt.getStateChange() == ItemEvent.SELECTED;
    }
}
