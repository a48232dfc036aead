/*
 * Builds and runs a Swing form for one patient's basic-information record (Basic1) under a given
 * payor, for viewing or, when rw is true, editing. init creates every widget from session lookup
 * lists, narrows the language, military-status and referral choices by comparing the reference
 * date _paDate with three cutoff dates, and wires listeners that enable or clear dependent fields.
 * It then lays the widgets out and loads the latest matching record from _list through
 * findMedicaidBasic1 and setData. checkValues turns the screen into a new Basic1 through
 * readScreen, keeps it in _updatedBasic1 and validates it; hasChanges compares it with
 * _originalBasic1, apply appends it to _list and revert reloads the original. This class fills
 * _updatedBasic1 in checkValues, so that call is expected before hasChanges or apply.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Basic1;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.data.lookups.MaritalStatus;
import dvns.milan.data.lookups.MilitaryStatus;
import dvns.milan.data.lookups.PreferredLanguages;
import dvns.milan.data.lookups.ReferralType;
import dvns.milan.data.lookups.ScreenResult;
import dvns.milan.data.lookups.ServiceFocus;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagLayout;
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
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * The widget fields used here but not declared here (_flags, _races, _alerts, _language,
 * _therapist and the rest), along with _list, _patient, _session and the two Basic1 snapshots,
 * come from Basic1Editor. This class creates those widgets, fills them and reads them back.
 */
