/*
 * Asks the user to choose one payor for a patient's treatment plan from the payors linked to that
 * patient, and preselects the linked payor with the highest priority. The static show method
 * stores the patient and session in static fields, builds a modal dialog owned by the right window
 * type and calls init. init gathers the payors from the session, lays out one radio button per
 * payor, and blocks in setVisible until OK or Cancel disposes the dialog. OK copies the selected
 * payor into the static result that show then returns; Cancel or closing the window leaves it
 * null.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PayorSelectionDialog extends JDialog {
  public static Payor show(Component parent, Patient pt, Session session) {
    _patient = pt;
    _session = session;
    // The result is cleared before each showing, so Cancel, closing the window or having no
    // selection makes show return null.
    _payor = null;
    if (parent instanceof Dialog) {
      new PayorSelectionDialog((Dialog) parent).init();
    }
    else if (parent == null || parent instanceof Frame) {
      // A null parent is cast to Frame, which gives a dialog with no owner.
      new PayorSelectionDialog((Frame) parent).init();
    }
    else if (parent instanceof JComponent) {
      // A plain Swing component is replaced by its top-level window and show runs again on that
      // window; any other component type ends in the exception below.
      PayorSelectionDialog.show(((JComponent)parent).getTopLevelAncestor(), _patient, _session);
      return _payor;
    }
    else {
      throw new RuntimeException("Invalid parent component");
    }
    return _payor;
  }
  
  protected PayorSelectionDialog(Dialog parent) {
    super(parent, "Select payor", true);
  }

  protected PayorSelectionDialog(Frame parent) {
    super(parent, "Select payor", true);
  }

  private void init() {
    _payors = new ArrayList<Payor>();
    // The set drops payors that appear in more than one PatientPayorSet, going by Payor's equals
    // and hashCode. The list order then follows the set's iteration order.
    _payorSet = new HashSet<Payor>();
    Payor defPayor = null;
    // Starting at 0 means only a positive priority can become the default, and a tie keeps the
    // first payor seen. For example, priorities 1, 3, 3 pick the first payor with priority 3.
    int topPriority = 0;
    for (PatientPayorSet pps: _session.getPatientPayorSets(_patient)) {
      _payorSet.add(pps.getPayor());
      if (pps.getPriority() > topPriority) {
        defPayor = pps.getPayor();
        topPriority = pps.getPriority();
      }
    }
    for (Payor payor: _payorSet) {
      _payors.add(payor);
    }
    JPanel pBtn = new JPanel(new GridBagLayout());
    _buttonGroup = new ButtonGroup();
    // Index x of the button array matches index x of _payors; the OK handler relies on this to map
    // the selected button back to its payor.
    _payorButtons = new JRadioButton[_payors.size()];
    for (int x=0; x<_payors.size(); x++) {
      _payorButtons[x] = new JRadioButton(_payors.get(x).getName());
      if (_payors.get(x).equals(defPayor)) {
        _payorButtons[x].setSelected(true);
      }
      _buttonGroup.add(_payorButtons[x]);
      pBtn.add(_payorButtons[x], new GBC(0,x,1,1,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
    }
    JPanel p1 = null;
    JPanel panel = new JPanel();
    JButton ok = new JButton(new AbstractAction("OK") {
      public void actionPerformed(ActionEvent e) {
        for (int x = 0; x < _payorButtons.length; x++) {
          if (_payorButtons[x].isSelected()) {
            _payor = _payors.get(x);
          }
        }
        dispose();
      }
    });
    JButton cancel = new JButton(new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    ok.setMnemonic(KeyEvent.VK_O);
    cancel.setMnemonic(KeyEvent.VK_C);
    panel.add(ok);
    panel.add(cancel);
    Container cp = getContentPane();
    cp.setLayout(new GridBagLayout());
    StringBuffer msg = new StringBuffer();
    msg.append("<html>");
      msg.append("This chart has multiple active payors<BR>");
      msg.append("that might use different treatment plan<BR>");
      msg.append("formats.  Please select the desired<BR>");
      msg.append("payor for the current treatment plan.<BR>");
    msg.append("</html>");
    cp.add(new JLabel(msg.toString()),
           new GBC(0,0,2,2,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
    cp.add(pBtn,
           new GBC(0,2,2,4,0.0,0.0,GBC.WEST,GBC.HORIZONTAL));
    cp.add(panel,
           new GBC(0,6,2,1,1.0,0.0,GBC.CENTER,GBC.NONE));
    pack();
    UIUtils.center(this);
    // The dialog is modal, so this call returns only after dispose, which lets show read _payor
    // straight after init.
    setVisible(true);
  }
  
  protected List<Payor> _payors;
  protected Set<Payor> _payorSet;
  protected ButtonGroup _buttonGroup;
  protected JRadioButton[] _payorButtons;
  protected static Patient _patient;
  protected static Payor _payor;
  protected static Session _session;

}
