/*
 * Edits one problem-list entry in a modal dialog: a skill area, an impairment level, free text
 * labelled "Other", the goal, and a table of objectives. showDialog builds the dialog, sizes it
 * and blocks until save or discard disposes it, then returns _result: the new Problem on OK, or
 * null on Cancel or close. The nested ProblemEditor is a table of problems that opens this dialog
 * for each row and imports problems that match codes picked for the chart's diagnosis. The inner
 * ObjectiveEditor is the objectives table inside the dialog; it opens ObjectiveDialog, imports
 * objectives by goal text and offers to give all objectives the same dates.
 */
package dvns.milan.editors;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.swing.JTextComponentSpellChecker;

import dvns.gui.MsgDlg;
import dvns.gui.Spell;
import dvns.gui.UIUtils;
import dvns.gui.table.TableObjectEditor;
import dvns.milan.MilanApp;
import dvns.milan.data.Diagnosis;
import dvns.milan.data.Lookup;
import dvns.milan.data.Objective;
import dvns.milan.data.Patient;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.joda.time.LocalDate;

/**
 * Supports editing of a problem list entry.
 */
public class ProblemDialog extends JDialog implements GridBagConstants {
  
  /** Shows the modal dialog and returns the edited problem, or null if discarded.
   */
  public static Problem showDialog(JDialog dlg, Session session,
    Problem prob, MilanIO mio, Patient pt, LocalDate chartDate, boolean bh, boolean isRetro, boolean rw) {
    // dlg is a JDialog, so the Dialog-owner constructor is the one used.
    ProblemDialog dialog = new ProblemDialog(dlg, session, mio, prob, pt, chartDate, bh, isRetro, rw);
    MilanApp.forceFit(dialog, false);
    dialog.setVisible(true);
    // _result starts as the passed problem. save replaces it with a newly built Problem and
    // discard sets it to null, so this value is read only after the modal dialog has closed.
    return dialog._result;
  }

  /**
   * An existing problem takes the retroactive suffix from its own flag; a new problem takes it
   * from isRetro.
   */
  private static String getTitle(Problem prob, boolean isRetro) {
    String s = "Problem Dialog";
    if (prob != null) {
      if (prob.isRetroactive()) {
        s += " (Retroactive)";
      }
    }
    else { // New problem
      if (isRetro) {
        s += " (Retroactive)";
      }
    }
    return s;
  }

  private ProblemDialog(Dialog dlg, Session session, MilanIO mio, Problem prob, Patient pt, LocalDate chartDate,
    boolean bh, boolean isRetro, boolean rw) {
    super(dlg, getTitle(prob, isRetro), true);
    init(session, mio, prob, pt, chartDate, bh, isRetro, rw);
  }

  private ProblemDialog(Frame frame, Session session, MilanIO mio, Problem prob, Patient pt, LocalDate chartDate,
    boolean bh, boolean isRetro, boolean rw) {
    super(frame, getTitle(prob, isRetro), true);
    init(session, mio, prob, pt, chartDate, bh, isRetro, rw);
  }

