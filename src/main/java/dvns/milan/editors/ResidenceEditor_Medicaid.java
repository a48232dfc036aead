/*
 * Swing panel that edits one patient's residence record for a single payor, alongside the rest of
 * the chart. init builds the form, then loads either the residence passed for viewing or the one
 * findMedicaidResidence picks from _resList, and setData copies it into the widgets.
 * setEditableEnabled then decides which widgets are live, and the checkbox and placement listeners
 * call it again on each toggle. Saving runs in order: checkValues reads the screen into
 * _updatedRes (plus _updatedPriAddr when the address is new), hasChanges compares that with
 * _originalRes, and apply commits both to the session and _resList. apply relies on checkValues
 * having run first, and revert drops both pending values.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.gui.UIUtils;
import dvns.gui.components.BoxListModel;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Address;
import dvns.milan.data.Chart;
import dvns.milan.data.County;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.milan.data.State;
import dvns.milan.data.lookups.CurrentResidence;
import dvns.milan.data.lookups.IncarcerationStatus;
import dvns.milan.data.lookups.LegalStatus;
import dvns.milan.data.lookups.LivingSituation;
import dvns.milan.data.lookups.Placement;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * ResidenceEditor for Medicaid payor
 * @see Editor
 * @see ChartPanel
 */
public class ResidenceEditor_Medicaid extends ResidenceEditor implements Editor {
	/**
	 * _payor is the payor whose residence is searched for and may be swapped for an import payor
	 * in findMedicaidResidence. _chosenPayor keeps the constructor's payor and is the one stamped
	 * on every address and residence this editor builds.
	 */
	private Payor _payor, _chosenPayor;
	/**
	 * constructor providing chart info
	 * @param payor Medicaid payor;
	 * @param panel main chart panel
	 * @param session current session
	 * @param chart client chart
	 * @param bh true if behavioral health caregiver
	 * @param rw true if editable
	 */
	public ResidenceEditor_Medicaid(
	Payor payor, ChartPanel panel, Session session, Chart chart, boolean bh, boolean rw) {
		super(panel, session, chart, bh, rw);
		_payor = payor;
		_chosenPayor = payor;
		// init must run after both payor fields are set, because findMedicaidResidence reads
		// _payor and setData, checkValues and readScreen read _chosenPayor.
		init(session, bh, rw);
	}
	/**
	 * constructor for single residence view
	 * @param payor Medicaid payor
	 * @param session current session
	 * @param chart client chart
	 * @param bh true if behavioral health
	 * @param view Residence to display
	 * @param panel main chart panel
	 */
	public ResidenceEditor_Medicaid(
	Payor payor, Session session, Chart chart, boolean bh, Residence view, ChartPanel panel) {
		super(session, chart, bh, view, panel);
		_payor = payor;
		_chosenPayor = payor;
		// Passes false for rw, so the single-residence view is read-only whatever the session's
		// permissions are.
		init(session, bh, false);
	}//ResidenceEditor(... view)
	private void init(Session session, boolean bh, boolean rw) {
		_bh = bh;
		// A null address list from the session is replaced by an empty one, so the loops in
		// setData and the add in apply never see null.
		if (session.getPatientAddresses(_chart.getPatient().getId()) == null)
			_addrList = new ArrayList<Address>();
		else _addrList = session.getPatientAddresses(_chart.getPatient().getId());
		// Editing needs both the caller's flag and the CHARTEDIT permission; _rw is what every
		// enable and editable call below keys off.
		_rw = (rw && session.hasPerm(Session.Perm.CHARTEDIT));
		///////////////////////////////////////////////////
		//draw UI
		Insets bInsets = new Insets(0,0,0,0);
		JPanel basePan = new JPanel(new GridBagLayout());
		setLayout(new GridBagLayout());
		//legal status
		List lList = new ArrayList();
		lList.addAll(session.getLegalStatuses());
		// Lookup lists are sorted case-insensitively by their toString before they become combo
		// items. The incarceration and placement lists below are left in session order, which
		// matters because setData and isEmpty refer to them by fixed index.
		Collections.sort(lList, new OrderByToStringIgnoreCase());
		_legalStatus = new JComboBox(lList.toArray());
		//county of residence
		_countyOfResidency = new JComboBox(new BoxListModel(session.getCounties()));
		_countyOfCommitment = new JComboBox(new BoxListModel(session.getCounties()));
		// Index -1 means no selection, which isEmpty reads as a blank field.
		_countyOfResidency.setSelectedIndex(-1);
		_countyOfCommitment.setSelectedIndex(-1);
		//residence
		lList = new ArrayList();
		lList.addAll(_session.getCurrentResidences());
		Collections.sort(lList, new OrderByToStringIgnoreCase());
		_currentResidence = new JComboBox(lList.toArray());
		//living situation
		lList = new ArrayList();
		lList.addAll(_session.getLivingSituations());
		Collections.sort(lList, new OrderByToStringIgnoreCase());
		_livingSituation = new JComboBox(lList.toArray());
		//zip
		_resZip = UIUtils.createTextField(10);
		//adjust combo boxes
		_currentResidence.setSelectedIndex(-1);
		_livingSituation.setSelectedIndex(-1);
		//compose first row
		basePan.add(new JLabel("*COUNTY OF RESIDENCE"), new GBC(0,0,1,1,0,0,GBC.WEST,GBC.NONE));
		basePan.add(_countyOfResidency, new GBC(1,0,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		basePan.add(new JLabel("*RESIDENCE TYPE"), new GBC(2,0,1,1,0,0,GBC.WEST,GBC.NONE));
		basePan.add(_currentResidence, new GBC(3,0,2,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		//compose second row
		basePan.add(new JLabel("*LIVING SITUATION"), new GBC(0,1,1,1,0,0,GBC.WEST,GBC.NONE));
		basePan.add(_livingSituation, new GBC(1,1,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		basePan.add(new JLabel("*RESIDENCE ZIP"), new GBC(2,1,1,1,0,0,GBC.WEST,GBC.NONE));
		basePan.add(_resZip, new GBC(3,1,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		//address
		List sList = new ArrayList();
		sList.addAll(_session.getStates());
		Collections.sort(sList, new OrderByToStringIgnoreCase());
		// The address panel gets the sorted state list plus the chosen payor and chart.
		_address = new AddressPanel(sList, _chosenPayor, _chart);
		basePan.add(_address, new GBC(0,2,6,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		//other stuff for misc pan
		_ICFMR = new JCheckBox("ICF/IID");
		_ICFMRDate = new DateTimeEditor(null, false, "ICF/IID: Admit Date");
		_chronicHomelessness = new JCheckBox("Chronic Homelessness");
		lList = new ArrayList();
		lList.addAll(_session.getIncarcerationStatuses());
		_incarcerationStatus = new JComboBox(lList.toArray());
		_incarcerationStatus.setSelectedIndex(-1);
		//place stuff
		lList = new ArrayList();
		lList.addAll(_session.getPlacements());
		_currentPlacement = new JComboBox(lList.toArray());
		JPanel miscPan = new JPanel(new GridBagLayout());
		_systemsOfCare = new JCheckBox("Systems of Care");
		miscPan.add(_chronicHomelessness, new GBC(0,0,1,1,0,0,GBC.WEST,GBC.NONE));
		miscPan.add(_systemsOfCare, new GBC(1,0,1,1,0,0,GBC.WEST,GBC.NONE));
		miscPan.add(_ICFMR, new GBC(2,0,1,1,0,0,GBC.WEST,GBC.NONE));
		miscPan.add(new JLabel("Admit Date"), new GBC(3,0,1,1,0,0,GBC.WEST,GBC.NONE));
		miscPan.add(_ICFMRDate, new GBC(4,0,1,1,1,0,GBC.WEST,GBC.NONE));
		// Toggling this box reruns setEditableEnabled, which either opens the admit date or clears
		// and locks it.
		_ICFMR.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setEditableEnabled();
			}
		});
		miscPan.setBorder(new TitledBorder("Misc"));
		basePan.add(miscPan, new GBC(0,3,6,1,0,0,GBC.WEST,GBC.HORIZONTAL));
		JPanel custPan = new JPanel(new GridBagLayout());
		custPan.setBorder(new TitledBorder("Custody"));
		JPanel custPanInner = new JPanel(new GridBagLayout());
		custPanInner.add(new JLabel("Incarcerated"), new GBC(0,0,2,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_incarcerationStatus, new GBC(2,0,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("County"), new GBC(3,0,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_countyOfCommitment, new GBC(4,0,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("Legal Status"), new GBC(5,0,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_legalStatus, new GBC(6,0,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(_custodyIH = new JCheckBox("IH:"), new GBC(0,1,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(new JLabel("Worker"), new GBC(1,1,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_ihWorker = UIUtils.createTextField(6), new GBC(2,1,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("Phone"), new GBC(3,1,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_ihWorkerPh = UIUtils.createTextField(6), new GBC(4,1,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("Address"), new GBC(5,1,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_ihWorkerAddr = UIUtils.createTextField(6), new GBC(6,1,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(_custodyDHS = new JCheckBox("DHS:"), new GBC(0,2,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(new JLabel("Worker"), new GBC(1,2,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_dhsWorker = UIUtils.createTextField(6), new GBC(2,2,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("Phone"), new GBC(3,2,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_dhsWorkerPh = UIUtils.createTextField(6), new GBC(4,2,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("Address"), new GBC(5,2,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_dhsWorkerAddr = UIUtils.createTextField(6), new GBC(6,2,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(_custodyOJA = new JCheckBox("OJA:"), new GBC(0,3,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(new JLabel("Worker"), new GBC(1,3,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_ojaWorker = UIUtils.createTextField(6), new GBC(2,3,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("Phone"), new GBC(3,3,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_ojaWorkerPh = UIUtils.createTextField(6), new GBC(4,3,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("Address"), new GBC(5,3,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_ojaWorkerAddr = UIUtils.createTextField(6), new GBC(6,3,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(_custodyDOC = new JCheckBox("DOC:"), new GBC(0,4,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(new JLabel("Worker"), new GBC(1,4,1,1,0,0,GBC.WEST,GBC.NONE));
		custPanInner.add(_docWorker = UIUtils.createTextField(6), new GBC(2,4,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("Phone"), new GBC(3,4,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(_docWorkerPh = UIUtils.createTextField(6), new GBC(4,4,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(new JLabel("Address"), new GBC(5,4,1,1,0,0,GBC.WEST,GBC.HORIZONTAL));
		custPanInner.add(_docWorkerAddr = UIUtils.createTextField(6), new GBC(6,4,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		//add custPanInner to custPan
		custPan.add(custPanInner, new GBC(0,3,7,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		// Each custody checkbox reruns setEditableEnabled, so its worker, phone and address fields
		// open or are wiped as soon as it is toggled.
		_custodyIH.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setEditableEnabled();
			}
		});
		_custodyDHS.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setEditableEnabled();
			}
		});
		_custodyOJA.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setEditableEnabled();
			}
		});
		_custodyDOC.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setEditableEnabled();
			}
		});
		//do placement stuff
		JPanel plPan = new JPanel(new GridBagLayout());
		plPan.add(new JLabel("Child Placement"), new GBC(0,0,1,1,0,0,GBC.WEST,GBC.NONE));
		plPan.add(_currentPlacement, new GBC(1,0,1,1,1,0,GBC.WEST,GBC.NONE));
		// Changing the placement re-evaluates the foster and group-home fields, which depend on
		// the selected placement's id.
		_currentPlacement.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setEditableEnabled();
			}
		});
		plPan.add(new JLabel("Group Home Level"), new GBC(3,0,1,1,0,0,GBC.WEST,GBC.NONE));
		// Group home level is limited to 0 through 3 in steps of 1, and readScreen narrows the
		// value to a short.
		plPan.add(_groupHomeLevel = new JSpinner(new SpinnerNumberModel(0, 0, 3, 1)),
				new GBC(4,0,1,1,0,0,GBC.WEST,GBC.NONE));
		custPan.add(plPan, new GBC(0,4,8,1,1,0,GBC.WEST,GBC.NONE, bInsets));
		JPanel fostPan = new JPanel(new GridBagLayout());
		fostPan.add(new JLabel("Foster Care"), new GBC(0,0,1,1,0,0,GBC.WEST,GBC.NONE));
		fostPan.add(new JLabel("Placement Date"), new GBC(1,0,1,1,0,0,GBC.WEST,GBC.NONE));
		_fosterAdmitDate = new DateTimeEditor(null, false, "Foster Care: Placement Date");
		fostPan.add(_fosterAdmitDate, new GBC(2,0,1,1,1,0,GBC.WEST,GBC.NONE));
		fostPan.add(_fosterTFC = new JCheckBox("Therapeutic"), new GBC(3,0,1,1,0,0,GBC.WEST,GBC.NONE));
		fostPan.add(_fosterMulti = new JCheckBox("Multiple placements:"),
				new GBC(4,0,1,1,0,0,GBC.WEST,GBC.NONE));
		_fosterMulti.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				setEditableEnabled();
			}
		});
		fostPan.add(new JLabel("#"), new GBC(2,0,1,1,0,0,GBC.WEST,GBC.NONE));
		// Multiple foster placements are counted from 0 to 20, and setEditableEnabled resets the
		// count to 0 whenever the multiple box is unchecked.
		fostPan.add(_fosterPlacements = new JSpinner(new SpinnerNumberModel(0, 0, 20, 1)),
				new GBC(5,0,1,1,1,0,GBC.WEST,GBC.NONE));
		custPan.add(fostPan, new GBC(0,5,8,1,1,0,GBC.WEST,GBC.NONE, bInsets));
		//add custPan to basePan
		basePan.add(custPan, new GBC(0,4,6,1,1,0,GBC.WEST,GBC.HORIZONTAL));
		//////////////////////////////////////////
		//now add scroller to this
		add(new JScrollPane(basePan), new GBC(0,0,1,1,1,1,GBC.WEST,GBC.BOTH));
		// Without a view residence the editor loads whatever findMedicaidResidence returns; a null
		// result gives the blank new-residence form.
		if (_viewResidence == null)
			setData(findMedicaidResidence());
		else setData(_viewResidence);
	}//init
	@Override
	public List<JTextComponent> getFields() {
		return null;
	}//getFields
	/**
	 * Recomputes which widgets accept input from _rw, _bh and the current selections. Unchecking a
	 * controlling box also clears its dependent values, so stale data is not read back by
	 * readScreen.
	 */
	private void setEditableEnabled() {
		// The zip is never typed in directly; readScreen copies it from the address panel's zip.
		_resZip.setEditable(false);
		_address.setEditableEnabled(_rw);
		_livingSituation.setEnabled(_rw);
		_currentResidence.setEnabled(_rw);
		_countyOfResidency.setEnabled(_rw);
		//start behavioralhealth-only fields
		_legalStatus.setEnabled(_rw && _bh);
		_systemsOfCare.setEnabled(_rw && _bh);
		_countyOfCommitment.setEnabled(_rw && _bh);
		_chronicHomelessness.setEnabled(_rw && _bh);
		_incarcerationStatus.setEnabled(_rw && _bh);
		_ICFMR.setEnabled(_rw && _bh);
		// The admit date is live only while the box is checked. Unchecking it sets the date to
		// null, so no old date is saved.
		if (_ICFMR.isSelected())
			_ICFMRDate.setEnabled(_rw);
		else {
			_ICFMRDate.setDate(null);
			_ICFMRDate.setEnabled(false);
		}//else
		//custody stuff
		_custodyDHS.setEnabled(_rw && _bh);
		// The same pattern repeats for each custody agency. When checked, its three text fields
		// follow _rw; when unchecked, they are emptied and locked. For example, unchecking DHS
		// blanks the worker, phone and address at once.
		if (_custodyDHS.isSelected()) {
			_dhsWorker.setEditable(_rw);
			_dhsWorkerPh.setEditable(_rw);
			_dhsWorkerAddr.setEditable(_rw);
		} else {
			_dhsWorker.setText("");
			_dhsWorker.setEditable(false);
			_dhsWorkerPh.setText("");
			_dhsWorkerPh.setEditable(false);
			_dhsWorkerAddr.setText("");
			_dhsWorkerAddr.setEditable(false);
		}//else
		_custodyOJA.setEnabled(_rw && _bh);
		if (_custodyOJA.isSelected()) {
			_ojaWorker.setEditable(_rw);
			_ojaWorkerPh.setEditable(_rw);
			_ojaWorkerAddr.setEditable(_rw);
		} else {
			_ojaWorker.setText("");
			_ojaWorker.setEditable(false);
			_ojaWorkerPh.setText("");
			_ojaWorkerPh.setEditable(false);
			_ojaWorkerAddr.setText("");
			_ojaWorkerAddr.setEditable(false);
		}//else
		_custodyIH.setEnabled(_rw && _bh);
		if (_custodyIH.isSelected()) {
			_ihWorker.setEditable(_rw);
			_ihWorkerPh.setEditable(_rw);
			_ihWorkerAddr.setEditable(_rw);
		} else {
			_ihWorker.setText("");
			_ihWorker.setEditable(false);
			_ihWorkerPh.setText("");
			_ihWorkerPh.setEditable(false);
			_ihWorkerAddr.setText("");
			_ihWorkerAddr.setEditable(false);
		}//else
		_custodyDOC.setEnabled(_rw && _bh);
		if (_custodyDOC.isSelected()) {
			_docWorker.setEditable(_rw);
			_docWorkerPh.setEditable(_rw);
			_docWorkerAddr.setEditable(_rw);
		} else {
			_docWorker.setText("");
			_docWorker.setEditable(false);
			_docWorkerPh.setText("");
			_docWorkerPh.setEditable(false);
			_docWorkerAddr.setText("");
			_docWorkerAddr.setEditable(false);
		}//else
		//placement
		_currentPlacement.setEnabled(_rw && _bh);
		// A missing placement selection falls back to index 0 before the cast, so getId is called
		// on an item. This needs at least one placement in the list.
		if (_currentPlacement.getSelectedItem() == null)
			_currentPlacement.setSelectedIndex(0);
		// Placement id 4 opens the foster date, therapeutic and multiple-placement widgets. Any
		// other id clears and disables them.
		if (((Placement)_currentPlacement.getSelectedItem()).getId() == 4) {
			_fosterAdmitDate.setEnabled(_rw);
			_fosterTFC.setEnabled(_rw);
			_fosterMulti.setEnabled(_rw);
		} else {
			_fosterAdmitDate.setEnabled(false);
			_fosterAdmitDate.setDate(null);
			_fosterTFC.setEnabled(false);
			_fosterTFC.setSelected(false);
			_fosterMulti.setEnabled(false);
			_fosterMulti.setSelected(false);
		}//else
		// This test must come after the foster block: a placement other than id 4 has just
		// unchecked the multiple box, so the count is reset to 0 here too.
		if (_fosterMulti.isSelected())
			_fosterPlacements.setEnabled(_rw);
		else {
			_fosterPlacements.setValue(0);
			_fosterPlacements.setEnabled(false);
		}
		// Only placement id 5 opens the group home level; any other id resets it to 0.
		if (((Placement)_currentPlacement.getSelectedItem()).getId() == 5)
			_groupHomeLevel.setEnabled(_rw);
		else {
			_groupHomeLevel.setValue(0);
			_groupHomeLevel.setEnabled(false);
		}//else
	}//setEditableEnabled
	/**
	 * determine if component data differs from working data
	 * @return true if component data differs from working data
	 */
	@Override
	public boolean hasChanges()
	throws Exception {
		// Changes exist only in edit mode, and only after checkValues has set _updatedRes. With no
		// original residence, any updated residence counts as a change.
		if (_updatedRes != null && _viewResidence == null) {
			if (_originalRes != null && _originalRes.equals(_updatedRes))
				return false;
			else return true;
		} else return false;
	}//hasChanges
	/**
	 * revert to working copy
	 */
	@Override
	public void revert() {
		// A null _resList reloads the viewed residence; otherwise the original is reloaded, and a
		// null original gives the blank form.
		if (_resList == null) setData(_viewResidence);
		else setData(_originalRes);
		try {
			// Records the address now on screen as the baseline isEmpty compares against, but only
			// if there is none yet. A read failure leaves the baseline unset.
			if (_oldAddress == null)
				_oldAddress = _address.readScreen(new Address.AddrType(2));
		} catch (Exception e) {}
		// Clearing both pending values makes hasChanges false and apply a no-op until checkValues
		// runs again.
		_updatedPriAddr = null;
		_updatedRes = null;
	}//revert
	//finds the Medicaid residence if there is one
	private Residence findMedicaidResidence() {
		Residence foundMcd = null;
		if (_resList != null) {
			//patient has at least one residence for some payor
			Set payors = new HashSet();
			// Scans from the end, so the last matching entry in the list wins, and a match also
			// becomes _originalRes. Null entries are skipped. The payor set holds only the payors
			// seen up to the match, or all of them when nothing matches.
			for (int i=_resList.size()-1; i>=0; i--) {
				if (_resList.get(i) == null) continue;
				payors.add(_resList.get(i).getPayor());
				if (_resList.get(i).getPayor().equals(_payor)) {
					foundMcd = _resList.get(i);
					_originalRes = foundMcd;
					break;
				}//if
			}//for
			// The import fallback is offered only when the editor can edit.
			if (foundMcd == null && _rw) {
				//no Medicaid residence found
				//if there is one or more residence records for some payor
				//ask user which payor to use as import data source
				if (_resList.size() > 0 && payors.size() > 0) {
					// An import payor already set on the chart panel is used without asking;
					// otherwise the user picks one from the payors found.
					Payor imp = _chartPanel.getImportPayor();
					if (imp != null)
						_payor = imp;
					else {
						//no import payor set: ask user
						_payor = TabPayorSelectionDialog.show(
								this, payors, _session, "RESIDENCE", _chosenPayor, _chartPanel);
					}//else
					// Recurses only when the picked payor differs from the chosen one and has a
					// residence in the list. Since _payor now matches an entry, the recursive scan
					// finds it and stops at that level.
					if (!_payor.equals(_chosenPayor) && payors.contains(_payor))
						foundMcd = findMedicaidResidence();
				}//if
			}//if
		}//if
		return foundMcd;
	}//findMedicaidResidence
	/**
	 * apply changes to work data
	 */
	@Override
	public void apply()
	throws Exception {
		// A newly typed address is appended to the patient's address list and pushed to the
		// session. Its residence address becomes the new isEmpty baseline, and the residence is
		// appended to _resList, where the end-first scan of findMedicaidResidence will find it
		// first.
		if (hasChanges()) {
			if (_updatedPriAddr != null) _addrList.add(_updatedPriAddr);
			_session.setPatientAddresses(_chart.getPatient().getId(), _addrList);
			_oldAddress = _updatedRes.getAddress();
			_resList.add(_updatedRes);
			_originalRes = _updatedRes;
		}//if
		_updatedPriAddr = null;
		_updatedRes = null;
	}//apply
	@Override
	public Object checkValues(boolean tell) {
		try {
			if (isEmpty()) {
				return null;
			}
			// readScreen exceptions, such as an address failing validation, are turned into their
			// message as the result.
			_updatedRes = readScreen();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}//catch
		// Validation is run against the chosen payor's id, not the possibly swapped _payor.
		return _updatedRes.validate(tell, _chosenPayor.getId());
	}//checkValues
	@Override
	public boolean clobberCheck(boolean strict) {
		// Strict mode allows leaving without checking. Otherwise a valid or blank form allows it,
		// and an invalid one allows it only if the user answers Yes to discarding.
		if (strict) return true;
		Object msg = checkValues(false);
		if (msg == null) return true;
		int choice = JOptionPane.showConfirmDialog(
				this,
				"Error: "+msg.toString()+"\nDiscard changes?",
				"Unable to Save",
				JOptionPane.YES_NO_OPTION);
		return (choice == JOptionPane.YES_OPTION);
	}//clobberCheck
	/**
	 * change active client
	 */
	@Override
	public void changeClient() {}//changeClient
	@Override
	public void runReport(ReportStruct.ReportType reportType, Query reportQuery) {}//runReport
	/**
	 * @return JComponent instance
	 */
	@Override
	public JComponent getComponent() {
		return (JComponent)this;
	}//getComponent
	/**
	 * get editble state
	 * @return true if component is editable
	 */
	@Override
	public boolean isEditable() { return _rw; }
	private void setData(Residence res) {
		// A null residence resets the form to new-record defaults, and the combo defaults here are
		// the same values isEmpty treats as blank.
		if (res == null) {
			//new residence
			Patient patient = _chart.getPatient();
			//see if there is a pre-set address
			Address add = null;
			if (_addrList != null && _addrList.size() > 0) {
				// The last-listed address belonging to the chosen payor, if any, prefills the
				// address panel; otherwise only the patient's first and last name are set on it.
				for (int i=_addrList.size()-1; i>=0; i--) {
					if (_addrList.get(i) == null) continue;
					if (_addrList.get(i).getPayor().getId() == _chosenPayor.getId()) {
						add = _addrList.get(i);
						break;
					}//if
				}//for
			}//if
			if (add != null)
				_address.setData(add);
			else _address.setName(patient.getFirstName()+" "+patient.getLastName());
			_countyOfResidency.setSelectedIndex(-1);
			_resZip.setText("");
			_countyOfCommitment.setSelectedIndex(0);
			int vis = -1;
			// Searches for the "Voluntary admission" entry from the end down to index 1, so index
			// 0 is never tested. If it is not found, vis stays -1 and legal status is left
			// unselected.
			for (int i=_legalStatus.getItemCount()-1; i>0; i--) {
				if (_legalStatus.getItemAt(i).toString().equals("Voluntary admission")) {
					vis = i;
					break;
				}//if
			}//for
			_legalStatus.setSelectedIndex(vis);
			_custodyDHS.setSelected(false);
			_custodyDOC.setSelected(false);
			_custodyIH.setSelected(false);
			_custodyOJA.setSelected(false);
			_fosterTFC.setSelected(false);
			_fosterMulti.setSelected(false);
			_currentResidence.setSelectedIndex(-1);
			_currentPlacement.setSelectedIndex(0);
			// New records default to incarceration index 1 and placement index 0 in session order,
			// matching the isEmpty checks.
			_incarcerationStatus.setSelectedIndex(1);
			_livingSituation.setSelectedIndex(-1);
			_chronicHomelessness.setSelected(false);
			_groupHomeLevel.setValue(0);
			_ICFMR.setSelected(false);
			_ICFMRDate.setDate(null);
			_custodyDHS.setSelected(false);
			_custodyDOC.setSelected(false);
			_custodyIH.setSelected(false);
			_custodyOJA.setSelected(false);
			_fosterAdmitDate.setDate(null);
			_fosterPlacements.setValue(0);
			_systemsOfCare.setSelected(false);
			// This early return skips the setEditableEnabled call at the end of the method.
			return;  //we're kinda done here
		}//if
		_address.setData(res.getAddress());
		//check if address needs updating
		if (_rw && _addrList.size() > 0) {
			//use a newer address of another payor if there is one
			Address [] data = new Address[2];
			data[0] = res.getAddress();
			data[1] = null;
			for (int i=_addrList.size()-1; i>=0; i--) {
				if (_addrList.get(i) == null) continue;
				if (_addrList.get(i).getPayor().getId() != _chosenPayor.getId()) {
					data[1] = _addrList.get(i);
					break;
				}//if
			}//for
			if (data[0] != null && data[1] != null) {
				if (data[1].getId() > data[0].getId()) {
					//update address
					_address.setData(data[1]);
				}//if
			}//if
		}//if
		// Every widget is loaded before setEditableEnabled runs last, so its clearing rules act on
		// the loaded states; for example, unchecked custody boxes blank the worker text just set.
		_legalStatus.setSelectedItem(res.getLegalStatus());
		_systemsOfCare.setSelected(res.isSystemsOfCare());
		_currentResidence.setSelectedItem(res.getCurrentResidence());
		_groupHomeLevel.setValue(res.getGroupHomeLevel());
		//custody
		_ICFMR.setSelected(res.isICFMR());
		_ICFMRDate.setLocalDate(res.getICFMRAdmitDate());
		_fosterTFC.setSelected(res.getFosterInfo().isTFC());
		_fosterMulti.setSelected(res.getFosterInfo().isMultiFoster());
		_custodyDHS.setSelected(res.getCustodyInfo().isDHS());
		_dhsWorker.setText(res.getDHSWorker());
		_dhsWorkerPh.setText(res.getDHSWorkerPh());
		_dhsWorkerAddr.setText(res.getDHSWorkerAddr());
		_custodyOJA.setSelected(res.getCustodyInfo().isOJA());
		_ojaWorker.setText(res.getOJAWorker());
		_ojaWorkerPh.setText(res.getOJAWorkerPh());
		_ojaWorkerAddr.setText(res.getOJAWorkerAddr());
		_custodyIH.setSelected(res.getCustodyInfo().isIH());
		_ihWorker.setText(res.getIHWorker());
		_ihWorkerPh.setText(res.getIHWorkerPh());
		_ihWorkerAddr.setText(res.getIHWorkerAddr());
		_custodyDOC.setSelected(res.getCustodyInfo().isDOC());
		_docWorker.setText(res.getDOCWorker());
		_docWorkerPh.setText(res.getDOCWorkerPh());
		_docWorkerAddr.setText(res.getDOCWorkerAddr());
		//end custs
		_resZip.setText(res.getZipOfResidence());
		// The placement must be set before setEditableEnabled, since its id decides whether the
		// foster and group-home values just loaded survive.
		_currentPlacement.setSelectedItem(res.getRestrictivePlacement());
		_fosterAdmitDate.setLocalDate(res.getFosterAdmitDate());
		_fosterPlacements.setValue(res.getFosterPlacements());
		_countyOfResidency.setSelectedItem(res.getCountyOfResidence());
		_countyOfCommitment.setSelectedItem(res.getCountyOfCommitment());
		_livingSituation.setSelectedItem(res.getLivingSituation());
		_incarcerationStatus.setSelectedItem(res.getIncarcerationStatus());
		_chronicHomelessness.setSelected(res.isChronicHomlessness());
		setEditableEnabled();
	}//setData
	/**
	 * Treats the form as blank when every widget holds the setData new-record default and the
	 * address still equals _oldAddress. checkValues skips saving in that case.
	 */
	private boolean isEmpty() {
		// Any checked box means the form holds data, so it is not treated as empty.
		if (_custodyDHS.isSelected()) return false;
		if (_custodyOJA.isSelected()) return false;
		if (_custodyIH.isSelected()) return false;
		if (_custodyDOC.isSelected()) return false;
		if (_ICFMR.isSelected()) return false;
		if (_chronicHomelessness.isSelected()) return false;
		if (_systemsOfCare.isSelected()) return false;
		if (_countyOfResidency.getSelectedIndex() != -1) return false;
		if (_currentResidence.getSelectedIndex() != -1) return false;
		if (_livingSituation.getSelectedIndex() != -1) return false;
		// Unlike the -1 checks above, these compare against the fixed default indexes setData uses
		// for a new record.
		if (_countyOfCommitment.getSelectedIndex() != 0) return false;
		if (_currentPlacement.getSelectedIndex() != 0) return false;
		if (_incarcerationStatus.getSelectedIndex() != 1) return false;
		if (_legalStatus.getSelectedIndex() != 10) return false;
		//also address
		try {
			// A changed address or an empty _resList also counts as data. Any exception, including
			// a null _oldAddress, lands in the catch and counts as not empty, so saving is
			// attempted.
			if (!_oldAddress.equals(_address.readScreen(new Address.AddrType(2))) || _resList.isEmpty()) return false;
			return true;
		} catch (Exception e) {
			return false;
		}//catch
	}//isEmpty
	//returns a Residence and sets local address
	//sets UPDATED address
	private Residence readScreen()
	throws Exception {
		Address pri = null;
		Address bill = null;
		// The address is stamped with the chosen payor, and its zip is copied into the zip field
		// before validation. A validation message aborts the read as an exception.
		pri = _address.readScreen(new Address.AddrType(2));
		pri.setPayor(_chosenPayor);
		_resZip.setText(pri.getZip());
		Object msg = pri.validate();
		if (msg != null) throw new Exception(msg.toString());
		//reuse a matching known address if there is one
		Address maybeExists = findAddress(_addrList, pri);
		Address rPri = null;
		if (maybeExists != null) {
			rPri = maybeExists;
			_updatedPriAddr = null;
		} else {
			rPri = pri;
			_updatedPriAddr = rPri;
		}//else
		LocalDate fap = _fosterAdmitDate.getDate();
		LocalDate icmr = _ICFMRDate.getDate();
		LegalStatus leg = (LegalStatus)_legalStatus.getSelectedItem();
		County cor = (County)_countyOfResidency.getSelectedItem();
		State stor = null;
		// The state of residence is derived from the selected county's state through the session;
		// no county means no state.
		if (cor != null)
			stor = _session.getState(cor.getState());
		// Spinner values arrive as Integer from the int-based models but may be Short. Both are
		// narrowed to short, and the 0 to 3 and 0 to 20 ranges fit. Any other type fails the read
		// with a message naming it.
		short ghl = 0; //normalize group home level
		Object obj = _groupHomeLevel.getValue();
		if (obj instanceof Short)
			ghl = ((Short)obj).shortValue();
		else if (obj instanceof Integer)
			ghl = ((Integer)obj).shortValue();
		else throw new Exception("Do not know how to handle groupHomeLevel of type: "+obj.getClass().toString()+" of val: "+obj);
		short fps = 0; //normalize fosterPlacements
		obj = _fosterPlacements.getValue();
		if (obj instanceof Short)
			fps = ((Short)obj).shortValue();
		else if (obj instanceof Integer)
			fps = ((Integer)obj).shortValue();
		else throw new Exception("Do not know how to handle fosterPlacements of type:"+obj.getClass().toString()+" of val: "+obj);
		Residence.CustodyInfo cust = new Residence.CustodyInfo();
		cust.setDHS(_custodyDHS.isSelected());
		cust.setDOC(_custodyDOC.isSelected());
		cust.setIH(_custodyIH.isSelected());
		cust.setOJA(_custodyOJA.isSelected());
		Residence.FosterInfo fos = new Residence.FosterInfo();
		fos.setTFC(_fosterTFC.isSelected());
		fos.setMultiFoster(_fosterMulti.isSelected());
		// Arguments are positional and must stay in the Residence constructor's order.
		Residence ret = new Residence(
				_chosenPayor,
				rPri,
				cor,
				stor,
				_resZip.getText(),
				leg,
				(County)_countyOfCommitment.getSelectedItem(),
				cust,
				fos,
				(CurrentResidence)_currentResidence.getSelectedItem(),
				(Placement)_currentPlacement.getSelectedItem(),
				(IncarcerationStatus)_incarcerationStatus.getSelectedItem(),
				(LivingSituation)_livingSituation.getSelectedItem(),
				_chronicHomelessness.isSelected(),
				ghl,
				_ICFMR.isSelected(),
				icmr,
				_dhsWorker.getText(),
				_dhsWorkerPh.getText(),
				_dhsWorkerAddr.getText(),
				_ojaWorker.getText(),
				_ojaWorkerPh.getText(),
				_ojaWorkerAddr.getText(),
				_ihWorker.getText(),
				_ihWorkerPh.getText(),
				_ihWorkerAddr.getText(),
				_docWorker.getText(),
				_docWorkerPh.getText(),
				_docWorkerAddr.getText(),
				fap,
				fps,
				_systemsOfCare.isSelected());
		return ret;
	}//readScreen
	/**
	 * Linear scan that returns the first element equal to test by equals, or null when there is
	 * none or the list is empty.
	 */
	private static Address findAddress(List<Address> list,  Address test) {
		Address found = null;
		for (Address add : list)
			if (add.equals(test)) {
				found = add;
				break;
			}//if
		return found;
	}//findAddress
}//ResidenceEditor_Medicaid
