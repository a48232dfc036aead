/*
 * Medicaid testing editor with text areas for history, reason, affected goals and description, an
 * hours spinner and a therapist picker, loaded with the record for its payor. Loading goes through
 * findMedicaidTesting, which may use a payor remembered on the chart panel or ask through
 * TabPayorSelectionDialog to import another payor's record. An edit goes through checkValues,
 * which reads the screen into _updatedTesting and validates it, then through hasChanges and apply,
 * which appends the staged record to the list. revert shows _originalTesting again, and
 * clobberCheck lets the user discard an edit that is not valid.
 */
package dvns.milan.editors;

import dvns.gui.LinkBox;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.milan.data.Testing;
import dvns.milan.data.Therapist;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

public class TestingEditor_Medicaid extends TestingEditor implements Editor {
	
	/**
	 * findMedicaidTesting may switch this to an import payor, while _chosenPayor keeps the
	 * original for saving and validation.
	 */
	private Payor _payor;
	private Payor _chosenPayor;
	
	public TestingEditor_Medicaid (Payor payor, Session session, Testing t, boolean rw, ChartPanel chartPanel) {
		super (session, t, rw, chartPanel);
		_payor = payor;
		this._chosenPayor = payor;
		init(session, rw);
	}
	
	public TestingEditor_Medicaid (Payor payor, ChartPanel chartPanel, Session session, List<Testing> lt, boolean rw) {
		super (chartPanel, session, lt, rw);
		_payor = payor;
		this._chosenPayor = payor;
		init(session, rw);
	}
	