public class Basic1Editor_Medicaid extends Basic1Editor implements Editor
    {
    // editor for the Medicaid basic information fields

    private Payor _payor;

    /**
     * Holds the payor passed to the constructor and is not reassigned afterwards, while _payor may
     * be replaced during the lookup in findMedicaidBasic1. readScreen stamps every new record with
     * this payor, and checkValues validates against its id and bill type.
     */
    private Payor _chosenPayor;

    /**
     * Reference date that decides which option sets and layout apply. It is compared against three
     * cutoffs in init and passed on to Basic1.validate.
     */
    private LocalDate _paDate;

    /**
     * True when _paDate is on or after 2016-07-01; for example, 2016-07-01 itself is not before
     * the cutoff, so the flag is true. It selects the language list, the language listeners and
     * the language row layout.
     */
    private boolean _isAfter20160701;

    /**
     * True when _paDate is on or after 2019-02-01. It decides whether the military status list
     * holds ids up to 3 or ids above 3, and setData applies the same split when loading.
     */
    private boolean _isAfterMSD;

    /**
     * True when _paDate is on or after 2020-07-16. It decides which referral list backs the
     * secondary CDC combobox.
     */
    private boolean _isAfterRefD;

    /**
     * Harmful-intent selector filled from Basic1.Harm values. It is declared here, unlike most
     * widgets, which come from the superclass.
     */
    private JComboBox _harmIntent;

    //==========
    //getFields
    //==========

    public List<JTextComponent> getFields()
    {
    // Returns null rather than an empty list when nothing is registered. init registers
    // _alertOtherDesc and _otherLang, so after construction the list holds those two fields.
    if (_fields.size() == 0) return null;
    return _fields;
    }

    //==================
    /**
    Constructor.
    @param panel the chart panel
    @param session the session
    */
    //==================

    public Basic1Editor_Medicaid(Payor payor, ChartPanel panel, Session session, Chart chart, boolean bh, boolean rw, LocalDate paDate)
        {
        // init reads _session, _patient and _list, so the superclass constructor is expected to
        // set them before init runs.
        super(panel, session, chart, bh, rw);

        _payor       = payor;

        // Both payor fields start equal; findMedicaidBasic1 may later move _payor to another payor
        // while _chosenPayor stays put.
        _chosenPayor = payor;

        // Runs after both payor fields are set, because init calls findMedicaidBasic1, which
        // compares records against _payor.
        init(session, bh, rw, paDate);
        }

     //============
    //constructor
    //============

    public Basic1Editor_Medicaid(Payor payor, Session session, Chart chart, Basic1 basic,  boolean bh, boolean rw,  LocalDate paDate, ChartPanel panel)
        {
        // The Basic1 argument goes only to the superclass. init fills the form from the record
        // returned by findMedicaidBasic1, not from this argument.
        super(session, chart, basic, bh, rw, panel);

    _payor       = payor;

    _chosenPayor = payor;

    // The same setup path as the other constructor, so both produce an identical form.
    init(session, bh, rw,paDate);
        }

    //==========
    //init
    //==========

    private void init(Session session, boolean bh, boolean rw, LocalDate paDate)
        {
        _rw             = rw;

        _bh             = bh;

        // Must not be null, because the three cutoff checks below call isBefore on it.
        _paDate = paDate;

        // Fresh list for getFields; the two text fields that init adds are the only entries.
        _fields         = new ArrayList<JTextComponent>();

        // Empty until setData loads a record. The pre-2016 language listener restores this text
        // when a language needing a specification is chosen, so switching languages away and back
        // brings the loaded text back.
        _originalOtherLanguage = "";

        // create flag checkboxes

        _flags = new JCheckBox[Basic1.FLAG_LABELS.length];

        // Checkbox i matches label i. setData reads basic.getFlag(i) into it, and readScreen packs
        // the array into a VBitSet in the same order; the race and alert loops below follow the
        // same rule.
        for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
            {
            _flags[i] = new JCheckBox(Basic1.FLAG_LABELS[i]);
            }

        // create race checkboxes

        _races = new JCheckBox[Basic1.RACE_LABELS.length];

        for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
            {
            _races[i] = new JCheckBox(Basic1.RACE_LABELS[i]);
            }

        // create alert checkboxes

        _alerts = new JCheckBox[Basic1.ALERTS_LABELS.length];

        for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++)
            {
            _alerts[i] = new JCheckBox(Basic1.ALERTS_LABELS[i]);
            }

        // create the service focuses combobox

        List serviceFoci  = new ArrayList();

        // The lookups are copied into a new list so the sort below reorders only this list, not
        // the session's.
        serviceFoci.addAll(_session.getServiceFoci());

        // Orders the service focuses by their display text, ignoring case; the therapist and
        // referral lists use the same comparator.
        Collections.sort(serviceFoci, new OrderByToStringIgnoreCase());

        _serviceFocus = new JComboBox(serviceFoci.toArray());


        // create OTHER alert field

        _alertOtherDesc = UIUtils.createTextField(40);
        _alertOtherDesc.setToolTipText("For RESTX referrals, this field should contain customer phone number, kids and ages (or \"no kids\"), and staff name at agency.");

        //create Case Number field

        _caseNumber = UIUtils.createTextField(10);

        // Registers the alert description text field in the list that getFields returns.
        _fields.add(_alertOtherDesc);

        // get therapist information

        List theseTherapists = new ArrayList(session.getPatientTherapists(_patient.getId(), new LocalDate()));

        // Finds the latest record for the payor. It may open a payor selection dialog, change
        // _payor and set _originalBasic1. Its result adds a therapist to the list below and is
        // handed to setData as the last step of init, after every listener is registered, so the
        // listeners react to the loaded values.
        Basic1 prevMedicaidBasic = findMedicaidBasic1();

        Therapist prev_ther = null;

        if (prevMedicaidBasic != null)
            {
            prev_ther = prevMedicaidBasic.getTherapist();
            }

        if (prev_ther != null)
            {
            // Keeps the previous record's therapist selectable even when the session no longer
            // lists that therapist for the patient today, so setData can select it. The match
            // depends on Therapist.equals.
            if (!theseTherapists.contains(prev_ther))
                {
                // keep the previously chosen therapist selectable

                theseTherapists.add(prev_ther);
                }
            }

        if (theseTherapists.size() > 0)
            {
            Collections.sort(theseTherapists, new OrderByToStringIgnoreCase());
            }

        // The combobox shows the sorted therapists; nothing is preselected until setData runs.
        _therapist = new JComboBox(theseTherapists.toArray());

        // create the languages combobox

        LocalDate change = DateUtils.UTF2LocalDate("2016-07-01");

        // Not-before means on-or-after: a _paDate of 2016-07-01 gives true, and 2016-06-30 gives
        // false.
        _isAfter20160701 = !_paDate.isBefore(change);

        List plangs = new ArrayList();

        // Moves the session's tenth language (index 9) to the front, then appends indexes 0 to 8.
        // For example, [L0..L9] becomes [L9, L0, ..., L8]. Entries past index 9 are left out, and
        // a session list shorter than ten entries makes subList throw.
        plangs.add(0, _session.getPreferredLanguages().get(9));

        plangs.addAll(_session.getPreferredLanguages().subList(0, 9));

        // remove language id 10 from the list prior to 7/1/2016

        if (!_isAfter20160701)
            {

            // Whether an entry is removed depends on PreferredLanguages.equals matching this newly
            // built object against the session's entry with id 10.
            plangs.remove(new PreferredLanguages(10, "0", "English"));

            }

        _language = new JComboBox(plangs.toArray());

        _englishWell = new JCheckBox("Yes");

        // before 7/1/2016 "Speaks English Well" defaults to yes and controls the language fields

        if (!_isAfter20160701)
            {
            // Before the cutoff a new form starts as speaking English well, which the block after
            // the enable section uses to freeze the language fields.
            _englishWell.setSelected(true);

            _englishWell.addActionListener(new ActionListener()
                {
                public void actionPerformed(ActionEvent ev)
                    {
                    if (_englishWell.isSelected())
                        {
                        // if englishWell is selected, freeze and clear language and _otherLang

                        _language.setEnabled(false);
                        // Index -1 clears the selection. This fires the language listener, which
                        // sees null and also freezes _otherLang.
                        _language.setSelectedIndex(-1);

                        _otherLang.setEnabled(false);
                        _otherLang.setText("");
                        }

                    else
                        {
                        // if englishWell is set to NO, enable lang and select the first entry, keep otherLang frozen and empty

                        _language.setEnabled(_rw);
                        // Index 0 is the language moved to the front above. Selecting it fires the
                        // language listener, which may enable _otherLang, so the next two lines
                        // clear and freeze it again.
                        _language.setSelectedIndex(0);

                        _otherLang.setText("");
                        _otherLang.setEnabled(false);

                        }
                    }
                });

            _language.addActionListener(new ActionListener()

                {
                public void actionPerformed(ActionEvent ev)
                    {

                    PreferredLanguages prev_lang = (PreferredLanguages)_language.getSelectedItem();

                    if (prev_lang != null)
                        {
                        // Ids 2 and 9 need a written specification, so only they enable the
                        // free-text field; every other id and a null selection freeze and clear
                        // it.
                        if (prev_lang.getId() == 2 || prev_lang.getId() == 9)
                            {
                            // languages that need a specification
                            _otherLang.setEnabled(_rw);
                            // Restores the text loaded by setData rather than leaving the field
                            // blank.
                            _otherLang.setText(_originalOtherLanguage);
                            }

                        else
                            {
                            //if anything else set, otherlang is frozen, empty
                            _otherLang.setText("");
                            _otherLang.setEnabled(false);
                            }
                        }
                    else
                        {
                        // if Null, freeze other
                        _otherLang.setText("");
                        _otherLang.setEnabled(false);
                        }

                    }

                });

            }

        else
            {
            // The rw loop below sets this again, so the final state follows rw.
            _language.setEnabled(true);

            _language.addActionListener(new ActionListener()

                {
                public void actionPerformed(ActionEvent ev)
                    {

                    PreferredLanguages prev_lang = (PreferredLanguages)_language.getSelectedItem();

                    if (prev_lang != null)
                        {
                        // On or after the cutoff the dependency is reversed: the language choice
                        // controls the English checkbox instead of the checkbox controlling the
                        // language.
                        if (prev_lang.getId() != 10)
                            {
                            // anything but id 10 enables englishWell
                            _englishWell.setEnabled(_rw);
                            }
                        else
                            {
                            // id 10 freezes and de-selects englishWell
                            _englishWell.setEnabled(false);
                            // Unchecking it keeps a record with language id 10 from also claiming
                            // to speak English well.
                            _englishWell.setSelected(false);
                            }
                        }
                    }
                });
            }

        // highest grade values

        List glist = new ArrayList();

        // Highest grade choices are 0 through 25 followed by 71, 72 and 73, which makes 29 values.
        // The spinner accepts only these values.
        for (int i = 0; i <= 25; i++)
            {
            glist.add(new Integer(i));
            }

        // Values past 25 are appended in order after 25, so spinning up from 25 reaches 71.
        glist.add(new Integer(71));

        glist.add(new Integer(72));

        glist.add(new Integer(73));

        // create the marital combobox

        List mlist  = new ArrayList();

        mlist.addAll(_session.getMaritalStatuses());

        _marital = new JComboBox(mlist.toArray());

        // create the military status combobox

        List milist  = new ArrayList();

        LocalDate change2 = DateUtils.UTF2LocalDate("2019-02-01");

        _isAfterMSD = !_paDate.isBefore(change2);

        for (MilitaryStatus ms : _session.getMilitaryStatuses())
            {
            // Each status goes into exactly one of the two sets. For example, with a _paDate of
            // 2019-01-31 the list keeps ids 1 to 3, and with 2019-02-01 it keeps ids 4 and above.
            if (!_isAfterMSD && ms.getId() <= 3) milist.add(ms);

            if (_isAfterMSD && ms.getId() > 3) milist.add(ms);
            }

        _militaryStatus = new JComboBox(milist.toArray());

        // create the screening comboboxes

        List sclist  = new ArrayList();

        sclist.addAll(_session.getScreenResults());

        // Each toArray call makes a separate array and each combobox has its own model, so the
        // four screening selections are independent.
        _mhScreen  = new JComboBox(sclist.toArray());

        _saScreen  = new JComboBox(sclist.toArray());

        _tScreen   = new JComboBox(sclist.toArray());

        _gamScreen = new JComboBox(sclist.toArray());

        // years of mental health treatment

        _mhYears = new JComboBox(Basic1.MHYears.values());

        // guardian type

        _guardian = new JComboBox(Basic1.Guardian.values());

        // create the number spinners

        _admits     = new JSpinner(new SpinnerNumberModel(0,0,99,1));

        // The four count spinners run from 0 to 99 in steps of 1, starting at 0; isEmpty treats
        // any non-zero value as entered data.
        _erAdmits   = new JSpinner(new SpinnerNumberModel(0,0,99,1));

        _suspensions  = new JSpinner(new SpinnerNumberModel(0,0,99,1));

        _runaways     = new JSpinner(new SpinnerNumberModel(0,0,99,1));

        _highestGrade = new JSpinner(new SpinnerListModel(glist));

        // The trauma and ACE scores start at -1, which the tooltips below describe as no score
        // entered; their upper bounds are 80 and 10.
        _traumaScore  = new JSpinner(new SpinnerNumberModel(-1,-1,80,1));

        _aceScore     = new JSpinner(new SpinnerNumberModel(-1,-1,10,1));

        _harmIntent     = new JComboBox(Basic1.Harm.values());

        // create the fields

        _otherLang = UIUtils.createTextField(10);

        _emergName = UIUtils.createTextField(10);

        _emergNumber = UIUtils.createTextField(10);

        _guardianName = UIUtils.createTextField(10);

        _guardianRel  = UIUtils.createTextField(10);

        _fields.add(_otherLang);   // required field

        // trauma listener

        _tScreen.addActionListener(new ActionListener()

            {
            public void actionPerformed(ActionEvent ev)
                {
                // Selecting the third screening result (index 2) freezes the trauma score. Any
                // other choice, including none, re-enables it when the form is editable. setData's
                // selection fires this too, so a loaded record decides the final state.
                if (_tScreen.getSelectedIndex() == 2) // index 2 disables the trauma score
                    {
                    _traumaScore.setEnabled(false);
                    }
                else
                    {
                    // Uses _rw rather than rw and bh, matching the trauma score's rw-only setting
                    // in the enable section.
                    _traumaScore.setEnabled(_rw);
                    }
                }
            });

        _traumaScore.setToolTipText("<html>**NOTE: Trauma scores will start being uploaded as of July 1st 2016 ** <br>" +
                                    " Default score: -1(which means no score entered) <br>" +
                                    " Valid Scores: <br>" +
                                    " *Child (ages3-17): 0-60 <br>" +
                                    " *Adult (ages 18+): 0-80</html>");

        _aceScore.setToolTipText("<html>**NOTE: ACE scores will be required for adults (18+) as of June 1st 2019 ** <br>" +
                                  " Default score: -1 (which means no score entered) <br>" +
                                  " Valid Scores: 0-10</html>");

        // The ToolTipManager is shared across the whole application, so this 15-second dismiss
        // delay applies to every tooltip, not just this form's.
        ToolTipManager.sharedInstance().setDismissDelay(15000);

        // create the CDC referrals

        List refslist = new ArrayList();

        refslist.addAll(_session.getReferralTypes());

        Collections.sort(refslist, new OrderByToStringIgnoreCase());

        LocalDate july162020 = DateUtils.UTF2LocalDate("2020-07-16");

        // Same on-or-after rule: a _paDate of 2020-07-16 gives true.
        _isAfterRefD = !_paDate.isBefore(july162020);

        ReferralType resPreg4En  = new ReferralType(46, "91", "ResTx Preg IV >7");
        ReferralType resPreg4 = new ReferralType(47, "92", "ResTx Preg IV <7");
        ReferralType resPreg3 = new ReferralType(48, "93", "ResTx Preg >7");
        ReferralType resPreg2 = new ReferralType(49, "94", "ResTx Preg <7");
        ReferralType resIV = new ReferralType(50, "95", "ResTx IV");
        ReferralType resOther = new ReferralType(51, "96", "ResTx Other");


        ReferralType htsMod = new ReferralType(43, "60", "HH-Mod");
        ReferralType htsHigh = new ReferralType(44, "61", "HH-High");
        ReferralType htsOut = new ReferralType(45, "62", "HH-out");

        // Before the referral cutoff, the secondary list is built now, while it still holds every
        // referral type.
        if (!_isAfterRefD) _cdcSecondary    = new JComboBox(refslist.toArray());

        refslist.remove(resPreg4En);
        refslist.remove(resPreg4);
        refslist.remove(resPreg3);
        refslist.remove(resPreg2);
        refslist.remove(resIV);
        refslist.remove(resOther);

        // On or after the cutoff, the secondary list is built after the six ResTx types are
        // removed. For example, a _paDate of 2020-07-15 still offers them as secondary choices.
        if (_isAfterRefD) _cdcSecondary    = new JComboBox(refslist.toArray());

        refslist.remove(htsMod);
        refslist.remove(htsHigh);
        refslist.remove(htsOut);

        // The primary list never offers the six ResTx types or the three HH types, whatever the
        // date. Each removal depends on ReferralType.equals matching these locally built objects
        // against the session's entries.
        _cdcPrimary        = new JComboBox(refslist.toArray());

        _cdcPrimaryNumber  = UIUtils.createTextField(10);

        _cdcSecondaryNumber= UIUtils.createTextField(10);

        // Non-editable comboboxes allow only listed choices. For such comboboxes, setSelectedItem
        // leaves the current selection unchanged when the item is not in the list.
        _cdcPrimary.setEditable(false);

        _cdcSecondary.setEditable(false);

        //---------
       // layout
        //---------

        setLayout(new GridBagLayout());

        // Every section goes into this inner panel, which is wrapped in a scroll pane at the end
        // of the layout.
        JPanel panel  = new JPanel(new GridBagLayout());

        // layout race panel (add for density)

        JPanel rn = new JPanel(new GridBagLayout());

        for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
            {
            // All races sit in a single row, one column per label; the flags below use the same
            // pattern.
            rn.add(_races[i], new GBC(i, 0, 1,1, 0,0,GBC.WEST,GBC.NONE));
            }

        // layout flags panel (add for density)

        JPanel mnpan = new JPanel(new GridBagLayout());

        for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
            {
            mnpan.add(_flags[i], new GBC(i, 0, 1,1, 0,0,GBC.WEST,GBC.NONE));
            }

        // layout the alerts panel in separate sub-panel

        // create CDC checkbox  at the end of the row

        JPanel cdcForm = new JPanel(new GridBagLayout());

        _CDC = new JCheckBox("CDC");

        int cdcC = 0; int cdcR = 0;

        cdcForm.add(_CDC, new GBC(cdcC, cdcR, 1, 1, 0,0,GBC.WEST,GBC.NONE));

        cdcForm.add(_alertOtherDesc, new GBC(cdcC+1, cdcR, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        JPanel alertPanel = new JPanel(new GridBagLayout());

        alertPanel.setBorder(new TitledBorder("Alerts"));

        // i is declared outside the loop because the enable loops further down reuse it. cc and cr
        // keep their final values so the CDC sub-panel can be placed after the last alert.
        int i = 0, cc = 0, cr = 0;

        // four alerts per row
        for (; i < Basic1.ALERTS_LABELS.length; i++)
            {
            // Column = index minus four times the row. For example, i = 5 with cr = 1 gives column
            // 1.
            cc = i - ((cr) * 4);

            alertPanel.add(_alerts[i], new GBC(cc, cr, 1, 1, 0,0,GBC.WEST,GBC.NONE));

            // The row advances after every fourth alert. With 8 alerts the loop ends at cc = 3 and
            // cr = 2, so the CDC sub-panel lands at (4, 2) on a row of its own. With 6 alerts it
            // ends at cc = 1 and cr = 1 and lands at (2, 1) beside the alerts.
            if (((i + 1) % 4) == 0) cr++;
            }

        // Spans two columns starting just right of the last alert's column.
        alertPanel.add(cdcForm, new GBC(cc+1, cr, 2, 1, 1,0,GBC.WEST,GBC.NONE));

        _CDC.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent ev)
                {
                // Recomputes whether the alert description can be edited and clears it when CDC is
                // unchecked.
                setCDCEditable();
                }
            });

        // create CDC panel

        JPanel cdcPanel = new JPanel(new GridBagLayout());

        cdcPanel.setBorder(new TitledBorder("CDC Referrals"));

        int r = 0;

        cdcPanel.add(new JLabel("*PRIMARY"), new GBC(0, r, 1, 1, 0,0,GBC.WEST,GBC.NONE));

        cdcPanel.add(_cdcPrimary, new GBC(1, r, 1, 1, 0,0,GBC.WEST,GBC.NONE));

        cdcPanel.add(new JLabel("Agency NPI"), new GBC(2, r, 1, 1, 0,0,GBC.WEST,GBC.NONE));

        cdcPanel.add(_cdcPrimaryNumber, new GBC(3, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        r++;

        cdcPanel.add(new JLabel("*SECONDARY"), new GBC(0,r, 1, 1, 0,0,GBC.WEST,GBC.NONE));

        cdcPanel.add(_cdcSecondary, new GBC(1, r, 1, 1, 0,0,GBC.WEST,GBC.NONE));

        cdcPanel.add(new JLabel("Agency NPI"), new GBC(2, r, 1, 1, 0,0,GBC.WEST,GBC.NONE));

        cdcPanel.add(_cdcSecondaryNumber, new GBC(3, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        // create CONFIDENTIAL CASE NUMBER

        r = 0;

        JPanel casePanel = new JPanel(new GridBagLayout());

        // Here r is used as the column index, so the label and field share row 0 in columns 0 and
        // 1.
        casePanel.add(new JLabel("Family ID, DOC # or DHS Case Number "), new GBC(r, 0, 1, 1, 0,0,GBC.WEST,GBC.HORIZONTAL));

        casePanel.add(_caseNumber, new GBC(r+1, 0, 1, 1, 0,0,GBC.WEST,GBC.HORIZONTAL));

        // layout the screening panel

        JPanel screenPanel = new JPanel(new GridBagLayout());

        screenPanel.setBorder(new TitledBorder("Screening"));

        r = 0;

        screenPanel.add(new JLabel("*MENTAL HEALTH"), new GBC(0, r, 1,1, 0,0,GBC.WEST,GBC.NONE));

        screenPanel.add(_mhScreen,                    new GBC(1, r, 1,1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        screenPanel.add(new JLabel("*SUBSTANCE"),     new GBC(2, r, 1,1, 0,0,GBC.WEST,GBC.NONE));

        screenPanel.add(_saScreen,                    new GBC(3, r, 1,1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        screenPanel.add(new JLabel("*TRAUMA"),        new GBC(4, r, 1,1, 0,0,GBC.WEST,GBC.NONE));

        screenPanel.add(_tScreen,                     new GBC(5, r, 1,1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        screenPanel.add(new JLabel("Gambling"),       new GBC(6, r, 1,1, 0,0,GBC.WEST,GBC.NONE));

        screenPanel.add(_gamScreen,                   new GBC(7, r, 1,1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        // trauma score

        r++;

        screenPanel.add(new JLabel("Trauma Score"), new GBC(0, r, 1,1, 0,0,GBC.WEST,GBC.NONE));

        screenPanel.add(_traumaScore,               new GBC(1, r, 1,1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        // ACE score

        screenPanel.add(new JLabel("ACE Score"),    new GBC(2, r, 1,1, 0,0,GBC.WEST,GBC.NONE));

        screenPanel.add(_aceScore,                  new GBC(3, r, 1,1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        // harmful intent

        screenPanel.add(new JLabel("*HARMFUL INTENT"),  new GBC(4, r, 1,1, 0,0,GBC.WEST,GBC.NONE));

        screenPanel.add(_harmIntent, new GBC(5, r, 1,1, 1,0, GBC.WEST, GBC.HORIZONTAL));

        //---------------------
       // lay out basic panel
       //---------------------

        JPanel basicPanel  = new JPanel(new GridBagLayout());

        basicPanel.setBorder(new TitledBorder("Basic Information"));

        r = 0;

        basicPanel.add(new JLabel("Emergency Contact"), new GBC(0, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_emergName,                      new GBC(1, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("Emergency Number"),  new GBC(2, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_emergNumber,                    new GBC(3, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("Highest Grade"),     new GBC(4, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_highestGrade,                   new GBC(5, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        r++;

        basicPanel.add(new JLabel("Guardian Type"), new GBC(0, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_guardian,                   new GBC(1, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("Guardian Name"), new GBC(2, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_guardianName,               new GBC(3, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("Guardian Relation"), new GBC(4, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_guardianRel,                    new GBC(5, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        r++;

        basicPanel.add(new JLabel("Marital Status"), new GBC(0, r, 1, 1,  1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_marital,                     new GBC(1, r, 1, 1,  1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("TX Years"),       new GBC(2, r, 1, 1,  1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_mhYears,                     new GBC(3, r, 1, 1,  1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("Military Status"),new GBC(4, r, 1, 1,  1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_militaryStatus,              new GBC(5, r, 1, 1,  1,0,GBC.WEST,GBC.HORIZONTAL));

        r++;

        // the language row layout depends on the date

        if (!_isAfter20160701)
            {
            basicPanel.add(new JLabel("Speaks English Well"), new GBC(0, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

            basicPanel.add(_englishWell,                      new GBC(1, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

            basicPanel.add(new JLabel("Preferred Lang"),      new GBC(2, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

            basicPanel.add(_language,                         new GBC(3, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

            basicPanel.add(new JLabel("Specify Lang"),        new GBC(4, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

            basicPanel.add(_otherLang,                        new GBC(5, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));
            }

        else
            {
            basicPanel.add(new JLabel("Preferred Lang"),      new GBC(0, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

            basicPanel.add(_language,                         new GBC(1, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

            basicPanel.add(new JLabel("Speaks English Well"), new GBC(2, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

            basicPanel.add(_englishWell,                      new GBC(3, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));
            }

        r++;

        basicPanel.add(new JLabel("Admissions"), new GBC(0,r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_admits,                  new GBC(1, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("ER Admissions"), new GBC(2,r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_erAdmits,                new GBC(3, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("Lead Therapist"), new GBC(4, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_therapist,                   new GBC(5, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        r++;

        basicPanel.add(new JLabel("Youth Suspensions"), new GBC(0, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_suspensions,                    new GBC(1, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("Youth Runaways"),    new GBC(2, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_runaways,                       new GBC(3, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(new JLabel("*SERVICE FOCUS"),        new GBC(4, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(_serviceFocus,                       new GBC(5, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        r++;

        basicPanel.add(new JLabel("*RACE"), new GBC(0, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(rn,                  new GBC(1, r, 5, 1, 1,0,GBC.WEST,11));

        r++;

        basicPanel.add(new JLabel("Misc"), new GBC(0, r, 1, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        basicPanel.add(mnpan,              new GBC(1, r, 5, 1, 1,0,GBC.WEST,11));

        r++;

        basicPanel.add(screenPanel,              new GBC(0, r, 6, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        r++;

        basicPanel.add(alertPanel,              new GBC(0, r, 6, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        r++;

        basicPanel.add(cdcPanel, new GBC(0, r, 6, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        r++;

        basicPanel.add(casePanel, new GBC(0, r, 6, 1, 1,0,GBC.WEST,GBC.HORIZONTAL));

        // add to panel

        panel.add(basicPanel, new GBC(0, 0, 1, 1, 0,0,GBC.WEST,GBC.BOTH));

        // Weights of 1,1 with BOTH fill let the scroll pane take all the space this panel gets.
        add(new JScrollPane(panel), new GBC(0, 0, 1,1, 1,1,GBC.WEST,GBC.BOTH));

        //------------------------
        // ENABLE/DISABLE FIELDS
       //-----------------------

        // checkboxes

        for (i = 0; i < Basic1.RACE_LABELS.length; i++)
            {
            _races[i].setEnabled(rw);
            }

        for (i = 0; i < Basic1.FLAG_LABELS.length; i++)
            {
            _flags[i].setEnabled(rw);
            }

        _highestGrade.setEnabled(rw);

        _militaryStatus.setEnabled(rw);

        _mhYears.setEnabled(rw);

        _therapist.setEnabled(rw);

        _admits.setEnabled(rw);

        _erAdmits.setEnabled(rw);

        _suspensions.setEnabled(rw);

        _runaways.setEnabled(rw);

        _guardian.setEnabled(rw);

        _marital.setEnabled(rw);

        _englishWell.setEnabled(rw);

        _language.setEnabled(rw);

        _otherLang.setEditable(rw);

        _alertOtherDesc.setEditable(rw);

        _emergName.setEditable(rw);

        _emergNumber.setEditable(rw);

        _guardianName.setEditable(rw);

        _guardianRel.setEditable(rw);

        _serviceFocus.setEnabled(rw);

        _traumaScore.setEnabled(rw);

        // The ACE score can be edited only on editable forms for patients aged 18 or more; younger
        // patients keep whatever value setData puts there.
        _aceScore.setEnabled(rw && (_patient.getAge() >= 18)); // ACE scores only for adults 18+

        _harmIntent.setEnabled(rw);

        for (i = 0; i < Basic1.ALERTS_LABELS.length; i++)
            {
            // Alerts, screenings, the case number and the CDC referral fields need both rw and bh,
            // unlike the basic fields above, which need only rw.
            _alerts[i].setEnabled(rw && bh);
            }

        _mhScreen.setEnabled(rw && bh);
        _saScreen.setEnabled(rw && bh);
        _tScreen.setEnabled(rw && bh);
        _gamScreen.setEnabled(rw && bh);

        _caseNumber.setEditable(rw && bh);

        _cdcPrimary.setEnabled(rw && bh);
        _cdcSecondary.setEnabled(rw && bh);

        _cdcPrimaryNumber.setEditable(rw && bh);
        _cdcSecondaryNumber.setEditable(rw && bh);

        // set all language fields and otherLang freeze/enabling according to englishWell

        if (!_englishWell.isSelected()) // NOT SELECTED
            {
            // The checkbox state at this point is its initial default: selected before the 2016
            // cutoff and unselected after it. So this branch runs for later dates and the else
            // branch for earlier ones.
            _language.setEnabled(rw);

            PreferredLanguages prev_lang = (PreferredLanguages)_language.getSelectedItem();

            if (prev_lang != null)
                {
                if (prev_lang.getId() == 2 || prev_lang.getId() == 9) // languages that need a specification activate otherLang
                    {
                    _otherLang.setEnabled(rw);
                    }
                else
                    {
                    _otherLang.setEnabled(false);      //else freeze otherLang and set to ""
                    _otherLang.setText("");
                    }
                }
            else
                {
                _otherLang.setEnabled(false);          // else freeze otherLang and set to ""
                _otherLang.setText("");
                }
            }

        else    // englishWell IS SELECTED
            {
            // Clearing the language fires the pre-cutoff language listener with a null selection,
            // which also freezes and clears _otherLang.
            _language.setEnabled(false);           // freeze language and selection is null (frozen)
            _otherLang.setEnabled(false);          // freeze otherLang
            _language.setSelectedIndex(-1);
            _otherLang.setText("");
            }

        //------------------
        // SET FORM CONTENT
        //------------------

        setData(prevMedicaidBasic);
        }

    //==================
    /**
    Objects actions. Used to tell object it's client changed.
    */
    //==================

    public void changeClient()
        {
        }

    //=========
    // runReport
    //==========

    public void runReport(ReportStruct.ReportType rtype, Query logQuery)
        {
        }

    //=============
    /**
    Indicates whether the editor has changes.
    @return boolean. true = has changes.
    */
    //============

    public boolean hasChanges() throws Exception
        {
        // With no record read from the screen there is nothing to save.
        if (_updatedBasic1 == null) return false;

        // Relies on Basic1.equals. When no original exists, any record read from the screen counts
        // as a change.
        if (_originalBasic1 != null && _originalBasic1.equals(_updatedBasic1))
            {
            return false;
            }

        return true;
        }

    //============
    /**
    Reverts the form to the original data.
    */
    //============

    public void revert()
        {
        // A null original resets the form to the blank defaults, including the patient's QA
        // therapist and, outside the BH tab, the default service focus.
        setData(_originalBasic1);

        // Drops the pending record so hasChanges reports false until checkValues reads the screen
        // again.
        _updatedBasic1 = null;
        }

    //===============
    // findMedicaidBasic1
    //===============

    /**
     * Returns the latest entry for the payor; when there is none, another payor may be chosen and searched for.
     *
     * @return the basic object (or null)
     */

    private Basic1 findMedicaidBasic1()
        {
        Basic1 basic = null;

        // A null list leaves the result null, so the form starts blank.
        if (_list != null)
            {
            Set payors = new HashSet();

            // Scans from the end backwards, so the match is the entry nearest the end of the list;
            // apply appends new records there. For example, with [A1, B1, A2] and payor A, the
            // match is A2.
            for (int i = _list.size()-1; i >= 0; i--) {
               if (_list.get(i)!=null) {
                  // Null entries are skipped. Because the loop breaks on a match, the set holds
                  // only payors from the entries scanned so far; with no match it holds every
                  // payor in the list.
                  payors.add(_list.get(i).getPayor());

                  // The comparison uses Payor.equals against the current _payor, which a recursive
                  // call may have changed.
                  if (_list.get(i).getPayor().equals(_payor))
                      {
                      basic = _list.get(i);

                      // Side effect: hasChanges and revert later use this match as the original.
                      _originalBasic1 = basic;

                      break;
                      }
                   }
                 }

            // Read-only forms never prompt; they show a blank form when the payor has no record.
            if (basic == null && _rw)
                {
                // A list holding only null entries leaves the payor set empty, so no prompt
                // appears.
                if (_list.size() > 0 && payors.size() > 0)
                    {
                    // prompt user for record to edit...

                    Payor importRecord = _chartPanel.getImportPayor();

                    // An import payor from the chart panel takes priority over asking the user.
                    // Example: with [A1, B1, A2] and payor C, the set is {A, B}. Picking B makes
                    // the next pass scan A2 and then return B1, while readScreen still stamps new
                    // records with C.
                    if (importRecord != null) {
                        _payor = importRecord;
                    } else {
                        _payor = TabPayorSelectionDialog.show
                                    (this,
                                     payors,
                                     _session,
                                     "BASIC",
                                     _chosenPayor,
                                      _chartPanel);
                    }

                    // Recursion ends when the chosen or imported payor equals _chosenPayor or has
                    // no record; otherwise the next pass finds its record. If the dialog returns
                    // null, this line throws.
                    if (!_payor.equals(_chosenPayor) && payors.contains(_payor))
                        {
                        return findMedicaidBasic1();
                        }

                    }

                }
            }
        return basic;
        }

    //==========
    //apply
    //==========

    /**
    Applies changes to the editor's data.
    */

    public void apply() throws Exception
        {
        // apply changes to client in the cache

        if (hasChanges())
            {
            // Appends the new record, so findMedicaidBasic1 will find it first on a later scan
            // from the end.
            _list.add(_updatedBasic1);

            // The saved record becomes the baseline for the next hasChanges comparison.
            _originalBasic1 = _updatedBasic1;
            }

        // Cleared whether or not anything was saved, so a repeat apply adds nothing until
        // checkValues runs again.
        _updatedBasic1 = null;

        }

    //========================
    // mutator/accessor - CDC
    //========================

    /**
    Enables the CDC checkbox; _alertOtherDesc is editable only while CDC is selected.
    */

    public void setCDCEditable()
        {
        // The CDC checkbox itself can be used only on editable BH forms.
        _CDC.setEnabled(_rw && _bh);

        // The alert description follows the checkbox: editable while checked when rw is true,
        // frozen and emptied when unchecked.
        if (_CDC.isSelected())
            {
            _CDC.setSelected(true);
            _alertOtherDesc.setEditable(_rw);
            }
        else
            {
            _CDC.setSelected(false);
            _alertOtherDesc.setEditable(false);
            // setData checks CDC before calling this method whenever loaded alert text exists, so
            // the loaded text is not erased here.
            _alertOtherDesc.setText("");
            }
        }

    //=============
    // checkValues
    //=============

    /**
    Returns null if the edit are ok, else returns the error message as an object.
    SERVES TO VALIDATE DATA
    */

    public Object checkValues(boolean verbose)
        {
        try {
            // With no record list there is nothing to validate, so the result means no error.
            if (_list == null) return null;
            // An untouched screen passes without building a record, and _updatedBasic1 keeps
            // whatever it held before.
            if (isEmpty()) return null;
            // readScreen may show warning dialogs. Its exceptions are returned as their message
            // text, which callers treat as the validation error.
            _updatedBasic1 = readScreen();
        } catch (Exception e) {return e.getMessage(); }

        // Set only when the chosen payor bills as OKDMH or OKMEDICAID and the patient holds either
        // bill type today. For example, an OKMEDICAID payor with a patient who has OKDMH today
        // gives true.
        boolean dmhBill = false;

        // true if the payor is OKDMH/OKMEDICAID and the patient currently has one of those bill types

        if ((_chosenPayor.getBillType() == Payor.BillType.OKDMH || _chosenPayor.getBillType() == Payor.BillType.OKMEDICAID)
                    && (_session.hasBillType(_patient, new LocalDate(), Payor.BillType.OKDMH)
                        || _session.hasBillType(_patient, new LocalDate(), Payor.BillType.OKMEDICAID)))
            {
            dmhBill = true;
            }

        // Validation is done by Basic1.validate against the chosen payor, not the payor whose
        // record was loaded; per this method's contract, null means the data is acceptable.
        return _updatedBasic1.validate
                                 (_chosenPayor.getId(),
                                  verbose,
                                  dmhBill,
                                  _bh,
                                  _patient,
                                  _paDate);
        }

    //============
    // clobberCheck
    //=============

    /**
    Prompts usesr if they want to discard chanages if any otherwise returns true.
    @param boolean force true to not prompt.
    */

    public boolean clobberCheck(boolean force)
        {
        // Forcing skips validation and the prompt entirely.
        if (force) return true;

        // Runs the full check quietly; it also rebuilds _updatedBasic1 and can pop readScreen's
        // warnings.
        Object msg = checkValues(false);

        if (msg == null) return true;

        // Only a Yes answer allows discarding; No or closing the dialog keeps the editor open.
        return JOptionPane.showConfirmDialog(this, "Error: " + msg.toString() + "\nDiscard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        }

    // checks whether the screen is empty

    private boolean isEmpty() throws Exception
        {
        // Starts as clean and turns false on any entered value. Some checks return false at once
        // instead, so checkValues always goes on to build the record when those widgets hold a
        // selection.
        boolean clean = true;

        for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
            {
            if (_races[i].isSelected()) clean = false;
            }

        for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
            {
            if (_flags[i].isSelected()) clean = false;
            }

        for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++)
            {
            if (_alerts[i].isSelected()) clean = false;
            }

        if (((Number)_admits.getValue()).intValue() != 0) clean = false;

        if (((Number)_erAdmits.getValue()).intValue() != 0) clean = false;

        if (((Number)_suspensions.getValue()).intValue() != 0) clean = false;

        if (((Number)_runaways.getValue()).intValue() != 0) clean = false;

        if (((Number)_highestGrade.getValue()).intValue() != 0) clean = false;

        // Any selection here ends the scan immediately; the four screening checks and the alert
        // description below do the same.
        if (_militaryStatus.getSelectedIndex() != -1) return false; // so that _updatedBasic1 gets set

        if (_serviceFocus.getSelectedItem() != null) clean = false;

        if (_mhScreen.getSelectedIndex() != -1) return false;

        if (_saScreen.getSelectedIndex() != -1) return false;

        if (_tScreen.getSelectedIndex() != -1) return false;

        // setData(null) selects index 2 here, so when that result exists a blank new form reaches
        // this check with a selection and counts as not empty.
        if (_gamScreen.getSelectedIndex() != -1) return false;

        if (_otherLang.getText().length() > 0) clean = false;

        if (_alertOtherDesc.getText().length() > 0) return false;

        if (_emergName.getText().length() > 0) clean = false;

        if (_emergNumber.getText().length() > 0) clean = false;

        if (_guardianName.getText().length() > 0) clean = false;

        if (_guardianRel.getText().length() > 0) clean = false;

        if (_caseNumber.getText().length() > 0) clean = false;

        if (_marital.getSelectedItem() != null) clean = false;

        if (_mhYears.getSelectedItem() != null) clean = false;

        if (_therapist.getSelectedItem() != null) clean = false;

        if (_guardian.getSelectedItem() != null) clean = false;

        // Unchecked counts as entered data because blank forms default to checked.
        if (!_englishWell.isSelected()) clean = false;

        if (_language.getSelectedItem() != null) clean = false;

        if (_cdcPrimary.getSelectedItem() != null) clean = false;

        if (_cdcSecondary.getSelectedItem() != null) clean = false;

        if (_cdcPrimaryNumber.getText().length() > 0) clean = false;

        if (_cdcSecondaryNumber.getText().length() > 0) clean = false;

        // Combobox checks use null or -1 as the untouched state, and text fields use an empty
        // string.
        return clean;
        }

    //========
    // accessor
    //========

    public JComponent getComponent()
        {
        // The editor is itself the Swing component that callers embed.
        return this;
        }

    public boolean isEditable()
        {
        // Reports the rw flag given at construction.
        return _rw;
        }

    //=========
    // setForm
    //=========

    private void setData(Basic1 basic)
        {
        // A record copies every field onto the screen; null resets the form to new-record
        // defaults. Both paths end by recomputing the CDC field state.
        if (basic!=null) {

        for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
            {
            _races[i].setSelected(basic.getRace(i));
            }

        for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
            {
            _flags[i].setSelected(basic.getFlag(i));
            }

        for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++)
            {
            _alerts[i].setSelected(basic.getAlerts(i));
            }

        // A referral missing from its list, such as a ResTx type after the referral cutoff, leaves
        // the current selection unchanged.
        _cdcPrimary.setSelectedItem(basic.getCDCPrimary());

        _cdcSecondary.setSelectedItem(basic.getCDCSecondary());

        _admits.setValue(basic.getAdmits());

        _erAdmits.setValue(basic.getERAdmits());

        _suspensions.setValue(basic.getSuspensions());

        _runaways.setValue(basic.getRunaways());

        // SpinnerListModel accepts only values in the grade list, so a stored grade outside 0 to
        // 25 and 71 to 73 makes setValue throw IllegalArgumentException.
        _highestGrade.setValue(new Integer(basic.getHighestGrade()));

        // Cleared first so that a stored status from the other date range leaves no selection
        // rather than the previous one.
        _militaryStatus.setSelectedIndex(-1);

        if (basic.getMilitaryStatus()!=null)
            {
            if (_isAfterMSD)
                {
                if (basic.getMilitaryStatus().getId() > 3) _militaryStatus.setSelectedItem(basic.getMilitaryStatus());
                }
            else
                {
                if (basic.getMilitaryStatus().getId() <= 3) _militaryStatus.setSelectedItem(basic.getMilitaryStatus());
                }
            }

        _englishWell.setSelected(basic.speaksEnglishWell());

        // Cleared first so a null language leaves no selection. Both selections fire the language
        // listener, which may change _otherLang before its text is set below.
        _language.setSelectedIndex(-1);

        if (basic.getLanguage()!=null)
            {
            _language.setSelectedItem(basic.getLanguage());
            }

        // Stored before the text is set so the pre-cutoff listener can restore it on later
        // language changes; the next line fixes the field's text whatever the listener did.
        _originalOtherLanguage= basic.getOtherLang();

        _otherLang.setText(basic.getOtherLang());

        _alertOtherDesc.setText(basic.getAlert());

       ////////////////////////////////////////////
      // If they have an alertotherdesc listed, it needs to be checked as CDC.
     ///////////////////////////////////////////

        if (!_alertOtherDesc.getText().isEmpty()) {

            // Must happen before setCDCEditable runs at the end, which would otherwise clear the
            // loaded alert text.
            _CDC.setSelected(true);
        }

     //////////////////////////////////////////////

        _serviceFocus.setSelectedItem(basic.getServiceFocus());

        _emergName.setText(basic.getEmergName());

        _emergNumber.setText(basic.getEmergNumber());

        _guardianName.setText(basic.getGuardianName());

        _guardianRel.setText(basic.getGuardianRel());

        _caseNumber.setText(basic.getCaseNumber());

        _marital.setSelectedItem(basic.getMarital());

        _mhYears.setSelectedItem(basic.getMHYears());

        _therapist.setSelectedItem(basic.getTherapist());

        _guardian.setSelectedItem(basic.getGuardian());

        _cdcPrimaryNumber.setText(basic.getCDCPrimaryNumber());

        _cdcSecondaryNumber.setText(basic.getCDCSecondaryNumber());

        _mhScreen.setSelectedItem(basic.getMentalHealthScreenResult());

        _saScreen.setSelectedItem(basic.getSubstanceAbuseScreenResult());

        _tScreen.setSelectedItem(basic.getTraumaScreenResult());     // SET

        _gamScreen.setSelectedItem(basic.getGamblingScreenResult());

        _traumaScore.setValue(basic.getTScore());                    // SET

        _aceScore.setValue(basic.getACEScore());                     // SET

        _harmIntent.setSelectedItem(basic.getHarm());

        } else {

        // Blank defaults: every checkbox is cleared, screenings and referrals have no selection,
        // counts and grade are 0, and the trauma score is -1.
        for (int i = 0; i < Basic1.RACE_LABELS.length; i++)
            {
            _races[i].setSelected(false);
            }

        for (int i = 0; i < Basic1.FLAG_LABELS.length; i++)
            {
            _flags[i].setSelected(false);
            }

        for (int i = 0; i < Basic1.ALERTS_LABELS.length; i++)
            {
            _alerts[i].setSelected(false);
            }

        _cdcPrimary.setSelectedIndex(-1);

        _cdcSecondary.setSelectedIndex(-1);

        _mhScreen.setSelectedIndex(-1);

        _saScreen.setSelectedIndex(-1);

        _tScreen.setSelectedIndex(-1);

        // -1 is the no-score value noted in the trauma tooltip. The ACE spinner is left with its
        // current value in this branch.
        _traumaScore.setValue(-1);

        _gamScreen.setSelectedIndex(2); // gambling defaults to the third screen result

        _cdcPrimaryNumber.setText("");

        _cdcSecondaryNumber.setText("");

        _admits.setValue(0);

        _erAdmits.setValue(0);

        _suspensions.setValue(0);

        _runaways.setValue(0);

        _highestGrade.setValue(new Integer(0));

        _militaryStatus.setSelectedIndex(-1);

        _otherLang.setText("");

        _alertOtherDesc.setText("");

        _emergName.setText("");

        _emergNumber.setText("");

        _guardianName.setText("");

        _guardianRel.setText("");

        _caseNumber.setText("");

        _marital.setSelectedIndex(-1);

        _mhYears.setSelectedIndex(-1);

        _guardian.setSelectedIndex(-1);

        _language.setSelectedIndex(-1);

        _englishWell.setSelected(true);

        // A new form preselects the patient's QA therapist; when that therapist is not in the
        // list, the selection is left unchanged.
        _therapist.setSelectedItem(_patient.getTherapistQA());

        _harmIntent.setSelectedIndex(-1);

            if (_bh)                   // outside the BH tab a default service focus is set
                {
                _serviceFocus.setSelectedIndex(-1);
                }
            else
                {
                _serviceFocus.setSelectedItem(_session.getServiceFocus(6));
                }

        }

        // Runs for both branches so the alert description's editability matches the CDC checkbox
        // after any load.
        setCDCEditable();

        }

    //=========
    // readScreen
    //=========

    private Basic1 readScreen() throws Exception
        {
        // Each bit set packs one checkbox array in its index order, the same order setData uses to
        // unpack it.
        VBitSet flags = new VBitSet(_flags);

        VBitSet races = new VBitSet(_races);

        VBitSet alerts = new VBitSet(_alerts);

        // An unselected combobox yields null for its field, and the casts assume every list holds
        // only its lookup type.
        ReferralType primary = (ReferralType)_cdcPrimary.getSelectedItem();

        ReferralType secondary =(ReferralType) _cdcSecondary.getSelectedItem();

        Number admits = (Number)_admits.getValue();

        Number erAdmits = (Number)_erAdmits.getValue();

        Number suspensions = (Number)_suspensions.getValue();

        Number runaways = (Number)_runaways.getValue();

        Number highestGrade = (Number)_highestGrade.getValue();

        MaritalStatus marital = (MaritalStatus)_marital.getSelectedItem();

        Basic1.MHYears mhYears = (Basic1.MHYears)_mhYears.getSelectedItem();

        Therapist therapist = (Therapist)_therapist.getSelectedItem();

        Basic1.Guardian guardian = (Basic1.Guardian)_guardian.getSelectedItem();

        String primaryNum = _cdcPrimaryNumber.getText();

        String secondaryNum = _cdcSecondaryNumber.getText();

        PreferredLanguages language = (PreferredLanguages)_language.getSelectedItem();

        MilitaryStatus militaryStatus = (MilitaryStatus)_militaryStatus.getSelectedItem();

        ServiceFocus serviceFocus = (ServiceFocus)_serviceFocus.getSelectedItem();

        ScreenResult mhScreen = (ScreenResult)_mhScreen.getSelectedItem();

        ScreenResult saScreen = (ScreenResult)_saScreen.getSelectedItem();

        ScreenResult tScreen = (ScreenResult)_tScreen.getSelectedItem();

        ScreenResult gamScreen = (ScreenResult)_gamScreen.getSelectedItem();

        Number traumaScore = (Number)_traumaScore.getValue();

        Number aceScore = (Number)_aceScore.getValue();

        Basic1.Harm harmIntent = (Basic1.Harm)_harmIntent.getSelectedItem();

        // final and last thing

        LocalDate now = new LocalDate();

        // The warnings below compare today with this discharge date.
        LocalDate disch = _patient.getDischarged();

        // Today before the discharge date means the client is not discharged yet, and referral 21
        // is only for discharge transactions.
        if (primary != null && primary.getId() == 21 && now.isBefore(disch)) // referral 21 applies only to discharges
           {
           MsgDlg.showWarning(this, "NOTE: The primary referral you have selected applies only to discharge\n" +
               "transactions.  If this client isn't being discharged, the CDC will not upload.");
           }

        // On or after the discharge date, referrals 18 and 6 get the opposite warning. Warnings
        // never stop the record from being built.
        if (primary != null && (primary.getId() == 18 || primary.getId() == 6) && (now.isEqual(disch) || now.isAfter(disch)))
            {
            MsgDlg.showWarning(this, "NOTE: The primary referral you have selected cannot be used with discharge\n" +
                "transactions.  If this client is being discharged, the CDC will not upload.");
            }

        // TANF/child welfare referral: warn unless an existing entry already has it

        if (primary != null && primary.getId() == 39) {
            // Any existing entry with primary referral 39 suppresses the TANF/child-welfare
            // warning. For example, after apply saves such a record, later checks stay silent.
            int TWFlag = 0;
            for (Basic1 basicInfo : _list) {
                if (basicInfo != null && basicInfo.getCDCPrimary() != null && basicInfo.getCDCPrimary().getId() == 39) TWFlag = 1;
                }
            // The warning shows on every checkValues call until a record with referral 39 is in
            // the list.
            if (TWFlag == 0) MsgDlg.showWarning(this, "NOTE: You have selected a primary referral of TANF/child welfare.  You should now\n" +
                "save your work, click the Draft button on the treatment plans tab, and select\n" +
                "a primary presenting problem on the BasicCDC tab (required for TANF/child welfare).\n\n" +
                "Then, if the request is in Submitted status, you should uncomplete it, recomplete it,\n" +
                "and then resubmit it to force Milan to pick up this latest change.\n\n" +
                "If the primary presenting problem's default value (\"NONE - Other\") is the one you\n" +
                "want, fill in something else on the BasicCDC tab (like Level of Care) to force a save.");
            }

        // Stays 0 when no therapist is selected; otherwise the session supplies the value for that
        // therapist.
        int maxtps = 0;

        if (therapist != null)
            {
            // The new record carries _chosenPayor, today's date and the screen values, and the
            // spinner values are passed on as ints.
            maxtps = _session.getMaxTPS(therapist);
            }

        // now create the object

        return new Basic1(
            _chosenPayor,
            _englishWell.isSelected(),
            language,
            new LocalDate(),
            _alertOtherDesc.getText(),
            _otherLang.getText(),
            _guardianName.getText(),
            _guardianRel.getText(),
            _caseNumber.getText(),
            _emergName.getText(),
            _emergNumber.getText(),
            therapist,
            marital,
            races,
            flags,
            alerts,
            highestGrade.intValue(),
            mhYears,
            guardian,
            serviceFocus,
            admits.intValue(),
            erAdmits.intValue(),
            suspensions.intValue(),
            runaways.intValue(),
            maxtps,
            primary,
            primaryNum,
            secondary,
            secondaryNum,
            militaryStatus,
            mhScreen,
            saScreen,
            tScreen,
            gamScreen, "",
            traumaScore.intValue(),
            aceScore.intValue(),
            harmIntent);
        }
}
