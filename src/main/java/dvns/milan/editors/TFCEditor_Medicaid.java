/*
 * Builds a scrollable Swing form for one payor's TFC record in a chart, loads the matching record
 * when constructed, and turns the screen into a new TFC for validation and saving. Both
 * constructors store the payor and then call init, which creates the widgets, lays them out and
 * locks them when the editor is read-only or the session lacks CHARTEDIT; init then calls
 * setData(findMedicaidTFC()). findMedicaidTFC scans the inherited _list from the end for the given
 * payor and may switch to another payor through the chart's import payor or a selection dialog.
 * Saving is a fixed sequence: checkValues reads the screen into _updatedTFC and validates it,
 * hasChanges compares that against _originalTFC, and apply appends it to _list. revert reloads
 * _originalTFC and drops the pending record.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.milan.data.TFC;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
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
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

public class TFCEditor_Medicaid extends TFCEditor implements Editor
{
    /**
     * Payor whose record findMedicaidTFC looks for; that method may replace it with the chart's
     * import payor or the payor picked in the selection dialog.
     */
    private Payor _payor;
    /**
     * Payor given at construction and not reassigned in this class; readScreen stamps every new
     * record with it, so content loaded from another payor's record is saved under this payor.
     */
    private Payor _chosenPayor;

    /**
     * Opens the editor on a given TFC; both payor fields are set before init because init ends by
     * calling findMedicaidTFC, which reads them.
     */
    public TFCEditor_Medicaid(Payor payor, Session session, TFC tfc, boolean rw, ChartPanel chartPanel)
    {
        super(session, tfc, rw, chartPanel);
        _payor = payor;
        _chosenPayor = payor;
        init(session, rw);
    }

    /**
     * Opens the editor for a chart; as in the other constructor, the payors must be set before
     * init runs the lookup.
     */
    public TFCEditor_Medicaid(Payor payor, ChartPanel chartPanel, Session session, Chart chart, boolean rw)
    {
        super(chartPanel, session, chart, rw);
        _payor = payor;
        _chosenPayor = payor;
        init(session, rw);
    }

    /**
     * Creates every widget before any listener, layout or lock-down step touches it, and loads
     * data last so the setData call finds all components in place.
     */
    private void init(final Session session, boolean rw)
    {
        int y;
    	JPanel intakePanel;
    	JPanel heard;
    	JLabel label;
    	// List returned by getFields; it gets _outOther, the two restriction explanations and
    	// every text area, but not the other intake text fields.
    	_fields = new ArrayList<JTextComponent>();

        // Read later by the outcome listener and by setPhoneEditable and setMailEditable to decide
        // whether widgets may be edited.
        _rw = rw;

    	_status = new JComboBox<TFC.Status>(TFC.Status.values());
    	_outcome = new JComboBox<TFC.Outcome>(TFC.Outcome.values());
    	_outOther = UIUtils.createTextField(10);
    	_schName = UIUtils.createTextField(10);
    	_workerSup = UIUtils.createTextField(10);
    	_worker2 = UIUtils.createTextField(10);
    	_wrkr2Phone = UIUtils.createTextField(10);
    	_wrkr2Addr = UIUtils.createTextField(10);
    	_wrkr2Sup = UIUtils.createTextField(10);
    	_physician = UIUtils.createTextField(10);
    	_physPhone = UIUtils.createTextField(10);
    	_physAddr = UIUtils.createTextField(10);
    	_explainPRes = UIUtils.createTextField(40);
    	_explainMRes = UIUtils.createTextField(40);

    	_fields.add(_outOther);
    	_fields.add(_explainMRes);
    	_fields.add(_explainPRes);

    	_PFrequency = UIUtils.createTextArea(1, 20);
    	_SFrequency = UIUtils.createTextArea(1, 20);
    	_PLength = UIUtils.createTextArea(1, 20);
    	_SLength = UIUtils.createTextArea(1, 20);
    	_PLocation = UIUtils.createTextArea(1, 20);
    	_SLocation = UIUtils.createTextArea(1, 20);
    	_PParticipants = UIUtils.createTextArea(1, 20);
    	_SParticipants = UIUtils.createTextArea(1, 20);
    	_PResponsibilities = UIUtils.createTextArea(2, 40);
    	_SResponsibilities = UIUtils.createTextArea(2, 40);
    	_DHSComments = UIUtils.createTextArea(6, 40);
    	_crisisPlan = UIUtils.createTextArea(5, 40);
    	_recPlan = UIUtils.createTextArea(3, 40);
    	_specialEd = UIUtils.createTextArea(3, 40);
    	_allowance = UIUtils.createTextArea(3, 40);
    	_medications = UIUtils.createTextArea(3, 40);
    	_subsActs = UIUtils.createTextArea(3, 40);
    	_basicIssues = UIUtils.createTextArea(3, 40);
    	_basicActs = UIUtils.createTextArea(3, 40);
    	_socialIssues = UIUtils.createTextArea(3, 40);
    	_socialActs = UIUtils.createTextArea(3, 40);
    	_indSkills = UIUtils.createTextArea(3, 40);
    	_indActs = UIUtils.createTextArea(3, 40);
    	_subsProvider = UIUtils.createTextArea(1, 40);
    	_basicProvider = UIUtils.createTextArea(1, 40);
    	_socialProvider = UIUtils.createTextArea(1, 40);
    	_indProvider = UIUtils.createTextArea(1, 40);
    	_recProvider = UIUtils.createTextArea(1, 40);

    	_fields.add(_PFrequency);
    	_fields.add(_SFrequency);
    	_fields.add(_PLength);
    	_fields.add(_SLength);
    	_fields.add(_PLocation);
    	_fields.add(_SLocation);
    	_fields.add(_PParticipants);
    	_fields.add(_SParticipants);
    	_fields.add(_PResponsibilities);
    	_fields.add(_SResponsibilities);
    	_fields.add(_DHSComments);
    	_fields.add(_crisisPlan);
    	_fields.add(_recPlan);
    	_fields.add(_specialEd);
    	_fields.add(_allowance);
    	_fields.add(_medications);
    	_fields.add(_subsActs);
    	_fields.add(_basicIssues);
    	_fields.add(_basicActs);
    	_fields.add(_socialIssues);
    	_fields.add(_socialActs);
    	_fields.add(_indSkills);
    	_fields.add(_indActs);
    	_fields.add(_subsProvider);
    	_fields.add(_basicProvider);
    	_fields.add(_socialProvider);
    	_fields.add(_indProvider);
    	_fields.add(_recProvider);



    	// Each change first locks the free-text outcome; only OTHER reopens it, and then only with
    	// _rw and CHARTEDIT, while any other choice clears its text so readScreen does not save a
    	// stale value.
    	_outcome.addActionListener(
    			new ActionListener()
    			{
    				public void actionPerformed(ActionEvent ae)
    				{
    					_outOther.setEditable(false);
    					if (_outcome.getSelectedItem() == TFC.Outcome.OTHER) {
    						_outOther.setEditable(_rw && session.hasPerm(Session.Perm.CHARTEDIT));
    					} else {
    						_outOther.setText("");
    					}
    				}
    			});

    	// The whole form sits in one scroll pane that fills the editor; y counts the rows of
    	// sections stacked in contents.
    	setLayout(new GridBagLayout());
        JPanel contents = new JPanel(new GridBagLayout());
        add(new JScrollPane(contents), new GBC(0,0,1,1,1,1,GridBagConstraints.NORTH,GridBagConstraints.BOTH));

        y = 0;

        intakePanel = new JPanel(new GridBagLayout());
        label = new JLabel("Status");
        label.setLabelFor(_status);
        label.getAccessibleContext().setAccessibleName("status");
        JLabel oLabel = new JLabel("Outcome");
        oLabel.setLabelFor(_outcome);
        oLabel.getAccessibleContext().setAccessibleName("outcome");
        JLabel oLabel2 = new JLabel("Other Outcome");
        oLabel2.setLabelFor(_outOther);
        oLabel2.getAccessibleContext().setAccessibleName("other outcome");
        JLabel schLabel = new JLabel("School Name");
        schLabel.setLabelFor(_schName);
        schLabel.getAccessibleContext().setAccessibleName("school name");
        JLabel wkrSupLabel = new JLabel("PCW Supervisor");
        wkrSupLabel.setLabelFor(_workerSup);
        wkrSupLabel.getAccessibleContext().setAccessibleName("primary case worker supervisor");
        JLabel worker2Label = new JLabel("SCW Name");
        worker2Label.setLabelFor(_worker2);
        worker2Label.getAccessibleContext().setAccessibleName("secondary case worker name");
        JLabel wrkr2PhoneLabel = new JLabel("SCW Phone");
        wrkr2PhoneLabel.setLabelFor(_wrkr2Phone);
        wrkr2PhoneLabel.getAccessibleContext().setAccessibleName("secondary case worker phone number");
        JLabel wrkr2AddrLabel = new JLabel("SCW Address");
        wrkr2AddrLabel.setLabelFor(_wrkr2Addr);
        wrkr2AddrLabel.getAccessibleContext().setAccessibleName("secondary case worker address");
        JLabel wrkr2SupLabel = new JLabel("SCW Supervisor");
        wrkr2SupLabel.setLabelFor(_wrkr2Sup);
        wrkr2SupLabel.getAccessibleContext().setAccessibleName("secondary case worker supervisor");
        JLabel physLabel = new JLabel("Physician Name");
        physLabel.setLabelFor(_physician);
        physLabel.getAccessibleContext().setAccessibleName("name of physician");
        JLabel physPhoneLabel = new JLabel("Physician Phone");
        physPhoneLabel.setLabelFor(_physPhone);
        physPhoneLabel.getAccessibleContext().setAccessibleName("physician's phone number");
        JLabel physAddrLabel = new JLabel("Physician Address");
        physAddrLabel.setLabelFor(_physAddr);
        physAddrLabel.getAccessibleContext().setAccessibleName("physician's address");


        // Intake pairs go three to a row, label then field, across four rows: status, outcome and
        // other outcome first, then school, supervisor and second worker, then the second worker's
        // contact data, then the physician.
        intakePanel.add(label,   new GBC(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
        intakePanel.add(_status, new GBC(1,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        intakePanel.add(oLabel, new GBC(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_outcome, new GBC(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(oLabel2, new GBC(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_outOther, new GBC(5, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(schLabel, new GBC(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_schName, new GBC(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(wkrSupLabel, new GBC(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_workerSup, new GBC(3, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(worker2Label, new GBC(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_worker2, new GBC(5, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(wrkr2PhoneLabel, new GBC(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_wrkr2Phone, new GBC(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(wrkr2AddrLabel, new GBC(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_wrkr2Addr, new GBC(3, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(wrkr2SupLabel, new GBC(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_wrkr2Sup, new GBC(5, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(physLabel, new GBC(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_physician, new GBC(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(physPhoneLabel, new GBC(2, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_physPhone, new GBC(3, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        intakePanel.add(physAddrLabel, new GBC(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE));
        intakePanel.add(_physAddr, new GBC(5, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH));


        // Each section goes into the next row of contents; y++ moves it on, from 0 for the intake
        // panel to 6 for the independent-living section.
        contents.add(intakePanel,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));


        // The variable heard is reused: each section gets a new panel before it is filled and
        // added, so earlier sections are not changed.
        heard = new JPanel(new GridBagLayout());
        ChartPanel.addRow(0,heard,"Special Education Services",_specialEd);
        ChartPanel.addRow(1,heard,"Allowance",_allowance);
        ChartPanel.addRow(2,heard,"Medications",_medications);
        ChartPanel.addRow(3,heard,"Crisis Intervention Plan",_crisisPlan);
        contents.add(heard,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        heard = new JPanel(new GridBagLayout());
        heard.setBorder(new TitledBorder("Substance Abuse Education/Prevention/Therapy"));
        ChartPanel.addRow(0,heard,"In-Home Activities/Counseling Activities",_subsActs);
        ChartPanel.addRow(3,heard,"Provided By",_subsProvider);
        contents.add(heard,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        heard = new JPanel(new GridBagLayout());
        heard.setBorder(new TitledBorder("Basic Living Skills Redevelopment"));
        ChartPanel.addRow(0,heard,"Redevelopment Issues",_basicIssues);
        ChartPanel.addRow(2,heard,"In-Home Activities",_basicActs);
        ChartPanel.addRow(4,heard,"Provided By",_basicProvider);
        contents.add(heard,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        heard = new JPanel(new GridBagLayout());
        heard.setBorder(new TitledBorder("Social Skills Redevelopment"));
        ChartPanel.addRow(0,heard,"Redevelopment Issues",_socialIssues);
        ChartPanel.addRow(2,heard,"In-Home Activities",_socialActs);
        ChartPanel.addRow(4,heard,"Provided By",_socialProvider);
        contents.add(heard,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        heard = new JPanel(new GridBagLayout());
        heard.setBorder(new TitledBorder("Independent Living Skills"));
        ChartPanel.addRow(0,heard,"Skills",_indSkills);
        ChartPanel.addRow(1,heard,"In-Home Activities",_indActs);
        ChartPanel.addRow(3,heard,"Provided By",_indProvider);
        contents.add(heard,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));


        heard = new JPanel(new GridBagLayout());
        heard.setBorder(new TitledBorder("Recreational Activities"));
        ChartPanel.addRow(0,heard,"Services",_recPlan);
        ChartPanel.addRow(2,heard,"Provided By",_recProvider);
        contents.add(heard,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        // The family-visit panel nests three sub-panels (parents, siblings, restrictions), which
        // are built first and added at the end.
        heard = new JPanel(new GridBagLayout());
        heard.setBorder(new TitledBorder("Plan for Family Visit or Contacts"));


        // Parent rows start at 1 while sibling rows start at 0; GridBagLayout gives empty rows no
        // height, so both sub-panels stack the same way.
        JPanel sect = new JPanel(new GridBagLayout());
        sect.setBorder(new TitledBorder("A. WITH BIOLOGICAL PARENTS:"));

        ChartPanel.addRow(1,sect,"Frequency",_PFrequency);
        ChartPanel.addRow(2,sect,"Length",_PLength);
        ChartPanel.addRow(3,sect,"Location",_PLocation);
        ChartPanel.addRow(4,sect,"Participants",_PParticipants);
        ChartPanel.addRow(5,sect,"Responsibilities",_PResponsibilities);
        JPanel parentsSect = sect;

        sect = new JPanel(new GridBagLayout());
        sect.setBorder(new TitledBorder("B. WITH BIOLOGICAL SIBLINGS:"));

        ChartPanel.addRow(0,sect,"Frequency",_SFrequency);
        ChartPanel.addRow(1,sect,"Length",_SLength);
        ChartPanel.addRow(2,sect,"Location",_SLocation);
        ChartPanel.addRow(3,sect,"Participants",_SParticipants);
        ChartPanel.addRow(4,sect,"Responsibilities",_SResponsibilities);
        JPanel siblingsSect = sect;


        sect = new JPanel(new GridBagLayout());
        sect.setBorder(new TitledBorder("C. PHONE OR MAIL RESTRICTIONS"));

        // Ticking or clearing the box calls setPhoneEditable, which unlocks the explanation or
        // empties and locks it.
        sect.add(_phoneRes = new JCheckBox("Phone restrictions?"),new GBC(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
                _phoneRes.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        setPhoneEditable();
                    }
                });

        JLabel prLabel = new JLabel("If checked, explain restrictions:");
        prLabel.getAccessibleContext().setAccessibleName("explain phone restrictions, if any");
        prLabel.setLabelFor(_explainPRes);

        sect.add(prLabel,new GBC(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
        sect.add(_explainPRes ,new GBC(2,0,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        // Mirrors the phone checkbox: toggling it calls setMailEditable, which unlocks or empties
        // the mail explanation.
        sect.add(_mailRes = new JCheckBox("Mail restrictions?")    ,new GBC(0,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
        _mailRes.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        setMailEditable();
                    }
                });

        JLabel mrLabel = new JLabel("If checked, explain restrictions:");
        mrLabel.getAccessibleContext().setAccessibleName("explain mail restrictions, if any");
        mrLabel.setLabelFor(_explainMRes);

        sect.add(mrLabel,new GBC(1,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE));
        sect.add(_explainMRes,new GBC(2,1,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        // The DHS comments row goes below the two checkbox rows, 0 and 1, in the restrictions
        // sub-panel.
        ChartPanel.addRow(5,sect,"DHS WORKER COMMENTS:",_DHSComments);

        // The sub-panels take their rows from the shared counter, which is 7 here, so they land in
        // rows 7, 8 and 9 of heard, and heard lands in row 10 of contents; empty rows have no
        // height in GridBagLayout, so the layout is unchanged.
        heard.add(parentsSect,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
        heard.add(siblingsSect,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));
        heard.add(sect,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        contents.add(heard,new GBC(0,y++,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.BOTH));

        // Without write mode or CHARTEDIT, combos are disabled and text fields made read-only; the
        // two restriction checkboxes are left out here because setData's final calls to
        // setPhoneEditable and setMailEditable disable them under the same condition.
        if(!_rw || !session.hasPerm(Session.Perm.CHARTEDIT))
        {
            _status.setEnabled(false);
            _outcome.setEnabled(false);
            _outOther.setEditable(false);
            _schName.setEditable(false);
            _specialEd.setEditable(false);
            _physician.setEditable(false);
            _physPhone.setEditable(false);
            _physAddr.setEditable(false);
            _workerSup.setEditable(false);
            _worker2.setEditable(false);
            _wrkr2Phone.setEditable(false);
            _wrkr2Addr.setEditable(false);
            _wrkr2Sup.setEditable(false);
            _medications.setEditable(false);
            _allowance.setEditable(false);
            _indSkills.setEditable(false);
            _indProvider.setEditable(false);
            _indActs.setEditable(false);
            _recProvider.setEditable(false);
            _subsProvider.setEditable(false);
            _subsActs.setEditable(false);
            _basicIssues.setEditable(false);
            _basicProvider.setEditable(false);
            _basicActs.setEditable(false);
            _socialIssues.setEditable(false);
            _socialProvider.setEditable(false);
            _socialActs.setEditable(false);
            _crisisPlan.setEditable(false);
            _recPlan.setEditable(false);
            _PFrequency.setEditable(false);
            _PLength.setEditable(false);
            _PLocation.setEditable(false);
            _PParticipants.setEditable(false);
            _PResponsibilities.setEditable(false);
            _SFrequency.setEditable(false);
            _SLength.setEditable(false);
            _SLocation.setEditable(false);
            _SParticipants.setEditable(false);
            _SResponsibilities.setEditable(false);
            _explainPRes.setEditable(false);
            _explainMRes.setEditable(false);
            _DHSComments.setEditable(false);
        }

        // Runs last so the lookup, which may open a payor dialog, fills widgets that already
        // exist.
        setData(findMedicaidTFC());
    }
    
    /**
     * Returns null instead of an empty list when no fields were collected; once init has run the
     * list always holds entries.
     */
    @Override
	public List<JTextComponent> getFields() {
    	if ( _fields.size() == 0)
    		return null;
    	return _fields;
    }

    /**
     * True only when both combos have no selection (index -1) and every text component has zero
     * length; any single non-empty value makes it false, and text of only spaces counts as
     * content.
     */
    private boolean isEmpty()
    {
    	boolean empty = true;
		if (_status.getSelectedIndex() >= 0 )
			empty = false;
		if (_outcome.getSelectedIndex() >= 0)
			empty = false;
		if ( _outOther.getText().length() > 0)
			empty = false;
		if ( _schName.getText().length() > 0)
			empty = false;
		if ( _specialEd.getText().length() > 0)
			empty = false;
		if ( _physician.getText().length() > 0)
			empty = false;
		if ( _physPhone.getText().length() > 0)
			empty = false;
		if ( _physAddr.getText().length() > 0)
			empty = false;
		if ( _workerSup.getText().length() > 0)
			empty = false;
		if ( _worker2.getText().length() > 0)
			empty = false;
		if ( _wrkr2Phone.getText().length() > 0)
			empty = false;
		if ( _wrkr2Addr.getText().length() > 0)
			empty = false;
		if ( _wrkr2Sup.getText().length() > 0)
			empty = false;
		if ( _medications.getText().length() > 0)
			empty = false;
		if ( _allowance.getText().length() > 0)
			empty = false;
		if ( _indSkills.getText().length() > 0)
			empty = false;
		if ( _indProvider.getText().length() > 0)
			empty = false;
		if ( _indActs.getText().length() > 0)
			empty = false;
		if ( _recProvider.getText().length() > 0)
			empty = false;
		if ( _subsProvider.getText().length() > 0)
			empty = false;
		if ( _subsActs.getText().length() > 0)
			empty = false;
		if ( _basicIssues.getText().length() > 0)
			empty = false;
		if ( _basicProvider.getText().length() > 0)
			empty = false;
		if ( _basicActs.getText().length() > 0)
			empty = false;
		if ( _socialIssues.getText().length() > 0)
			empty = false;
		if ( _socialProvider.getText().length() > 0)
			empty = false;
		if ( _socialActs.getText().length() > 0)
			empty = false;
		if ( _crisisPlan.getText().length() > 0)
			empty = false;
		if ( _recPlan.getText().length() > 0)
			empty = false;
		if ( _PFrequency.getText().length() > 0)
			empty = false;
		if ( _PLength.getText().length() > 0)
			empty = false;
		if ( _PLocation.getText().length() > 0)
			empty = false;
		if ( _PParticipants.getText().length() > 0)
			empty = false;
		if ( _PResponsibilities.getText().length() > 0)
			empty = false;
		if ( _SFrequency.getText().length() > 0)
			empty = false;
		if ( _SLength.getText().length() > 0)
			empty = false;
		if ( _SLocation.getText().length() > 0)
			empty = false;
		if ( _SParticipants.getText().length() > 0)
			empty = false;
		if ( _SResponsibilities.getText().length() > 0)
			empty = false;
		if ( _explainPRes.getText().length() > 0)
			empty = false;
		if ( _explainMRes.getText().length() > 0)
			empty = false;
		if ( _DHSComments.getText().length() > 0)
			empty = false;
		return empty;
    }

    /**
     * Builds a new TFC with id 0, _chosenPayor and today's date, then passes the screen values in
     * the exact order of the TFC constructor; a combo with no selection yields a null status or
     * outcome, and whatever the constructor throws reaches checkValues.
     */
    private TFC readScreen() throws Exception
    {
    	return new TFC(0, _chosenPayor, new LocalDate()
    	, (TFC.Status) _status.getSelectedItem()
    	, (TFC.Outcome) _outcome.getSelectedItem()
    	, _outOther.getText(), _schName.getText()
		, _specialEd.getText(), _physician.getText()
		, _physPhone.getText(), _physAddr.getText()
		, _workerSup.getText(), _worker2.getText(), _wrkr2Phone.getText()
		, _wrkr2Addr.getText(), _wrkr2Sup.getText(), _medications.getText()
		, _allowance.getText(), _indSkills.getText(), _indProvider.getText()
		, _indActs.getText(), _recProvider.getText(), _subsProvider.getText()
		, _subsActs.getText(), _basicIssues.getText(), _basicProvider.getText()
		, _basicActs.getText(), _socialIssues.getText(), _socialProvider.getText()
		, _socialActs.getText(), _crisisPlan.getText(), _recPlan.getText()
		, _PFrequency.getText(), _PLength.getText(), _PLocation.getText()
		, _PParticipants.getText(), _PResponsibilities.getText()
		, _SFrequency.getText(), _SLength.getText(), _SLocation.getText()
		, _SParticipants.getText(), _SResponsibilities.getText()
		, _explainPRes.getText(), _explainMRes.getText(), _DHSComments.getText()
		, true );
    }

    /**
     * Clears both combos first so that a record with a null status or outcome leaves no selection
     * rather than the previous one.
     */
    private void setData(TFC tfc)
    {
        _status.setSelectedIndex(-1);
        _outcome.setSelectedIndex(-1);

        if(tfc != null)
        {
            // A null status or outcome is skipped, leaving the combo on the -1 selection made
            // above.
            if (tfc.getStatus() != null)
            	_status.setSelectedItem(tfc.getStatus());
            if (tfc.getOutcome() != null)
            	_outcome.setSelectedItem(tfc.getOutcome());
            _outOther.setText( tfc.getOutOther() );
            _schName.setText( tfc.getSchName() );
            _specialEd.setText( tfc.getSpecialEd() );
            _physician.setText( tfc.getPhysician() );
            _physPhone.setText( tfc.getPhysPhone() );
            _physAddr.setText( tfc.getPhysAddr() );
            _workerSup.setText( tfc.getWorkerSup() );
            _worker2.setText( tfc.getWorker2() );
            _wrkr2Phone.setText( tfc.getWrkr2Phone() );
            _wrkr2Addr.setText( tfc.getWrkr2Addr() );
            _wrkr2Sup.setText( tfc.getWrkr2Sup() );
            _medications.setText( tfc.getMedications() );
            _allowance.setText( tfc.getAllowance() );
            _indSkills.setText( tfc.getIndSkills() );
            _indProvider.setText( tfc.getIndProvider() );
            _indActs.setText( tfc.getIndActs() );
            _recProvider.setText( tfc.getRecProvider() );
            _subsProvider.setText( tfc.getSubsProvider() );
            _subsActs.setText( tfc.getSubsActs() );
            _basicIssues.setText( tfc.getBasicIssues() );
            _basicProvider.setText( tfc.getBasicProvider() );
            _basicActs.setText( tfc.getBasicActs() );
            _socialIssues.setText( tfc.getSocialIssues() );
            _socialProvider.setText( tfc.getSocialProvider() );
            _socialActs.setText( tfc.getSocialActs() );
            _crisisPlan.setText( tfc.getCrisisPlan() );
            _recPlan.setText( tfc.getRecPlan() );
            _PFrequency.setText( tfc.getPFrequency() );
            _PLength.setText( tfc.getPLength() );
            _PLocation.setText( tfc.getPLocation() );
            _PParticipants.setText( tfc.getPParts() );
            _PResponsibilities.setText( tfc.getPResps() );
            _SFrequency.setText( tfc.getSFrequency() );
            _SLength.setText( tfc.getSLength() );
            _SLocation.setText( tfc.getSLocation() );
            _SParticipants.setText( tfc.getSParts() );
            _SResponsibilities.setText( tfc.getSResps() );
            _explainPRes.setText( tfc.getPRes() );
            // The box is only ever ticked here, never cleared; a non-empty saved explanation ticks
            // it so that setPhoneEditable at the end keeps the text instead of erasing it.
            if (!_explainPRes.getText().isEmpty())
            {
                _phoneRes.setSelected(true);
            }
            _explainMRes.setText( tfc.getMRes() );
            // Same rule for mail: saved explanation text ticks the box so the final
            // setMailEditable call keeps the text.
            if (!_explainMRes.getText().isEmpty())
            {
                _mailRes.setSelected(true);
            }
            _DHSComments.setText( tfc.getDHSComments() );
        }
        else
        {
            _outOther.setText("");
            _schName.setText("");
            _specialEd.setText("");
            _physician.setText("");
            _physPhone.setText("");
            _physAddr.setText("");
            _workerSup.setText("");
            _worker2.setText("");
            _wrkr2Phone.setText("");
            _wrkr2Addr.setText("");
            _wrkr2Sup.setText("");
            _medications.setText("");
            _allowance.setText("");
            _indSkills.setText("");
            _indProvider.setText("");
            _indActs.setText("");
            _recProvider.setText("");
            _subsProvider.setText("");
            _subsActs.setText("");
            _basicIssues.setText("");
            _basicProvider.setText("");
            _basicActs.setText("");
            _socialIssues.setText("");
            _socialProvider.setText("");
            _socialActs.setText("");
            _crisisPlan.setText("");
            _recPlan.setText("");
            _PFrequency.setText("");
            _PLength.setText("");
            _PLocation.setText("");
            _PParticipants.setText("");
            _PResponsibilities.setText("");
            _SFrequency.setText("");
            _SLength.setText("");
            _SLocation.setText("");
            _SParticipants.setText("");
            _SResponsibilities.setText("");
            _explainMRes.setText("");
            _explainPRes.setText("");
            _DHSComments.setText("");
        }

        // Syncs both checkboxes and explanations with the loaded state; an unticked box also
        // empties its explanation here.
        setPhoneEditable();
        setMailEditable();
    }
    /**
     * The checkbox is usable only with _rw and CHARTEDIT; when ticked, the explanation is editable
     * under that same condition, and when unticked it is locked and emptied, so readScreen then
     * saves an empty explanation.
     */
    public void setPhoneEditable()
    {
        _phoneRes.setEnabled(_rw && _session.hasPerm(Session.Perm.CHARTEDIT));
        if(_phoneRes.isSelected())
        {
            _phoneRes.setSelected(true);
            _explainPRes.setEditable(_rw && _session.hasPerm(Session.Perm.CHARTEDIT));
        }
        else
        {
            _phoneRes.setSelected(false);
            _explainPRes.setEditable(false);
            _explainPRes.setText("");
        }
    }
    /**
     * Same logic as setPhoneEditable, applied to the mail checkbox and its explanation.
     */
    public void setMailEditable()
    {
        _mailRes.setEnabled(_rw && _session.hasPerm(Session.Perm.CHARTEDIT));
        if(_mailRes.isSelected())
        {
            _mailRes.setSelected(true);
            _explainMRes.setEditable(_rw && _session.hasPerm(Session.Perm.CHARTEDIT));
        }
        else
        {
            _mailRes.setSelected(false);
            _explainMRes.setEditable(false);
            _explainMRes.setText("");
        }
    }

    /**
     * No pending record from checkValues means no change; a pending record equal to the original
     * is also no change; anything else counts as a change, including a pending record when no
     * original was found.
     */
    public boolean hasChanges() throws Exception
    {
        if(_updatedTFC == null)
        {
            return false;
        }
        if(_originalTFC != null && _originalTFC.equals(_updatedTFC))
        {
            return false;
        }
        return true;
    }

    /**
     * Reloads the last loaded or applied record, or clears the form when there is none, and drops
     * the pending record so hasChanges reports false.
     */
    public void revert()
    {
        setData(_originalTFC);
        _updatedTFC = null;
    }

    /**
     * Walks _list from the last entry back, so the first match is the entry with the highest
     * index. Example: with records for payors [A, B, A] and _payor A, index 2 is returned and
     * uniquePayors holds only A, because the loop stops at the match.
     */
    private TFC findMedicaidTFC()
    {
        TFC tfc = null;

        if(_list != null)
        {
            // Collects payors only from the entries visited before a match, so when nothing
            // matches it holds every payor seen in the list.
            Set<Payor> uniquePayors = new HashSet<Payor>();
            for(int i = _list.size()-1; i >= 0; --i)
            {
                if(_list.get(i) != null)
                {
                    uniquePayors.add(_list.get(i).getPayor());
                    if(_list.get(i).getPayor().equals(_payor))
                    {
                        tfc = _list.get(i);
                        _originalTFC = tfc;
                        break;
                    }
                }
            }
            // Offers a switch only when nothing matched, the editor is writable, the list has
            // records, and _payor is still the constructed payor; after a switch that reference
            // check fails, so the recursive call below does not prompt again.
            if (tfc == null && _rw && _list.size() > 0 && uniquePayors.size() > 0 && _payor == _chosenPayor)
            {
            	// The chart's import payor takes priority; the dialog appears only when there is
            	// none.
            	Payor importPayor = _chartPanel.getImportPayor();
            	
            	if (importPayor != null) {
            		_payor = importPayor;
            	} else {
	            	_payor = TabPayorSelectionDialog.show(this,uniquePayors,_session, "TFC",_chosenPayor, _chartPanel);
	            	
            	}
        	    // Searches again only when a different payor was chosen; picking the constructed
        	    // payor again ends with no record.
        	    if (!_payor.equals(_chosenPayor))
        	    	tfc = findMedicaidTFC();
            }

            // The record found, possibly for a switched payor, also became _originalTFC, while
            // readScreen still saves under _chosenPayor.
            return tfc;
        }

        // Reached only when _list is null, in which case no record is found.
        return tfc;
    }

    /**
     * Must follow checkValues, which fills _updatedTFC; the record is appended rather than
     * replaced, so _list keeps older entries and findMedicaidTFC's backward scan finds this newest
     * one.
     */
    public void apply() throws Exception
    {
        if (hasChanges()) {
            _list.add(_updatedTFC);
            _originalTFC = _updatedTFC;
        }
        // Clearing the pending record makes a repeated apply without a new checkValues a no-op.
        _updatedTFC = null;
    }

    /**
     * When now is true and the form is blank, returns null at once and leaves _updatedTFC as it
     * was; otherwise the screen is read and any exception's message is returned as the error.
     */
    public Object checkValues(boolean now)
    {
        if(isEmpty() && now)
        {
            return null;
        }
        try
        {
            _updatedTFC = readScreen();
        }
        catch(Exception e)
        {
            return e.getMessage();
        }
        // The result of TFC.validate is the error object, and clobberCheck treats null as success.
        return _updatedTFC.validate(now);
    }

    /**
     * force skips all checks; otherwise the screen is read with now false, which bypasses the
     * blank-form shortcut. On an error the user chooses: Yes returns true to discard the changes,
     * No returns false so the editor stays open.
     */
    public boolean clobberCheck(boolean force)
    {
        if(force)
        {
                return true;
        }
        Object err = checkValues(false);
        if(err == null)
        {
            return true;
        }

        if(JOptionPane.showConfirmDialog(this,"Error: " + err.toString()
            + "\nDiscard changes?","Unable to Save",JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION)
        {
            return true;
        }

        return false;
    }
    /**
     * The editor panel itself is the component that callers place in their UI.
     */
    public JComponent getComponent()
    {
            return this;
    }
    /**
     * Reports only the write-mode flag; the CHARTEDIT permission checked elsewhere is not part of
     * this answer.
     */
    public boolean isEditable()
    {
            return _rw;
    }
}
