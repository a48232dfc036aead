/*
 * Tab that edits the addendum of one payor on a chart: Medicaid by default or, through the
 * protected constructors with medicaid false, the Medicare subset. Each constructor ends in init,
 * which creates the controls and lays them out. init also locks them when the tab is read-only or
 * the session lacks CHARTEDIT, then loads the addendum that findAddendum picks. For the Editor
 * calls, checkValues reads the screen into _updatedAddendum and validates it, and hasChanges
 * compares that with _originalAddendum. apply appends it to _list, and revert reloads the
 * original.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Addendum;
import dvns.milan.data.Chart;
import dvns.milan.data.Lookup;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * Medicaid addendum editor: every addendum field, shown for the newest addendum of the tab's
 * payor; with none, the user may pick another payor's addendum to start from. The Medicare editor
 * is this one without the rights date and the community and caregiver texts.
 */
public class AddendumEditor_Medicaid extends AddendumEditor implements Editor {

	/**
	 * Payor whose addendum is shown. findAddendum replaces it with the payor picked to start from.
	 */
	private Payor _payor;
	/**
	 * The tab's own payor, fixed after construction. readScreen stores new addendums under it, and
	 * checkValues validates against its id.
	 */
	private Payor _chosenPayor;
	/** False for the Medicare editor, which lacks the rights date and four of the texts. */
	private boolean _medicaid;

	public AddendumEditor_Medicaid(Payor payor, Session session, Addendum addendum, boolean rw, ChartPanel chartPanel) {
		// The public constructors always build the Medicaid editor.
		this(payor, session, addendum, rw, chartPanel, true);
	}

	public AddendumEditor_Medicaid(Payor payor, ChartPanel chartPanel, Session session, Chart chart, boolean rw) {
		this(payor, chartPanel, session, chart, rw, true);
	}

	/** With medicaid false, the Medicare fields only. */
	protected AddendumEditor_Medicaid(Payor payor, Session session, Addendum addendum, boolean rw, ChartPanel chartPanel,
			boolean medicaid) {
		super(session, addendum, rw, chartPanel);
		_payor = payor;
		_chosenPayor = payor;
		init(rw, medicaid);
	}

	protected AddendumEditor_Medicaid(Payor payor, ChartPanel chartPanel, Session session, Chart chart, boolean rw,
			boolean medicaid) {
		super(chartPanel, session, chart, rw);
		_chart = chart;
		_payor = payor;
		_chosenPayor = payor;
		init(rw, medicaid);
	}