	/*
	 *  UI elements are: history, description, reason, affected areas
	 *  as text areas, plus testing hours and therapist
	 */
	private void init (Session s, boolean rw) {
		
		// read-write, overall   
		_rw = rw;
		
		// initialize output field
		
		_fields = new ArrayList<JTextComponent>();
				
		// list of therapists to choose from

		List<Therapist> tList = new ArrayList<Therapist>(s.getTherapists());
		tList.add(Therapist.getBogus());
		Collections.sort(tList);
		
		//------------------------------------------------------------------------------------------
		// ALLOCATE
		//------------------------------------------------------------------------------------------   
		
		_history 	= UIUtils.createTextArea(5, 40);
		_desc		= UIUtils.createTextArea(5, 40);
		_reason		= UIUtils.createTextArea(5, 40);
		_affected 	= UIUtils.createTextArea(5, 40);
		
		// These four areas are what getFields hands out for validation.
		_fields.add(_history); _fields.add(_desc); _fields.add(_reason); _fields.add(_affected);

		// The spinner takes whole hours from 0 to 99 in steps of 1, starting at 0.
		_hours      = new JSpinner (new SpinnerNumberModel (0, 0, 99, 1));
		_therapist	= new LinkBox<Therapist>(new BoxListModel<Therapist>(tList));
	
		Insets ins = new Insets (1, 5, 1, 5);

		//------------------------------------------------------------------------------------------
		// CONSTRUCT DETAIL SCREEN
		//------------------------------------------------------------------------------------------   

		setLayout (new GridBagLayout ());

		JPanel pnl = new JPanel();
		pnl.setLayout (new GridBagLayout());
		
		JScrollPane sp = new JScrollPane(pnl);
		int row = 0;

		ChartPanel.addRow(row++, pnl, "Treatment History",_history,		KeyEvent.VK_T);
		ChartPanel.addRow(row++, pnl, "Reason",			 _reason,		KeyEvent.VK_R);
		ChartPanel.addRow(row++, pnl, "Goals Affected",	 _affected,		KeyEvent.VK_G);
		ChartPanel.addRow(row++, pnl, "Description",	 _desc,			KeyEvent.VK_D);
		
		JPanel pnl2 = new JPanel();
		pnl2.setLayout (new GridBagLayout ());
		
		pnl2.add (new JLabel("Estimated Testing Hours"), new GBC		(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE)); 
		pnl2.add (_hours, 								 new GBC 		(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		pnl2.add (new JLabel("Performed By"), 			 new GBC 		(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL));   	
		pnl2.add ( _therapist, 							 new GBC 		(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE)); 

		// After the four addRow calls row is 4, so the hours and therapist strip is placed at grid
		// y 8.
		pnl.add (pnl2, new GBC(0, row*2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, ins));
		
		add (sp,			new GBC(0, 0, 1, 1, 1.0, 1.5, GridBagConstraints.WEST, GridBagConstraints.BOTH, ins));

		// user permissions apply to who can edit/save records

		boolean enable = rw && s.hasPerm(Session.Perm.CHARTEDIT);
		
		// Editing requires both the rw flag and CHARTEDIT permission, yet isEditable reports only
		// _rw.
		if (!enable) {

			_history.setEditable(false);
			_desc.setEditable(false);
			_reason.setEditable(false);
			_affected .setEditable(false);
			_hours.setEnabled(false);
			_therapist.setEnabled(false);

		}
		
		//-- set visible controls --------------------------------------------------------------
		
		setData(findMedicaidTesting());
	}
	
	@Override
	public List<JTextComponent> getFields () {
		// init always adds four areas, so after construction this returns the list rather than
		// null.
		return _fields.size() == 0 ? null : _fields;
	}

	@Override
	public boolean hasChanges() throws Exception {
		// Nothing staged means no change, and since only checkValues sets _updatedTesting it has
		// to run first. With no original, any staged record counts as a change; otherwise equals
		// decides.
		if (null == _updatedTesting) return false;
		return (null != _originalTesting && _originalTesting.equals(_updatedTesting)) ? false : true;
	}
	
	//------------------------------------------------------------------------------------------
	/// REVERT
	//------------------------------------------------------------------------------------------
	@Override
	public void revert() {
		// This shows the loaded record again, or blanks the screen if there was none, and drops
		// the staged edit.
		setData(_originalTesting);
		_updatedTesting = null;
	}
	
	//------------------------------------------------------------------------------------------
	/// private methods
	//------------------------------------------------------------------------------------------
	// finds the testing for the current payor; if none, offers to import from another payor
	
	private Testing findMedicaidTesting () {
		// This runs at the end of init once all controls exist, so it may open the payor dialog
		// while the editor is still being constructed; it also sets _originalTesting to the record
		// it finds.
		Testing ret = null;
		if (null != _list) {
			Set<Payor> setPayors = new HashSet<Payor>();
			// Scanning from the end means the newest record for the payor wins, since apply
			// appends edits. The loop collects payors until a match breaks it, so the set is
			// complete only when nothing matched.
			for (int count = _list.size() - 1; count >= 0; count--)
				if (_list.get(count) != null) {
					setPayors.add(_list.get(count).getPayor());
					if (_list.get(count).getPayor().equals(_payor)) {
						ret = _list.get(count);
						_originalTesting = ret;
						break;
					}
				}
			
			// An import is offered only to a read-write editor when records for other payors
			// exist.
			if (null == ret && _rw && _list.size() > 0 && 
				setPayors.size() > 0) { 
				
				Payor importPayor;
				// A payor remembered on the chart panel from an earlier tab is used without asking
				// the user.
				if (null != (importPayor = _chartPanel.getImportPayor()))
					_payor = importPayor;
				else
					_payor = TabPayorSelectionDialog.show(this, setPayors, _session, "TESTING", _chosenPayor, _chartPanel);
				
				// For example, with records for payors A and B and chosen payor C, the first scan
				// finds nothing and collects {A, B}. If B is picked, _payor becomes B and the
				// recursive scan returns B's record. If the choice is C, or a remembered payor
				// that has no record here, null is returned and the screen is blank.
				if (!_payor.equals(_chosenPayor) && setPayors.contains(_payor))
					ret = findMedicaidTesting();
			}
		}
		return ret;
	}
	
	//------------------------------------------------------------------------------------------
	/// APPLY & CHECK VALUES
	//------------------------------------------------------------------------------------------
	public void apply() throws Exception {
		// The staged record is appended rather than replacing the old one, so the list grows by
		// one per applied edit and the end-first scan finds it. The staging slot is cleared either
		// way.
		if (hasChanges()) {
			_list.add(_updatedTesting);
			_originalTesting = _updatedTesting;
		}
		_updatedTesting = null;
	}
	
	@Override
	public Object checkValues(boolean strict) {
		// Under strict checking an empty screen is accepted without being read, which leaves any
		// staged record untouched.
		if (isEmpty() && strict) return null;
		try {
			// If readScreen throws, its message is returned as the error; otherwise the new
			// record's validate decides, and null means valid.
			_updatedTesting = readScreen();
		} catch (Exception e) {
			return e.getMessage();
		}
		return _updatedTesting.validate(strict, _chosenPayor.getId());
	}

	@Override
	public boolean clobberCheck(boolean force) {
		if (force)
			return true;
		// A null result from the non-strict check lets the screen be left; otherwise the user is
		// asked whether to discard the edit, and Yes allows it.
		Object ret = checkValues(false);
		if (null == ret)
			return true;
		return JOptionPane.showConfirmDialog(this, "Error: " + ret.toString() + "\nDiscard changes?", "Unable to Save",  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}
	
	//------------------------------------------------------------------------------------------
	/// GET COMPONENT
	//------------------------------------------------------------------------------------------
	public JComponent getComponent()    { return this;                              }
	public boolean    isEditable()      { return _rw;                               }
	
	//------------------------------------------------------------------------------------------
	/// HELPER METHODS
	//------------------------------------------------------------------------------------------
	
	//-- determine whether screen content is empty --------------
	
	private boolean isEmpty() {
		
		// Non-zero hours clear this flag without returning, while any text or a selected therapist
		// returns false at once. The method therefore returns true only with zero hours, four
		// empty areas and no therapist.
		boolean oTherefore = true;
		
		if (((Number)_hours.getValue()).intValue() != 0)   		oTherefore = false;

		if (_history.getText().length() > 0)    				return false;

		if (_desc.getText().length() > 0)    					return false;

		if (_reason.getText().length() > 0)    					return false;

		if (_affected.getText().length() > 0)    				return false;

		if (_therapist.getSelectedItem() != null) 				return false;
				
		return oTherefore;
	}
	
	//-- fill screen with data ---------------------------------------------------------
	
	private void setData (Testing t) {
		// A null record clears every control; this happens when no record was found, or on revert
		// with no original.
		if (null != t) {
			_hours.setValue(t.getHours());
			_therapist.setSelectedItem(t.getTherapist());
			_history.setText(t.getHistory());
			_desc.setText(t.getDescription());
			_reason.setText(t.getReason());
			_affected.setText(t.getAffected());
		} else {
			_hours.setValue(0);
			_therapist.setSelectedItem(null);
			_history.setText("");
			_desc.setText("");
			_reason.setText("");
			_affected.setText("");
		}
	}
	
	private Testing readScreen () throws Exception {
		// Each record is built for _chosenPayor with id 0 and today's date, so a record loaded
		// from an import payor is saved under the chosen payor.
		return new Testing (
						0, 
						_chosenPayor,
						((Number)_hours.getValue()).intValue(),
						new LocalDate(),
						(Therapist)_therapist.getSelectedItem(),
						_history.getText(),
						_reason.getText(),
						_affected.getText(),
						_desc.getText(),
						true);
	}
}
