package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.UIUtils;
import dvns.milan.data.Basic1;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * Basic1Editor_Medicare is a Basic1Editor of the Basic1 associated with a given payor
 */
public class Basic1Editor_Medicare extends Basic1Editor implements Editor
{
   private JTextField _physName;
   /**
    * _payor is the payor currently being searched for and may be replaced during lookup;
    * _chosenPayor stays fixed and is the payor every new Basic1 is saved and validated under.
    */
   private Payor      _payor, _chosenPayor; // The chosen payor (_payor may change
                                            // while looking up the Basic1)

   public Basic1Editor_Medicare(Payor payMedicare, ChartPanel parent, Session session, Chart chart, boolean bh,
         boolean rw)
   {
      super(parent, session, chart, bh, rw);

      _payor = payMedicare;
      _chosenPayor = payMedicare;

      init(session, bh, rw);
   }

   public Basic1Editor_Medicare(Payor p, Session s, Chart chart, Basic1 b1, boolean bh, boolean rw, ChartPanel parent)
   {
      super(s, chart, b1, bh, rw, parent);
      _payor = p;
      _chosenPayor = p;

      init(s, bh, rw);
   }

   private void init(Session session, boolean bh, boolean rw)
   {
      // Must be set before findMedicareBasic1 runs, because a read-only editor never prompts for
      // another payor.
      _rw = rw;
      _bh = bh;
      
      _fields = new ArrayList();
      
      List<Therapist> therapists = new ArrayList<Therapist>(session.getPatientTherapists(_patient.getId(), new LocalDate()));
      Therapist therapist = null;
      
      // May show a payor selection dialog, so the panel is still incomplete at this point; the
      // dialog is given this panel as its parent.
      Basic1  basic = findMedicareBasic1();
      if(basic != null) {
        
         therapist = basic.getTherapist();
      }
          
      // The saved therapist is added even if no longer assigned to the patient, so setData can
      // still select it.
      if (therapist != null && !therapists.contains(therapist)) 
            therapists.add(therapist);      
      
      if (therapists.size() > 0)         
         Collections.sort(therapists, new OrderByToStringIgnoreCase());

      _therapist = new JComboBox(therapists.toArray());
      _guardian = new JComboBox(Basic1.Guardian.values());

      _guardianName = UIUtils.createTextField(10);
      _guardianRel = UIUtils.createTextField(10);
      _physName = UIUtils.createTextField(10);
      _emergName = UIUtils.createTextField(10);
      _emergNumber = UIUtils.createTextField(10);
      
      setLayout(new GridBagLayout());

      JPanel holder = new JPanel(new GridBagLayout());

      JPanel bottomLeft = new JPanel(new GridBagLayout());
      bottomLeft.setBorder(new TitledBorder("Basic Information"));

      bottomLeft.add(new JLabel("Emergency Contact"), new GBC(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL));
      bottomLeft.add(_emergName, new GBC(1, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      bottomLeft.add(new JLabel("Emergency Number"), new GBC(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL));
      bottomLeft
            .add(_emergNumber, new GBC(4, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      bottomLeft.add(new JLabel("Guardian Type"), new GBC(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL));
      bottomLeft.add(_guardian, new GBC(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      bottomLeft.add(new JLabel("Guardian Name"), new GBC(2, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL));
      bottomLeft.add(_guardianName, new GBC(3, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      bottomLeft.add(new JLabel("Guardian Relation"), new GBC(4, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL));
      bottomLeft
            .add(_guardianRel, new GBC(5, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
      bottomLeft.add(new JLabel("Lead Therapist"), new GBC(0, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL));
      bottomLeft.add(_therapist, new GBC(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      bottomLeft.add(new JLabel("Physician Name"), new GBC(2, 2, 1, 1, 1, 0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL));
      bottomLeft.add(_physName, new GBC(3, 2, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      holder.add(bottomLeft, new GBC(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      JScrollPane scroller = new JScrollPane(holder);

      add(scroller, new GBC(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      // All widgets are locked when the editor is read-only or the user lacks chart-edit
      // permission. _rw alone still governs whether the payor prompt appears.
      if (!isEditable() || !session.hasPerm(Session.Perm.CHARTEDIT))
      {
         _guardian.setEnabled(false);
         _guardianName.setEditable(false);
         _guardianRel.setEditable(false);
         _therapist.setEnabled(false);
         _physName.setEditable(false);
         _emergName.setEditable(false);
         _emergNumber.setEditable(false);
      }
      // Populate the widgets only after they exist. A null basic clears them and preselects the
      // patient's QA therapist.
      setData(basic);
   }

   @Override
   public void changeClient()
   {
   }

   @Override
   public void runReport(ReportStruct.ReportType report, Query query)
   {
	   
   }

   /**
    * Returns the component managed by this Editor
    */
   public JComponent getComponent()
   {
      return this;
   }
   
   public List<JTextComponent> getFields() {
         // Always returns null, since init leaves _fields empty.
         if (_fields.size() == 0) return null;
         
         return _fields;
   }

   /**
    * Returns true if the UI has changed from the value of the managed Basic1
    * 
    * @return True if the UI has changed from the value of the managed Basic1
    * @throws Exception
    */
   public boolean hasChanges() throws Exception
   {
      // _updatedBasic1 is set only by checkValues, so without a prior check this reports no
      // changes.
      if (_updatedBasic1 == null) return false;

      if (_originalBasic1 != null && _originalBasic1.equals(_updatedBasic1)) return false;

      return true;
   }

   /**
    * Reverts back to the saved state of the editor
    */
   public void revert()
   {
      setData(_originalBasic1);
      _updatedBasic1 = null;
   }

   /**
    * Returns true if this Basic1Editor can modify the Basic1 it manages
    * 
    * @return True if this Basic1Editor can modify the Basic1 it manages
    */
   public boolean isEditable()
   {
      return _rw;
   }

   /**
    * Finds the most recent Basic1 for the payor, letting the user pick another
    * payor if none matches
    * 
    * @return The matching Basic1, or null if there is none
    */
   private Basic1 findMedicareBasic1()
   {
      
      Basic1 b = null;

      if (_list != null)
      {
         Set<Payor> payors = new HashSet<Payor>();

         // Newest entries are assumed to be last, so this walks backward and stops at the first
         // Basic1 for the payor. Payors of the entries newer than that one are collected for the
         // prompt below.
         for (int i = _list.size() - 1; i >= 0; i--)
         {
           
            if (_list.get(i) == null) 
               continue;

            payors.add(_list.get(i).getPayor());

            if (_list.get(i).getPayor().equals(_payor))
            {
               b = _list.get(i);
               _originalBasic1 = b;
               break;
            }
         }
         
         // The prompt is offered only when editing and at least one other payor has a Basic1. If
         // neither the import payor nor the dialog gives a different payor, the result stays null.
         if (b == null && _rw && _list.size() > 0 && payors.size() > 0)
         {
            Payor imported = _chartPanel.getImportPayor();

            if (imported != null)
               _payor = imported;
            else
               _payor = TabPayorSelectionDialog.show(this, payors, _session, "BASIC", _chosenPayor, _chartPanel);

            // Recurses with the new payor when it has a Basic1 in the list, so the next pass finds
            // it. A null from the dialog would throw here.
            if (!_payor.equals(_chosenPayor) && payors.contains(_payor))
               return findMedicareBasic1();
         }
      }

      return b;
   }

   /**
    * Saves any user changes back to the managed Basic1
    * 
    * @throws Exception
    */
   public void apply() throws Exception
   {
      if (hasChanges())
      {
         _list.add(_updatedBasic1);
         _originalBasic1 = _updatedBasic1;
      }

      _updatedBasic1 = null;
   }

   /**
    * Returns a String describing any validation errors in the editor or null if
    * there are none
    */
   public Object checkValues(boolean nuke)
   {
      try
      {
         // An all-blank screen passes validation with nothing to save, and any previous
         // _updatedBasic1 is kept.
         if (_list == null || isEmpty()) return null; // Empty basic1 is a null
                                                      // basic1.

         _updatedBasic1 = readScreen();
      }
      catch (Exception ex)
      {
         return ex.getMessage();
      }

      // Validation runs against the fixed chosen payor, not a payor found through the prompt.
      return _updatedBasic1.validate(_chosenPayor.getId(), nuke, false, true, _patient);
   }

   /**
    * Returns true if the editing enviroment can be safely changed (ie: the
    * current editor has no changes or changes are not preserved)
    * 
    * @return True if the editing enviroment can be safely changed
    */
   public boolean clobberCheck(boolean nuke)
   {
      if (nuke) return true;

      Object error = checkValues(false);

      if (error == null) return true;

      return JOptionPane.showConfirmDialog(this,
            "Error: " + error.toString() + "\n" + "Discard changes?", "Unable to Save",
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
   }

   /**
    * Returns true if the widget shows that there is no basic1 data
    * 
    * @return True if the widget shows that there is no basic1 data
    * @throws Exception
    */
   private boolean isEmpty() throws Exception
   {
      boolean b = true;

      if (_guardianName.getText().length() > 0)
         b = false;

      if (_guardianRel.getText().length() > 0)
         b = false;

      if (_physName.getText().length() > 0)
         b = false;

      if (_therapist.getSelectedItem() != null)
         b = false;

      // The guardian combo is cleared to -1 only when there is no saved Basic1. Once a guardian is
      // set, the editor is never empty.
      if (_guardian.getSelectedItem() != null)
         b = false;
      
      if (_emergName.getText().length() > 0)
          b = false;
 
      if (_emergNumber.getText().length() > 0)
          b = false;

      return b;
   }

   private void setData(Basic1 b)
   {
      if (b != null)
      {
         _guardianName.setText(b.getGuardianName());
         _guardianRel.setText(b.getGuardianRel());
         _physName.setText(b.getPhysicianName());
         _therapist.setSelectedItem(b.getTherapist());
         _guardian.setSelectedItem(b.getGuardian());
         _emergName.setText(b.getEmergName());
         _emergNumber.setText(b.getEmergNumber());
      }
      else
      {
         _guardianName.setText("");
         _guardianRel.setText("");
         _physName.setText("");
         _guardian.setSelectedIndex(-1);
         _emergName.setText("");
         _emergNumber.setText("");
        
         // A new record defaults to the patient's QA therapist. If that therapist is not in the
         // combo list, no selection is made.
         _therapist.setSelectedItem(_patient.getTherapistQA());
      }
   }

   /**
    * Returns a Basic1 for the currently chosen values
    * 
    * @return Basic1 for the currently chosen values
    * @throws Exception
    */
   private Basic1 readScreen() throws Exception
   {
      Therapist clinician = (Therapist) _therapist.getSelectedItem();      
      Basic1.Guardian guardian = (Basic1.Guardian) _guardian.getSelectedItem();

      int maxTps=0;
      if(clinician != null) {
          // Stored on the new Basic1 as of now; left at 0 when no clinician is chosen.
          maxTps = _session.getMaxTPS(clinician);
      }
      
      // A new Basic1 with today's date is always built for the chosen payor; the original record
      // is never modified.
      return new Basic1(_chosenPayor, true, null, new LocalDate(), "", "", _guardianName.getText(),
            _guardianRel.getText(), "", _emergName.getText(), _emergNumber.getText(), clinician, null, null,
            null, null, 0, null, guardian, null, 0, 0, 0, 0, maxTps, null, "", null, "", null, null, null, null, null,
            _physName.getText(), -1, -1, null);
   }
}