  private void init(Session session, MilanIO mio, Problem prob, Patient pt, LocalDate chartDate,
    boolean bh, boolean isRetro, boolean rw) {
    _patient = pt;
    _date = chartDate;
    _bh = bh;
    _result = prob;
    _isRetro = isRetro;
    _rw = rw;
    // A new problem starts with an empty objectives list.
    List<Objective> objs = prob == null ? Collections.<Objective>emptyList() : prob.getObjectives();
    List<Lookup> areas = new ArrayList<Lookup>(session.getSkillAreas());
    // Skill areas are copied before sorting, so the sort ignores case and does not reorder the
    // session's list.
    Collections.sort(areas, new OrderByToStringIgnoreCase());
    _area = new JComboBox(areas.toArray());
    _impLevel = new JComboBox(Problem.Impairment.values());
    // The free-text name is only used with skill area id 27
    _area.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The "Other" text is enabled only for area 27 and only when the dialog is writable; any
        // other area clears the text.
        _name.setEnabled(false);
        Lookup area = (Lookup) _area.getSelectedItem();
        if (area != null && area.getId() == 27) {
          _name.setEnabled(_rw);
        }
        else {  
          _name.setText("");
        }
      }
    });
    // All fields become read-only when the dialog is not writable, or when an existing problem is
    // opened in retroactive mode.
    if (!_rw || (_isRetro && prob != null)) {
      _area.setEnabled(false);
      _name.setEditable(false);
      _goal.setEditable(false);
      _impLevel.setEnabled(false);
    }
    // Area 27 is preselected whenever it is in the list. Selecting it fires the listener above.
    for (Lookup areaLookup: areas) {
      if (areaLookup.getId() == 27) {
        _area.setSelectedItem(areaLookup);
      }
    }
    if (prob != null) {
      // The problem's own area is restored only in bh mode; otherwise the area 27 default stays.
      if (_bh) {
        _area.setSelectedItem(prob.getArea());
      }
      _goal.setText(prob.getGoal());
      _name.setText(prob.getName());
      _impLevel.setSelectedItem(prob.getImpairment());
    }
    // The area rule is applied again here because the stored name was loaded after the area was
    // selected. A saved name is therefore cleared unless the final area is 27.
    _name.setEnabled(false);
    Lookup area = (Lookup) _area.getSelectedItem();
    if (area != null && area.getId() == 27) {
      _name.setEnabled(_rw);
    }
    else {
      _name.setText("");
    }
    Container cp = getContentPane();
    cp.setLayout(new GridBagLayout());
    JLabel lbl_area = new JLabel("Problem");
    JLabel lbl_impLevel = new JLabel("Impairment");
    JLabel lbl_name = new JLabel("Other");
    JLabel lbl_goal = new JLabel("Goal");
    cp.add(lbl_area,
           new GBC(0,0,1,1,0.0,0.0,GBC.WEST,GBC.NONE));
    cp.add(_area,
           new GBC(1,0,1,1,1.0,0.0,GBC.WEST,GBC.HORIZONTAL));
    cp.add(lbl_impLevel,
           new GBC(2,0,1,1,0.0,0.0,GBC.WEST,GBC.NONE));
    cp.add(_impLevel,
           new GBC(3,0,1,1,0.0,0.0,GBC.WEST,GBC.NONE));   
    cp.add(lbl_name,
           new GBC(0,1,1,1,0.0,0.0,GBC.WEST,GBC.NONE));
    // The name and goal areas each take 0.25 of the extra height and the objectives panel takes
    // 0.5.
    cp.add(new JScrollPane(_name),
           new GBC(1,1,3,1,1.0,0.25,GBC.WEST,GBC.BOTH));
    cp.add(lbl_goal,
           new GBC(0,2,1,1,0.0,0.0,GBC.WEST,GBC.NONE));
    cp.add(new JScrollPane(_goal),
           new GBC(1,2,3,1,1.0,0.25,GBC.WEST,GBC.BOTH));
    JPanel p_objectives = new JPanel();
    p_objectives.setLayout(new GridBagLayout());
    p_objectives.setBorder(BorderFactory.createTitledBorder("Objectives"));
    List<String> cols = new ArrayList<String>();
    cols.add("New");
    cols.add("Up");
    cols.add("Down");
    cols.add("Delete");
    cols.add("Import");
    // The goal text is handed to the objective editor for importing objectives
    String goal = "";
    if (prob != null) {
        goal = prob.getGoal();
    }
    _objEditor = new ObjectiveEditor(_rw, session, mio, _patient, _date, bh, _isRetro, goal, cols);
    // The objective editor gets the problem's objectives list.
    _objEditor.setData(objs);
    p_objectives.add(_objEditor,
                     new GBC(0,0,1,1,1.0,1.0,GBC.WEST,GBC.BOTH));
    cp.add(p_objectives,
           new GBC(0,3,4,1,1.0,0.5,GBC.WEST,GBC.BOTH));
    JPanel panel = null;
    panel = new JPanel();
    JButton ok = null;
    // This is false only when an existing problem is opened in retroactive mode. In that case the
    // button reads "Close" and Spell Check is not offered.
    boolean btnIsCancel = !_isRetro || (_isRetro && prob == null);
    if (_rw) {
      ok = new JButton(new AbstractAction("OK") {
        public void actionPerformed(ActionEvent e) {
          save();
        }
      });
      ok.setMnemonic(KeyEvent.VK_O);
      panel.add(ok);
      JButton spellBtn = null; 
      if (btnIsCancel) {
        spellBtn = new JButton(new AbstractAction("Spell Check") {
          public void actionPerformed(ActionEvent e) {
            JDialog dlg = ProblemDialog.this; // Spellchecker needs a dialog not an action listener
            try {
              JTextComponentSpellChecker dict = session.getSpellChecker(dlg, mio);
              Spell.check(dlg, dict, _name, _goal);
            }
            catch (Exception ex) {
              return;
            }
          }
        });
        spellBtn.setMnemonic(KeyEvent.VK_S);
        panel.add(spellBtn);
      }
    }
    String cancelStr = btnIsCancel ? "Cancel" : "Close";
    JButton cancel = new JButton(new AbstractAction(cancelStr) {
      public void actionPerformed(ActionEvent e) {
        discard();
      }
    });
    cancel.setMnemonic(KeyEvent.VK_C);
    panel.add(cancel);
    cp.add(panel,
           new GBC(0,4,4,1,0.0,0.0,GBC.CENTER,GBC.NONE));
    // Closing from the window frame discards, exactly as Cancel does.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        discard();
      }
    });
  }

  private JComboBox _area;
  /**
   * Field initializers run before the constructor body, so these text areas already exist when
   * init sets them up and the area listener uses them.
   */
  private JTextArea _name = UIUtils.createTextArea(3, 60);
  private JTextArea _goal = UIUtils.createTextArea(3, 60);
  private JComboBox _impLevel;
  private Patient _patient;
  private LocalDate _date;
  private Problem _result;
  private boolean _rw;
  private boolean _bh;
  private boolean _isRetro;
  private ObjectiveEditor _objEditor;
  
  private static SpellDictionary _dictionary = null;
  private static SpellDictionary _userDictionary = null;

  /**
   * The retroactive flag comes from the existing problem, or from the dialog's mode for a new
   * problem.
   */
  private void save() {
    boolean retro = _isRetro;
    if (_result != null) {
      retro = _result.isRetroactive();
    }
    // The check stops at the first objective missing an initiated or target date, and the dialog
    // stays open.
    for (Objective obj: _objEditor.getData()) {
      if (obj.getInitiated() == null || obj.getTarget() == null) {
        MsgDlg.showError(this,
          "Dates are missing from one or more of your objectives; please correct.");
        return;  
      }
    }
    _result = new Problem(_goal.getText(), _name.getText(),
      (Lookup) _area.getSelectedItem(),
      (Problem.Impairment) _impLevel.getSelectedItem(), retro, _objEditor.getData());
    // validate returns null when the problem is acceptable. Otherwise it returns a message to
    // show, and the dialog stays open; a later Cancel still resets _result to null.
    Object errMsg = _result.validate();
    if (errMsg == null) {
      dispose();
    }
    else {
      MsgDlg.showError(this, errMsg);
    }
  }
  
  private void discard() {
    _result = null;
    dispose();
  }
  
  /**
   *  Table editor for problems; the objectives of a problem are edited
   *  by the objectives editor inside the problem dialog.
   */
  public static class ProblemEditor extends TableObjectEditor<Problem> {

    public ProblemEditor(boolean rw, Session session, MilanIO mio, Patient pt, LocalDate date, boolean bh,
      boolean isRetro, List<String> cols, ChartPanel chartPanel) {
      // The context is kept so that every problem dialog opened from this table gets the same
      // session, patient, chart date and modes.
      super(Problem.class, rw, cols);
      _session = session;
      _rw = rw;
      _mio = mio;
      _patient = pt;
      _date = date;
      _bh = bh;
      _isRetro = isRetro;
      _cp = chartPanel;
     }
    
    @Override
    protected Problem showDialog(JDialog parent, Problem prob, boolean rw) {
      // Existing rows open with the rw value passed by the caller.
      return ProblemDialog.showDialog(parent, _session, prob, _mio, _patient, _date, _bh, _isRetro, rw);
    }

    @Override
    protected Problem showDialog(JDialog parent) {
      // A new problem always opens writable.
      return ProblemDialog.showDialog(parent, _session, null, _mio, _patient, _date, _bh, _isRetro, true);
    }
    
    private Session _session;
    private MilanIO _mio;
    private Patient _patient;
    private LocalDate _date;
    private boolean _bh;
    private boolean _isRetro;
    private boolean _rw;
    private ChartPanel _cp; //to import diags
    public List<Problem> _probCache; //to import goals
    
    /**
     * Re-use goals/objectives from other plans
     */
    @Override
    protected void reuse() {
      // The user id is passed on so the import dialog can look up plans.
      int userId = _session.getUser().getId();
      List<Diagnosis> diagnosis = new ArrayList<Diagnosis>(); //Should be only one, but collect in list in case of later change
      
      /* Stage 1: get current (maybe only) diagnosis
       */
      if (_cp != null) {
        try {
          // A missing Diagnosis editor lands in the catch and stops the import.
          Diagnosis diag = ((DiagnosisEditor)_cp.getEditor("Diagnosis")).readScreen();
          if (diag != null) {
            diagnosis.add(diag);
          }
        }
        catch (Exception e) {
          // The editor's top-level window is used as a JDialog owner for the messages and dialogs
          // below.
          MsgDlg.showError((JDialog)getTopLevelAncestor(), "No diagnosis tab is present.");
          return;
        }
      }
      
      /* Stage 2: let the user pick diagnosis codes, then import matching problems.
       */
      if (diagnosis == null || diagnosis.size() == 0) {
        MsgDlg.showError((JDialog)getTopLevelAncestor(), "No diagnoses found; the Diagnosis tab is incomplete.");
        return;
      }  
      // Only the last collected diagnosis is offered to the code dialog.
      Diagnosis lastDiag = diagnosis.get(diagnosis.size() - 1);
      Map conditions = DiagCodeDialog.show((JDialog)getTopLevelAncestor(), _session, _mio, lastDiag);
      // A null or empty map of conditions ends the import without any message.
      if (conditions != null && conditions.size() > 0) {
        _probCache = GoalsImportDialog.showProbs((JDialog)getTopLevelAncestor(), _mio, _session, userId, conditions);  
        if (_probCache != null && _probCache.size() > 0) {
          List<Problem> list = _tableModel.getList();
          // Null entries returned by the import dialog are skipped.
          for (Problem prob: _probCache) {
            if (prob != null) {
              list.add(prob);
            }
          }
          _tableModel.fireTableRowsInserted(list.size() - 1, list.size() - 1);
        }
      }
      return;
    }
    
  }
  
  /**
   * This is an inner class rather than a static one, so each instance belongs to the ProblemDialog
   * whose init created it.
   */
  public class ObjectiveEditor extends TableObjectEditor<Objective> {
    public ObjectiveEditor(boolean rw, Session session, MilanIO mio, Patient pt, LocalDate date, boolean bh, boolean isRetro,
      String goal, List<String> cols) {
      super(Objective.class, rw, cols);
      _session = session;
      _mio = mio;
      _patient = pt;
      _date = date;
      _bh = bh;
      _isRetro = isRetro;
      _goal = goal;
    }

    /*
     * New objective; initialize based on any existing objective.
     */
    @Override
    protected void makeNew() {
      // When rows already exist, the new objective is prefilled from a clone of the first row;
      // otherwise the dialog opens blank.
      Objective obj = null;
      JDialog parent = (JDialog) this.getTopLevelAncestor();
      List<Objective> list = _tableModel.getList();
      if (list.size() > 0) {
        obj = Objective.clone(list.get(0), _isRetro);
      }
      obj = showDialog(parent, obj);
      if (obj != null) {
        list.add(obj);
        _tableModel.fireTableRowsInserted(list.size() - 1, list.size() - 1);
        // The date check runs only after the new row is in the list, so it also compares against
        // the new row itself.
        if (list.size() > 1) {
          checkDates(obj, list);
        }
      }
    }

    /*
     * Display dialog
     */
    @Override
    protected void view(boolean rw) {
      JDialog parent = (JDialog) this.getTopLevelAncestor();
      if (_tableModel.getList().size() == 0) {
        MsgDlg.showError(this, "Nothing to view.", "Error");
      }
      else if (_table.getSelectedRowCount() == 1) {
        int row = _table.getSelectedRow();
        List<Objective> list = _tableModel.getList();
        Objective priorObj = list.get(row);
        Objective obj = showDialog(parent, priorObj, rw); 
        if (obj != null) {
          list.set(row, obj);
          _tableModel.fireTableRowsUpdated(row, row);
          if (list.size() > 1) {
            checkDates(obj, list);
          }
        }
      }
      else {
        MsgDlg.showError(this, "Single selection required.", "Error");
      }
    }

    private Session _session;
    private MilanIO _mio;
    private Patient _patient;
    private LocalDate _date;
    private boolean _bh;
    private boolean _isRetro;
    private String _goal; //pass in to objective editor
    private List<Objective> _objCache; //to import goals
    
    /**
     * Re-use goals/objectives from other plans
     */
    @Override
    protected void reuse() {
      int userId = _session.getUser().getId();
      // Objectives are imported by the goal text this editor was built with.
      _objCache = GoalsImportDialog.showObjs((JDialog)getTopLevelAncestor(), _mio, _session, userId, _goal);
      if (_objCache != null && _objCache.size() > 0) {
        List<Objective> list = _tableModel.getList();
        for (Objective obj: _objCache) {
          if (obj != null) {
            list.add(obj);
          }
        }
        _tableModel.fireTableRowsInserted(list.size() - 1, list.size() - 1);
      }
      return;
    }

    /**
     * Returns at once if any objective, including newObj, lacks either date. Otherwise, when any
     * row's dates differ from newObj's, it asks whether to copy newObj's dates to every row. For
     * example, three rows that share an initiated date, where one row's target differs from
     * newObj, bring up the prompt.
     */
    private void checkDates(Objective newObj, List<Objective> list) {
      boolean differences = false;
      for (Objective obj: list) {
        if (obj.getInitiated() == null || obj.getTarget() == null) {
          return;  // Not populated yet; leave;
        }
        if (!obj.getInitiated().equals(newObj.getInitiated()) ||
            !obj.getTarget().equals(newObj.getTarget())) {
          differences = true;
        }
      }
      if (differences) { 
        String msg =
          "The initiated and target dates are not the same for all of the objectives.  " +
          "Would you like\nto apply the dates for the objectve you just viewed/created " +
          "to the rest of the objectives?"; 
        int option = JOptionPane.
          showConfirmDialog(null, msg, "Apply Uniform Dates?", JOptionPane.YES_NO_OPTION);
        if (option == JOptionPane.YES_OPTION) {
          for (Objective obj: list) {
            obj.setInitiated(newObj.getInitiated());
            obj.setTarget(newObj.getTarget());
          }
          // Every row may have changed, so the whole table is refreshed.
          _tableModel.fireTableDataChanged();
        }
      }
    }

    @Override
    protected Objective showDialog(JDialog parent, Objective obj, boolean rw) {
      return ObjectiveDialog.showDialog(parent, _session, _mio, obj, _patient, _date, _bh, _isRetro, rw);
    }

    /*
     * Not used here; new objectives go through showDialog(JDialog, Objective).
     */
    @Override
    protected Objective showDialog(JDialog parent) {
      return null;
    }
    
    /**
     * makeNew uses this overload, so new objectives always open writable.
     */
    protected Objective showDialog(JDialog parent, Objective obj) {
      return ObjectiveDialog.showDialog(parent, _session, _mio, obj, _patient, _date, _bh, _isRetro, true);
    }
    
  } // End of class ObjectiveEditor
  
}
