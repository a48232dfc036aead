/*
 * A Swing panel edits one Medicare testing record: treatment history, reason, goals affected,
 * description, estimated hours and therapist. Both constructors let the base class set up shared
 * state, store the payor, and call init, which builds the form and loads the newest list entry for
 * that payor. If the list has no entry for that payor, the user can pick another payor's entry to
 * start from. checkValues reads the screen into _updatedTesting, hasChanges compares it with
 * _originalTesting, and apply appends it to _list. readScreen always stamps new records with
 * _chosenPayor.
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

import java.awt.GridBagLayout;
import java.awt.Insets;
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

public class TestingEditor_Medicare extends TestingEditor implements Editor
{
	private Payor _payor;
	/**
	 * _payor is the payor whose entry is looked up and may be changed by the selection dialog;
	 * _chosenPayor keeps the constructor's payor and is used for every record read from the screen
	 * and for validation.
	 */
	private Payor _chosenPayor;

	public TestingEditor_Medicare (Payor payor, Session session, Testing data, boolean rw, ChartPanel cp)
	{
		super(session, data, rw, cp);
		_payor = payor;
		_chosenPayor = payor;
		init(session, rw);
	}

	public TestingEditor_Medicare (Payor payor, ChartPanel cp,
			Session session, List<Testing> list,
			boolean rw)
	{
		super(cp, session, list, rw);
		_payor = payor;
		_chosenPayor = payor;
		init(session, rw);
	}

	private void init (Session session, boolean rw)
	{
		_rw = rw;
		_fields = new ArrayList<JTextComponent> ();
		// The session's therapist list is copied before the bogus therapist is added, so the
		// session's own list is not changed; sorting needs Therapist to be Comparable.
		List<Therapist> therapists = new ArrayList<Therapist> (session.getTherapists());
		therapists.add(Therapist.getBogus());
		Collections.sort(therapists);
		_history = UIUtils.createTextArea(5,40);
		_desc = UIUtils.createTextArea(5,40);
		_reason = UIUtils.createTextArea(5,40);
		_affected = UIUtils.createTextArea(5,40);
		_fields.add(_history);
		_fields.add(_desc);
		_fields.add(_reason);
		_fields.add(_affected);
		// Hours start at 0 and range from 0 to 99 in steps of 1; isEmpty treats 0 as "not
		// entered".
		_hours = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
		_therapist = new LinkBox<Therapist> (new BoxListModel(therapists));
		Insets in = new Insets(1,5,1,5);

		setLayout(new GridBagLayout());

		int i = 0;
		JPanel p2 = new JPanel();
		p2.setLayout(new GridBagLayout());

		JScrollPane pane = new JScrollPane(p2);
		ChartPanel.addRow(i++, p2, "Treatment History", _history, 84);
		ChartPanel.addRow(i++, p2, "Reason", _reason, 82);
		ChartPanel.addRow(i++, p2, "Goals Affected", _affected, 71);
		ChartPanel.addRow(i++, p2, "Description", _desc, 68);

		JPanel p3 = new JPanel();
		p3.setLayout(new GridBagLayout());
		p3.add(new JLabel("Estimated Testing Hours"),
				new GBC(0,0,1,1,0,0,GBC.WEST,GBC.NONE));
		p3.add(_hours,
				new GBC(1,0,1,1,1,0,GBC.WEST,GBC.NONE));
		p3.add(new JLabel("Performed By"),
				new GBC(2,0,1,1,1,0,GBC.EAST,GBC.HORIZONTAL));
		p3.add(_therapist,
				new GBC(3,0,1,1,1,0,GBC.EAST,GBC.NONE));

		// i is 4 after the four text rows, so the hours and therapist row is placed at grid row 8
		// of the scrolling panel.
		p2.add(p3, new GBC(0,i*2,1,1,0,0,GBC.WEST,GBC.HORIZONTAL,in));
		add(pane, new GBC(0,0,1,1,1.0,1.5,GBC.WEST,GBC.BOTH,in));

		// Fields are locked when the editor is read-only or the session lacks chart-edit
		// permission; the fields are still filled in below.
		if (!rw||!session.hasPerm(Session.Perm.CHARTEDIT))
		{
			_history.setEditable(false);
			_desc.setEditable(false);
			_reason.setEditable(false);
			_affected.setEditable(false);
			_hours.setEnabled(false);
			_therapist.setEnabled(false);
		}

		// Runs after the widgets exist, because setData writes into them; a null result clears the
		// form.
		setData(findMedicareTesting());
	}

	@Override
	public List<JTextComponent> getFields ()
	{
		// Returns null rather than an empty list; TxPlanDialog's spell check skips editors whose
		// fields are null.
		return((_fields.size() == 0 ? null : _fields));
	}

	@Override
	public boolean hasChanges () throws Exception
	{
		// Nothing has been read from the screen since the last apply or revert, so there is
		// nothing to save.
		if (_updatedTesting == null) return(false);
		if ((_originalTesting != null)&&_originalTesting.equals(_updatedTesting))
			return(false);
		return(true);
	}

	@Override
	public void revert ()
	{
		setData(_originalTesting);
		_updatedTesting = null;
	}

	/**
	 * Finds the entry shown in the form, sets _originalTesting when it finds one, and may let the
	 * user choose the payor to load from.
	 */
	private Testing findMedicareTesting ()
	{
		Testing testing = null;
		if (_list != null) {
			Set<Payor> setPayors = new HashSet<Payor>();
			// Scans from the end so the most recently appended entry for the payor wins, which is
			// where apply puts saved records; null entries are skipped.
			for (int i = _list.size()-1; i >= 0; i--) {
				if (_list.get(i) != null) {
					setPayors.add(_list.get(i).getPayor());
					if (_list.get(i).getPayor().equals(_payor)) {
						testing = _list.get(i);
						_originalTesting = testing;
						break;
					}
				}
			}

			// If no entry matched, the loop saw every entry, so setPayors holds every payor in the
			// list; the user is only asked when editing is allowed and such payors exist.
			if (testing == null && _rw && _list.size() > 0 && setPayors.size() > 0) {
				Payor payor = _chartPanel.getImportPayor();
				if (payor == null) {
					payor = dvns.milan.editors.TabPayorSelectionDialog.show(this, setPayors, _session, "TESTING", _chosenPayor, _chartPanel);
				}
				_payor = payor;

				// The recursion ends after one level: the new payor is in setPayors, so the second
				// scan finds a matching entry. If the user picks _chosenPayor, no entry is loaded.
				if (!payor.equals(_chosenPayor) && setPayors.contains(payor)) {
					return findMedicareTesting();
				}
			}
		}

		return testing;
	}

	@Override
	public void apply () throws Exception
	{
		if (hasChanges()) {
			// Saved records are appended instead of replacing the old entry, and the new record
			// becomes the baseline for later hasChanges calls.
			_list.add(_updatedTesting);
			_originalTesting = _updatedTesting;
		}
		_updatedTesting = null;
	}

	@Override
	public Object checkValues (boolean override)
	{
		// If empty screen, is ok only if override (clobber or import) is in effect
		if (isEmpty() && override) return(null);
		try {
			// Any exception from building the record becomes the returned error message, and
			// _updatedTesting keeps its previous value.
			_updatedTesting = readScreen();
		}
		catch (Exception ex) {
			return(ex.getMessage());
		}
		// Validation uses the constructor's payor id, not the payor the data may have been loaded
		// from.
		return(_updatedTesting.validate(override, _chosenPayor.getId()));
	}

	@Override
	public boolean clobberCheck (boolean override)
	{
		if (override) return(true);
		Object errObj = checkValues(false);
		if (errObj == null) return(true);
		else if (JOptionPane.showConfirmDialog(
				this, "Error: "+errObj.toString()+"\nDiscard changes?",
				"Unable to Save", JOptionPane.YES_NO_OPTION) == 0)
			return(true);
		else return(false);
	}

	@Override
	public JComponent getComponent ()
	{
		return(this);
	}

	@Override
	public boolean isEditable()
	{
		return(_rw?true:false);
	}

	private boolean isEmpty ()
	{
		boolean answer = true;
		// The hours check only clears the flag, while the other checks return at once; the result
		// is true only when hours are 0, every text area is empty and no therapist is selected.
		// Choosing the bogus therapist counts as non-empty.
		if (((Number)_hours.getValue()).intValue() != 0) answer = false;
		if (_history.getText().length() > 0) return(false);
		if (_desc.getText().length() > 0) return(false);
		if (_reason.getText().length() > 0) return(false);
		if (_affected.getText().length() > 0) return(false);
		if (_therapist.getSelectedItem() != null) return(false);
		return(answer);
	}

	private void setData (Testing data)
	{
		if (data != null)
		{
			_hours.setValue(data.getHours());
			_therapist.setSelectedItem(data.getTherapist());
			_history.setText(data.getHistory());
			_desc.setText(data.getDescription());
			_reason.setText(data.getReason());
			_affected.setText(data.getAffected());
		} else {
			_hours.setValue(0);
			_therapist.setSelectedItem(null);
			_history.setText("");
			_desc.setText("");
			_reason.setText("");
			_affected.setText("");
		}
	}

	private Testing readScreen () throws Exception
	{
		// Each record read from the screen gets id 0, _chosenPayor and today's date from the
		// default time zone.
		Testing ret = new Testing(0, _chosenPayor, ((Number)_hours.getValue()).intValue(),
				new LocalDate(), (Therapist)_therapist.getSelectedItem(),
				_history.getText(), _reason.getText(), _affected.getText(),
				_desc.getText(), true);
		return(ret);
	}
}
