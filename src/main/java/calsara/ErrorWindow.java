package calsara;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/** 
 * This window is used to convey text error messages to the end user.
 */
public class ErrorWindow extends JFrame {

    /**
     * Constructor, displays the error message.
     * 
     * @param errorMsg, the message to display. 
     */
    public ErrorWindow(String errorMsg) {
        initComponents();
        errorTextPane.setText(errorMsg);
    }

    /**
     * This method places the components on the window.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        errorTextPane = new JTextPane();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        jScrollPane1.setViewportView(errorTextPane);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
        );

        pack();
    }
    
    private JTextPane errorTextPane;
    private JScrollPane jScrollPane1;
}