	private void init(boolean rw, boolean medicaid) {
		// _rw and _fields are set first because area() adds to _fields and findAddendum, called at
		// the end, reads _rw.
		_rw = rw;
		_medicaid = medicaid;
		_fields = new ArrayList<JTextComponent>();
		_disDate = new DateTimeEditor(false, "Discharge Date");
		// Without medicaid, _rights and the four Medicaid areas stay null. setData, isEmpty and
		// readScreen check _medicaid or go through text() around them.
		if (medicaid) _rights = new DateTimeEditor(false, "Rights Updated");
		_postDischarge = new JComboBox(Lookup.YesNo.values());
		_strengths = area();
		_abilities = area();
		_liabilities = area();
		_needs = area();
		if (medicaid) {
			_integration = area();
			_schoolCollab = area();
			_commRefs = area();
			_resources = area();
		}
		_gains = area();
		_discharge = area();
		_aftercare = area();
		_clientPrefs = area();

		setLayout(new GridBagLayout());
		JPanel p = new JPanel(new GridBagLayout());
		JPanel dates = new JPanel(new GridBagLayout());
		dates.add(new JLabel("Discharge Date"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		dates.add(_disDate, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		// Column counter. For Medicaid the rights pair takes columns 2 and 3 and the
		// post-discharge pair takes 4 and 5; for Medicare the post-discharge pair moves to 2 and
		// 3.
		int c = 2;
		if (medicaid) {
			dates.add(new JLabel("Rights Updated"), new GBC(c++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
			dates.add(_rights, new GBC(c++, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		}
		dates.add(new JLabel("Post-Discharge Contact"), new GBC(c, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
		dates.add(_postDischarge, new GBC(c + 1, 0, 1, 1, 1, 0, GBC.WEST, GBC.NONE));

		int i = 0;
		ChartPanel.addRow(i++, p, "Strengths", _strengths);
		ChartPanel.addRow(i++, p, "Abilities", _abilities);
		ChartPanel.addRow(i++, p, "Liabilities", _liabilities);
		ChartPanel.addRow(i++, p, "Needs", _needs);
		if (medicaid) {
			ChartPanel.addRow(i++, p, "Community Integration", _integration);
			ChartPanel.addRow(i++, p, "School Collaboration", _schoolCollab);
			ChartPanel.addRow(i++, p, "Community Service Refs", _commRefs);
			ChartPanel.addRow(i++, p, "Caregiver Resources", _resources);
		}
		ChartPanel.addRow(i++, p, "Gains Achieved", _gains);
		ChartPanel.addRow(i++, p, "Discharge Criteria", _discharge);
		ChartPanel.addRow(i++, p, "Discharge Aftercare", _aftercare);
		ChartPanel.addRow(i++, p, "Client Preferences", _clientPrefs);
		// Dates go below the areas at row i * 2: row 24 after the twelve Medicaid areas, row 16
		// after the eight Medicare ones.
		p.add(dates, new GBC(0, i * 2, 4, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
		add(new JScrollPane(p), new GBC(0, 0, 1, 1, 1.0, 1.0, GBC.WEST, GBC.BOTH, new Insets(1, 5, 1, 5)));

		// _fields holds every text area, so one loop locks them all. The date and combo controls
		// are disabled separately.
		if (!rw || !_session.hasPerm(Session.Perm.CHARTEDIT)) {
			for (JTextComponent f : _fields) f.setEditable(false);
			_disDate.setEnabled(false);
			if (medicaid) _rights.setEnabled(false);
			_postDischarge.setEnabled(false);
		}
		// Loaded last, after every control exists and _rw is set.
		setData(findAddendum());
	}

	private JTextArea area() {
		JTextArea a = UIUtils.createTextArea(3, 40);
		_fields.add(a);
		return a;
	}

	/**
	 * The newest addendum of _payor; with none, an editable tab asks (or takes the import payor)
	 * which other payor's addendum to start from.
	 */
	private Addendum findAddendum() {
		if (_list == null) return null;
		Set<Payor> payors = new HashSet<Payor>();
		// Walks from the end so the last entry for _payor wins. With no match, payors ends up
		// holding every payor in the list.
		for (int i = _list.size() - 1; i >= 0; i--) {
			Addendum a = _list.get(i);
			if (a == null) continue;
			payors.add(a.getPayor());
			if (a.getPayor().equals(_payor)) {
				_originalAddendum = a;
				return a;
			}
		}
		// Only an editable tab, with other payors' addendums present, offers a starting point. The
		// chart panel's import payor, when set, is used without asking.
		if (_rw && payors.size() > 0) {
			Payor payor = _chartPanel.getImportPayor();
			if (payor == null)
				payor = TabPayorSelectionDialog.show(this, payors, _session, "ADDENDUM", _chosenPayor, _chartPanel);
			_payor = payor;
			// Recurses only for a different payor that has an addendum, so the second call finds
			// one. For example, with tab payor A and only B in the list, picking B shows B's
			// addendum as _originalAddendum, while saves still go under A.
			if (payor != null && !payor.equals(_chosenPayor) && payors.contains(payor)) return findAddendum();
		}
		return null;
	}

	private void setData(Addendum a) {
		// A null addendum clears every control.
		_disDate.setLocalDate(a == null ? null : a.getDischargeDate());
		if (_medicaid) _rights.setLocalDate(a == null ? null : a.getRightsUpdated());
		_postDischarge.setSelectedItem(a == null ? null : a.getPostDischarge());
		_strengths.setText(a == null ? "" : a.getStrengths());
		_abilities.setText(a == null ? "" : a.getAbilities());
		_liabilities.setText(a == null ? "" : a.getLiabilities());
		_needs.setText(a == null ? "" : a.getNeeds());
		if (_medicaid) {
			_integration.setText(a == null ? "" : a.getIntegration());
			_schoolCollab.setText(a == null ? "" : a.getSchoolCollab());
			_commRefs.setText(a == null ? "" : a.getCommRefs());
			_resources.setText(a == null ? "" : a.getResources());
		}
		_gains.setText(a == null ? "" : a.getGains());
		_discharge.setText(a == null ? "" : a.getDischarge());
		_aftercare.setText(a == null ? "" : a.getAftercare());
		_clientPrefs.setText(a == null ? "" : a.getClientPrefs());
	}

	/** Without the Medicaid fields, a null rights date and empty community and caregiver texts. */
	private Addendum readScreen() {
		// Uses id 0 and the current date as the third date, and the payor is always _chosenPayor.
		return new Addendum(0, _disDate.getDate(), _medicaid ? _rights.getDate() : null, new LocalDate(), _strengths.getText(),
				_abilities.getText(), _liabilities.getText(), _needs.getText(), text(_integration),
				text(_schoolCollab), text(_commRefs), text(_resources), _gains.getText(),
				_discharge.getText(), _aftercare.getText(), _clientPrefs.getText(),
				(Lookup.YesNo) _postDischarge.getSelectedItem(), _chosenPayor, true);
	}

	private static String text(JTextArea a) {
		return a == null ? "" : a.getText();
	}

	private boolean isEmpty() {
		for (JTextComponent f : _fields)
			if (f.getText().length() > 0) return false;
		// Empty means no text, no post-discharge choice and no dates. The rights date counts only
		// for Medicaid.
		return _postDischarge.getSelectedItem() == null && _disDate.getDate() == null
				&& (!_medicaid || _rights.getDate() == null);
	}

	public JComponent getComponent() {
		return this;
	}

	public List<JTextComponent> getFields() {
		return _fields.size() == 0 ? null : _fields;
	}

	public boolean isEditable() {
		return _rw;
	}

	public boolean hasChanges() throws Exception {
		// False until checkValues has read the screen. With no original, any reading counts as a
		// change.
		if (_updatedAddendum == null) return false;
		return _originalAddendum == null || !_originalAddendum.equals(_updatedAddendum);
	}

	public void apply() throws Exception {
		if (hasChanges()) {
			// Appended, not replaced, so it becomes the last entry for its payor, which is the one
			// findAddendum picks.
			_list.add(_updatedAddendum);
			_originalAddendum = _updatedAddendum;
		}
		// Cleared in both cases so a second apply adds nothing.
		_updatedAddendum = null;
	}

	public void revert() {
		setData(_originalAddendum);
		_updatedAddendum = null;
	}

	public Object checkValues(boolean override) {
		// An empty screen is skipped when override is set or there was no addendum, so an
		// untouched new tab saves nothing. Clearing an existing addendum without override still
		// goes on to validation.
		if (isEmpty() && (override || _originalAddendum == null)) return null;
		try {
			_updatedAddendum = readScreen();
		} catch (Exception ex) {
			return ex.getMessage();
		}
		// validate's result is the error, null when valid, which is what clobberCheck expects.
		return _updatedAddendum.validate(false, _chosenPayor.getId());
	}

	public boolean clobberCheck(boolean override) {
		if (override) return true;
		Object err = checkValues(false);
		if (err == null) return true;
		// Yes (0) discards; No keeps the tab. checkValues has already set _updatedAddendum by this
		// point.
		return JOptionPane.showConfirmDialog(this, "Error: " + err + "\nDiscard changes?",
				"Unable to Save", JOptionPane.YES_NO_OPTION) == 0;
	}
}
