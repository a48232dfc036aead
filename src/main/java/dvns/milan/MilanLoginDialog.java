/*
 * Shows a login dialog and turns the user's choice into a three-item result list. Each button, and
 * Enter in the password field, records its outcome in a shared local holder and then disposes the
 * dialog. The dialog is created with a true flag, and the holder is read as soon as setVisible
 * returns, so the method relies on that call blocking until the dialog closes. Login and Enter
 * give the mode "Login", and the delete-offline button gives "Purge". Cancel or closing the window
 * leaves the holder unset, so the method returns null.
 */
package dvns.milan;

import dvns.gui.UIUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class MilanLoginDialog {
  /**
   * @param mode - title prefix of the dialog
   * @return - user name, password and chosen action, or null if cancelled
   */
  public static ArrayList<String> showLogin(Component parent,String mode) {
    final JDialog d=UIUtils.createDialog(parent,mode+" Login",true);
    d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    JPanel buttonPanel=new JPanel();
    buttonPanel.setLayout(new GridBagLayout());
    // The anonymous listeners can only capture effectively final locals, so this mutable holder
    // lets them report which action closed the dialog; _mode stays "Login" unless the purge action
    // changes it.
    class Okay {
      public String _mode="Login";
      public boolean _okay=false;
    }
    final Okay okay=new Okay();
    JButton button=new JButton(new AbstractAction("Login") {
      @Override
      public void actionPerformed(ActionEvent ae) {
        okay._okay=true;
        d.dispose();
      }
    });
    button.setMnemonic(KeyEvent.VK_L);
    buttonPanel.add(button,new GBC(0,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
    button=new JButton(new AbstractAction("Cancel") {
      @Override
      public void actionPerformed(ActionEvent ae) {
        d.dispose();
      }
    });
    button.setMnemonic(KeyEvent.VK_C);
    buttonPanel.add(button,new GBC(1,0,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
    button=new JButton(new AbstractAction("Help") {
      @Override
      public void actionPerformed(ActionEvent ae) {
        // Browsing is tried only where the desktop supports it, and a failed browse is only
        // printed, so in every case this button leaves the dialog open and the result unchanged.
        if (Desktop.isDesktopSupported()
            && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          try {
            Desktop.getDesktop().browse(URI.create("http://orrincare.example/support.php"));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
    button.setMnemonic(KeyEvent.VK_W);
    // Row 1 of the button panel holds nothing, and GridBagLayout gives an empty row no height, so
    // Help sits directly under Login and Cancel and spans both columns.
    buttonPanel.add(button,new GBC(0,2,2,1,2.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
    button=new JButton(new AbstractAction("Delete Offline") {
      @Override
      public void actionPerformed(ActionEvent ae) {
        okay._okay=true;
        okay._mode="Purge";
        d.dispose();
      }
    });
    button.setMnemonic(KeyEvent.VK_D);
    buttonPanel.add(button,new GBC(0,3,2,1,2.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
    final JTextField user = new JTextField();
    final JPasswordField pass = new JPasswordField();
    // Enter in the user name field only moves focus to the password field; it does not submit.
    user.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        pass.requestFocus();
      }
    });
    // Enter in the password field submits exactly like the Login button, leaving the mode as
    // "Login".
    pass.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        okay._okay=true;
        d.dispose();
      }
    });

    // Removing the fixed product text from mode leaves any extra words as a subtitle; a mode that
    // is exactly that text gives an empty subtitle and the two-line header, while extra words add
    // a third, smaller line.
    String subtitle=mode.replaceAll("Orrin Care","");
    String header="<html><center><font size=7>Orrin</font><br><font size=7>Care</font></center></html>";
    if (subtitle.length()>0)
      header="<html><center><font size=7>Orrin</font><br><font size=7>Care</font><br><font size=5>"+subtitle+"</font></center></html>";

    Container cp=d.getContentPane();
    cp.setLayout(new GridBagLayout());
    cp.add(new JLabel(header),new GBC(0,0,2,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE));
    cp.add(new JLabel("UserName"),new GBC(0,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE));
    cp.add(user,new GBC(1,1,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
    cp.add(new JLabel("Password"),new GBC(0,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE));
    cp.add(pass,new GBC(1,2,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL));
    cp.add(buttonPanel,new GBC(0,3,2,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE));

    d.pack();
    UIUtils.setLocationRelativeTo(parent,d);
    d.setVisible(true);
    // retval stays null for Cancel or window close; otherwise the list order is always user name,
    // password, mode.
    ArrayList<String> retval=null;
    if (okay._okay) {
      retval=new ArrayList<String>(3);
      retval.add(user.getText());
      // getPassword returns a char array, which is turned into a String here so the result list
      // can carry all three values as text.
      retval.add(new String(pass.getPassword()));
      retval.add(okay._mode);
    }
    return retval;
  }
}
