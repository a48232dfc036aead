/*
 * Provides a shared base for panels that edit a diagnosis. Each code row pairs a code text field,
 * a label field and a search button, and two row-bound helpers resolve a typed or picked code
 * against the session, then update that row's fields and colours. The row arrays are shared state
 * indexed in parallel, so a subclass must build them to the same length before attaching a
 * DiagFocusListener or SearchAction for a row. Subclasses turn the screen back into a Diagnosis
 * through readScreen.
 */
package dvns.milan.editors;

import dvns.gui.SearchDialog;
import dvns.milan.data.Chart;
import dvns.milan.data.DiagCode;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Session;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

public abstract class DiagnosisEditor extends JPanel
{
  /**
   * Seven labels, one per code row by index; CODE_LABELS_V gives alternative names for the same
   * seven positions.
   */
  protected final String[] CODE_LABELS  = {
      "Axis Ia Primary", "Axis Ia Secondary", "Axis Ia Tertiary", "Axis Ib Primary", "Axis Ib Secondary", "Axis II Primary", "Axis II Secondary" };
  protected final String[] CODE_LABELS_V = {
      "Diagnosis 1", "Diagnosis 2", "Diagnosis 3", "Internal Use 1", "Internal Use 2", "Diagnosis 4", "Diagnosis 5" };

  /**
   * Takes the chart's diagnosis list for editing, while the other constructor instead holds one
   * given diagnosis in _viewDiagnosis.
   */
  public DiagnosisEditor(ChartPanel owner, Session session, Chart chart, boolean rw, boolean bh)
  {
    _list = chart.getDiagnoses();
    _session = session;
    _chartPanel = owner;
  }

  
  public DiagnosisEditor(Session session, boolean bh, Diagnosis newDiag, ChartPanel owner)
  {
    _viewDiagnosis = newDiag;
    _session = session;
    _chartPanel = owner;
  }


  /**
   * Checks the code typed in one row when its field loses focus, leaving _diags[_row] null unless
   * exactly one session code matches.
   */
  protected class DiagFocusListener extends FocusAdapter
  {
    protected int _row;
    public DiagFocusListener(int i)
    {
      _row = i;
    }

    public void focusLost(FocusEvent fe)
    {
      // A temporary focus loss, such as switching windows, leaves the row untouched.
      if ( fe.isTemporary())
        return;
            
      String codestr = _diagNums[_row].getText();
      // If the text still equals the code already resolved for this row, no new session lookup is
      // done.
      if (_diags[_row] != null && _diags[_row].getCode().equals(codestr))
        return;

      Color fieldBg = UIManager.getColor("TextField.background");
      Color buttonBg = UIManager.getColor("Button.background");
      
      // A cleared field empties the row and restores the default colours.
      if (codestr.length() == 0) {
        _diags[_row] = null;
        _diagNames[_row].setText("");
        _diagNums[_row].setBackground(fieldBg);
        _diagBtns[_row].setBackground(buttonBg);
        return;
      }

      List matches = _session.getDiagCodes(codestr);
      // No match marks the code field red, while more than one match marks the search button red
      // instead, pointing the user to Search.
      if (matches.size() == 0) {
        _diags[_row] = null;
        _diagNames[_row].setText("*not found*");
        _diagNums[_row].setBackground(Color.red);
        _diagBtns[_row].setBackground(buttonBg);
        return;
      }

      if (matches.size() > 1) {
        _diags[_row] = null;
        _diagNames[_row].setText("*multiple matches*");
        _diagNums[_row].setBackground(fieldBg);
        _diagBtns[_row].setBackground(Color.red);
        return;
      }
      
      DiagCode dcode = (DiagCode)matches.get(0);
      
      // The field text is replaced with the matched code's own text, so the early return above
      // matches on the next focus loss.
      _diags[_row] = dcode;
      _diagNums[_row].setText(dcode.getCode());
      _diagNames[_row].setText(dcode.getLabel());
      _diagNums[_row].setBackground(fieldBg);
      _diagBtns[_row].setBackground(buttonBg);
    }
  }
  
  /**
   * Opens a search dialog over all session codes, seeded with the row's current text, and fills
   * the row with the chosen code.
   */
  protected class SearchAction extends AbstractAction
  {
    int _row;
    public SearchAction(int i)
    {
      super( "Search");
      _row = i;
    }
    
    public void actionPerformed(ActionEvent ae)
    {
      // Sorting a new list orders the codes case-insensitively by toString without reordering the
      // session's own collection.
      List<DiagCode> codes = new ArrayList(_session.getDiagCodes());
      Collections.sort(codes, new OrderByToStringIgnoreCase());
      SearchDialog didlg = SearchDialog.show(null, codes, _diagNums[_row].getText(), new LocalDate(), true);
      // A dialog closed without a selection leaves the row as it was.
      if ( didlg.haveSelected()) {
        _diags[_row] = (DiagCode)didlg.getSelected();
        _diagNums[_row].setText(_diags[_row].getCode());
        _diagNames[_row].setText(_diags[_row].getLabel());
        
        Color fieldBg = UIManager.getColor("TextField.background");
        Color buttonBg = UIManager.getColor("Button.background");
        _diagNums[_row].setBackground(fieldBg);
        _diagBtns[_row].setBackground(buttonBg);
      }
    }
  }
  
  /** The diagnosis as the screen shows it. */
  protected abstract Diagnosis readScreen() throws Exception;
  
  protected ChartPanel _chartPanel;
  protected DiagCode[] _diags;
  protected JTextField[] _diagNums;
  protected JButton[] _diagBtns;
  protected JTextField[] _diagNames;
  protected JTextField[] _modifiers;
  /**
   * Holds one combo box per AxisIV value.
   */
  protected JComboBox[] _axis4  = new JComboBox[ Diagnosis.AxisIV.values().length];
  protected JTextField _desc3;
  protected JTextField _desc4;
  protected JTextField _gaf;
  protected JTextField _gafHigh;
  protected JTextArea _history;
  protected JComboBox _priAxis;
  protected Session _session;
  protected List<Diagnosis> _list;
  protected boolean _rw;
  protected boolean _bh;
  protected Diagnosis _viewDiagnosis;
  protected Diagnosis _updatedDiagnosis;
  protected Diagnosis _originalDiagnosis;
  protected List<JTextComponent> _fields;
}
