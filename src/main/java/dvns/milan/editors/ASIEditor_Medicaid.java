/*
 * Swing panel that edits one payor's ASI record: seven ASI scores, seven TASI (under 18) scores
 * and a stage of change. Construction builds the fields, locks them unless the editor is writable
 * and the session has CHARTEDIT, then loads the newest matching record from the inherited _list,
 * possibly by asking for another payor. The edit cycle runs through shared state: checkValues
 * parses the screen into _updatedASI and validates it, hasChanges compares that with _originalASI,
 * apply appends it to _list and makes it the original, and revert reloads the original. Blank ASI
 * scores are stored as 0 and blank TASI scores as -1.
 */
package dvns.milan.editors;

import dvns.gui.UIUtils;
import dvns.milan.data.ASI;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * Editor panel for managing Medicaid ASI data.
 */

public class ASIEditor_Medicaid extends ASIEditor implements Editor {

    /**
     * Payor whose record is looked up; findMedicaidASI may replace it with the chart panel's
     * import payor or a payor picked in the selection dialog, and then searches again.
     */
    private Payor		 _payor;
    /**
     * Payor given to the constructor and never reassigned here; readScreen stamps it on every
     * record and checkValues passes its id to validate, so data loaded from another payor's record
     * is saved under this one.
     */
    private Payor		 _chosenPayor;

/**
 * Constructor.
 * @param readWrite <code>true</code> if the editor is created with user editing permissions.
 */
    public ASIEditor_Medicaid(Payor payor, Session session, ASI asi, boolean readWrite, ChartPanel chartPanel) {
        super(session, asi, readWrite, chartPanel);

        // Both payor fields must be set before init, because init ends by calling findMedicaidASI,
        // which reads them.
        _payor = payor;
        _chosenPayor = _payor;

		init(session, readWrite);
	}

	/**
	 * Same setup as the other constructor, but hands a whole chart to the ASIEditor constructor
	 * instead of a single ASI.
	 */
	public ASIEditor_Medicaid(Payor payor,ChartPanel chartPanel, Session session, Chart chart, boolean readWrite) {
        super(chartPanel, session, chart, readWrite);

        _payor = payor;
        _chosenPayor = _payor;

        init(session, readWrite);
    }

    /**
     * Builds the controls and layout, applies the edit lock, then loads data; _rw is set here from
     * readWrite and later read by findMedicaidASI and isEditable.
     */
    protected void init(Session session, boolean readWrite) {

		_rw = readWrite;

        // Each score field is three columns wide.
        _medical = UIUtils.createTextField(3);
        _employ = UIUtils.createTextField(3);
        _alcoholUse = UIUtils.createTextField(3);
        _drugUse = UIUtils.createTextField(3);
        _legalStatus = UIUtils.createTextField(3);
        _socialRel = UIUtils.createTextField(3);
        _psychiatricStatus = UIUtils.createTextField(3);
        _chemical = UIUtils.createTextField(3);
        _school = UIUtils.createTextField(3);
        _empSup = UIUtils.createTextField(3);
        _family = UIUtils.createTextField(3);
        _peerSoc = UIUtils.createTextField(3);
        _legal = UIUtils.createTextField(3);
        _psychiatric = UIUtils.createTextField(3);

        // The combo lists every ASI.Stage constant; setData may leave it with no selection.
        _stage		    = new JComboBox(ASI.Stage.values());

		setLayout(new GridBagLayout());

		JPanel all = new JPanel(new GridBagLayout());
		JPanel asiPanel = new JPanel(new GridBagLayout());
		// TASIPanel places its components in grid columns 2 and 3; with nothing in columns 0 and 1
		// those columns take no width inside that panel.
		JPanel TASIPanel = new JPanel(new GridBagLayout());
		JPanel stagePanel = new JPanel(new GridBagLayout());

		asiPanel.setBorder(new TitledBorder("ASI (Substance Abuse)"));
		TASIPanel.setBorder(new TitledBorder("TASI: Under 18"));

		all.add(asiPanel,		new GBC(0,0,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		all.add(TASIPanel,		new GBC(1,0,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		// The stage row spans both columns beneath the two score panels.
		all.add(stagePanel,		new GBC(0,1,2,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));


		asiPanel.add(new JLabel("Medical"),				new GBC(0,0,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		asiPanel.add(_medical,							new GBC(1,0,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		asiPanel.add(new JLabel("Employ/Support"),		new GBC(0,1,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		asiPanel.add(_employ,							new GBC(1,1,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		asiPanel.add(new JLabel("Alcohol Use"),			new GBC(0,2,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		asiPanel.add(_alcoholUse,						new GBC(1,2,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		asiPanel.add(new JLabel("Drug Use"), 			new GBC(0,3,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		asiPanel.add(_drugUse,							new GBC(1,3,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        asiPanel.add(new JLabel("Legal Status"),		new GBC(0,4,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        asiPanel.add(_legalStatus,						new GBC(1,4,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        asiPanel.add(new JLabel("Family/Social Rel"),	new GBC(0,5,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        asiPanel.add(_socialRel,						new GBC(1,5,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        asiPanel.add(new JLabel("Psychiatric Status"),	new GBC(0,6,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
        asiPanel.add(_psychiatricStatus,				new GBC(1,6,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));



		TASIPanel.add(new JLabel("Chemical"),			new GBC(2,0,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(_chemical,						new GBC(3,0,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(new JLabel("School"),				new GBC(2,1,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(_school,				     		new GBC(3,1,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(new JLabel("Emp/Sup"),			new GBC(2,2,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(_empSup,							new GBC(3,2,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(new JLabel("Family"), 			new GBC(2,3,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(_family,							new GBC(3,3,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(new JLabel("Peer/Soc"),			new GBC(2,4,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(_peerSoc,				     		new GBC(3,4,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(new JLabel("Legal"),				new GBC(2,5,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(_legal,			     			new GBC(3,5,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(new JLabel("Psychiatric"),		new GBC(2,6,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		TASIPanel.add(_psychiatric,			     		new GBC(3,6,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		stagePanel.add(new JLabel("Stage of Change"),	new GBC(0,0,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		stagePanel.add(_stage,                          new GBC(1,0,1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));


		// Only the outer panel gets weight 1,1, so all extra space goes to it as a whole.
		add(all, 			new GBC(0,0,1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH));


		//Read-only unless opened for writing and the user may edit charts
        if(readWrite == false || !session.hasPerm(Session.Perm.CHARTEDIT)) {
            _medical.setEditable(false);
            _employ.setEditable(false);
            _alcoholUse.setEditable(false);
            _drugUse.setEditable(false);
            _legalStatus.setEditable(false);
            _socialRel.setEditable(false);
            _psychiatricStatus.setEditable(false);
            _chemical.setEditable(false);
            _school.setEditable(false);
            _family.setEditable(false);
            _peerSoc.setEditable(false);
            _legal.setEditable(false);
            _psychiatric.setEditable(false);
            _empSup.setEditable(false);
            // The stage combo is disabled rather than made non-editable, since setEditable on a
            // JComboBox governs typed entry, not selection.
            _stage.setEnabled(false);
        }
            
		// Runs last, after the fields exist; when no record matches and the editor is writable,
		// this can open a payor selection dialog while the panel is still being constructed.
		setData(findMedicaidASI());
	}

	public List<JTextComponent> getFields() {
		return null;
	}

    /** Checks whether the editor has data modified. */
	public boolean hasChanges() throws Exception {

        // _updatedASI is filled only by checkValues and cleared by apply and revert, so the answer
        // reflects the last checkValues call, not live screen edits; a null original with an
        // updated record counts as a change, and equality comes from ASI.equals.
        if(_updatedASI == null)
            return false;
        if(_originalASI != null && _originalASI.equals(_updatedASI))
            return false;

        return true;
	}

    /** Reverts to original data. */
	public void revert() {
        // A null _originalASI clears every field, giving a blank form.
        setData(_originalASI);
        _updatedASI = null;
	}

    /** Finds Medicaid ASI record in list. */
	private ASI findMedicaidASI() {

		//Find rec for payor

		ASI asi = null;

        // Returns the matching record and stores it as _originalASI; with no list it returns null
        // and leaves _originalASI as it was.
        if(_list != null) {

			Set<Payor> payors = new HashSet<Payor>();

			// Scans from the end so the newest entry wins: apply appends to _list, so an applied
			// record is found before older ones for the same payor. Null entries are skipped.
			for(int i = _list.size() - 1; i >= 0; i--) {
				if(_list.get(i) != null) {

					// Payors are gathered only from entries scanned before a match, so when
					// nothing matches the set holds every payor in the list.
					payors.add(_list.get(i).getPayor());

					if(_list.get(i).getPayor().equals(_payor)) {
						asi = _list.get(i);
						_originalASI = asi;
						break;
					}
				}

			}

			// The fallback runs only when nothing matched, the editor is writable and the list has
			// at least one non-null record; otherwise null is returned and the form stays blank.
			if(asi == null && _rw && _list.size() > 0 && payors.size() > 0) {

				Payor importPayor = _chartPanel.getImportPayor();

				if(importPayor != null) {
					// If the import payor is the one just searched, there is nothing new to try,
					// so null is returned.
					if(importPayor.equals(_payor))
						return asi;
					_payor = importPayor;
				}
				else {
					// Without an import payor the user picks one of the payors found in the list,
					// with _chosenPayor passed as the current choice.
					_payor = TabPayorSelectionDialog.show(this, payors, _session, "ASI", _chosenPayor, _chartPanel);
				}

				// Example: _chosenPayor is A and the list holds records only for B and C; the user
				// picks B, which differs from A, so the search reruns with B, finds B's record and
				// shows it. Picking A stops here and returns null.
				if(_payor.equals(_chosenPayor) == false) {
					// Each rerun can change _payor again, so the recursion only stops once a
					// record matches, the import payor was already tried, or the selection comes
					// back equal to _chosenPayor.
					return findMedicaidASI(); //recursive
				}
			}
		}

		return asi;
    }

    /**
     * When user clicks Apply, the Record is refreshed
     * but not committed to the server
     */
	public void apply() throws Exception {

        if(hasChanges()) {
            // The new record is appended, not swapped in; findMedicaidASI's backward scan then
            // treats it as the current one.
            _list.add(_updatedASI);
            _originalASI = _updatedASI;
        }

        // Clearing _updatedASI makes hasChanges false until the next checkValues.
        _updatedASI = null;
    }

	/**
	 * Returns null when there is nothing to check, the exception message when parsing or the TASI
	 * rule fails, and otherwise whatever ASI.validate returns; it also stores the parsed record in
	 * _updatedASI, which hasChanges and apply depend on.
	 */
	public Object checkValues(boolean strict) {

        try {
			// The stage selection is not part of isEmpty, so a form with only a stage chosen
			// counts as empty and passes.
			if(_list == null || isEmpty())
                return null;

            _updatedASI = readScreen();
        }
        catch(Exception x) {
            return x.getMessage();
        }
        return _updatedASI.validate(strict, _chosenPayor.getId()); //Medicaid
    }

    public boolean clobberCheck(boolean fatal) {

		// A fatal close returns true without validating.
		if(fatal) return true;

        Object ret;
        // Validation here is non-strict; a null result means the screen passes.
        if((ret = checkValues(false)) == null)
            return true;

        // True only when the user answers Yes to discarding the changes; No returns false.
        return JOptionPane.showConfirmDialog(this , "Error: " + ret.toString() + "\nDiscard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public JComponent getComponent() {
		return this;
	}

    public boolean isEditable() {
		return _rw;
    }

	/**
	 * Counts how many of the seven TASI fields hold any text; e.g. three filled and four blank
	 * gives 3, which is neither 0 nor 7, so it throws.
	 */
	public void tasiCheck() throws Exception {

		int proceed = 0;

		if(_chemical.getText().length() > 0)
			proceed++;
		if(_school.getText().length() > 0)
			proceed++;
		if(_empSup.getText().length() > 0)
			proceed++;
		if(_family.getText().length() > 0)
			proceed++;
		if(_peerSoc.getText().length() > 0)
			proceed++;
		if(_legal.getText().length() > 0)
			proceed++;
		if(_psychiatric.getText().length() > 0)
			proceed++;

		if(proceed != 7 && proceed != 0) {
			throw new Exception("None or all of 'TASI: Under 18' field must be entered");
		}
	}

	/**
	 * True only when all fourteen score fields are empty; the stage combo is ignored.
	 */
	protected boolean isEmpty() {

		boolean isEmpty = true;

		if (_medical.getText().length() > 0) {
			isEmpty = false;
		}
		if (_employ.getText().length() > 0) {
			isEmpty = false;
		}
		if(_alcoholUse.getText().length() > 0) {
			isEmpty = false;
		}
		if (_drugUse.getText().length() > 0) {
			isEmpty = false;
		}
		if (_legalStatus.getText().length() > 0) {
			isEmpty = false;
		}
		if (_socialRel.getText().length() > 0) {
			isEmpty = false;
		}
		if (_psychiatricStatus.getText().length() > 0) {
			isEmpty = false;
		}
		if (_chemical.getText().length() > 0)
			isEmpty = false;
		if (_school.getText().length() > 0)
			isEmpty = false;
		if (_empSup.getText().length() > 0)
			isEmpty = false;
		if (_family.getText().length() > 0)
			isEmpty = false;
		if (_peerSoc.getText().length() > 0)
			isEmpty = false;
		if (_legal.getText().length() > 0)
			isEmpty = false;
		if (_psychiatric.getText().length() > 0)
			isEmpty = false;

		return isEmpty;
	}
    /** Transfers data from GUI screen into ASI object. */
    protected ASI readScreen() throws Exception {

        // Blank ASI scores become 0 while blank TASI scores become -1, the value setData shows as
        // blank, so a blank TASI field comes back blank after save and reload but a blank ASI
        // field comes back as 0.
        int medical,
            employ,
            alcoholUse,
            drugUse,
            legalStatus,
            socialRel,
            psychiatricStatus,
            chemical,
            school,
            empSup,
            family,
            peerSoc,
            legal,
            psychiatric;

		medical = employ = alcoholUse = drugUse = legalStatus = socialRel = psychiatricStatus = chemical = school = empSup = family = peerSoc = legal = psychiatric = 0;

        String errorMsg;
        Object ret;
        errorMsg = null;
        ret = null;

        try {
            // errorMsg is updated before each parse so the catch can name the field that failed;
            // e.g. x typed in School throws Invalid School Field.
            errorMsg = "Invalid Medical Field";
			String field = _medical.getText();

			if(field.length() > 0)
            	medical = Integer.parseInt(field);

            errorMsg = "Invalid Employ Field";
            field = _employ.getText();

			if(field.length() > 0)
            	employ = Integer.parseInt(field);

            errorMsg = "Invalid Alcohol Use Field";
            field = _alcoholUse.getText();

			if(field.length() > 0)
            	alcoholUse = Integer.parseInt(field);

            errorMsg = "Invalid Drug Use Field";
            field = _drugUse.getText();

			if(field.length() > 0)
            	drugUse = Integer.parseInt(field);

             errorMsg = "Invalid Legal Status Field";
            field = _legalStatus.getText();

			if(field.length() > 0)
            	legalStatus = Integer.parseInt(field);

             errorMsg = "Invalid Family/Social Field";
            field = _socialRel.getText();

			if(field.length() > 0)
            	socialRel = Integer.parseInt(field);

             errorMsg = "Invalid Psychiatric Status Field";
            field = _psychiatricStatus.getText();

			if(field.length() > 0)
            	psychiatricStatus = Integer.parseInt(field);

             errorMsg = "Invalid Chemical Field";
            field = _chemical.getText();

			if(field.length() > 0)
            	chemical = Integer.parseInt(field);
			else
				chemical = -1;

             errorMsg = "Invalid School Field";
            field = _school.getText();

			if(field.length() > 0)
            	school = Integer.parseInt(field);
			else
				school = -1;

             errorMsg = "Invalid Emp/Sup Use Field";
            field = _empSup.getText();

			if(field.length() > 0)
            	empSup = Integer.parseInt(field);
			else
				empSup = -1;

             errorMsg = "Invalid Family Field";
            field = _family.getText();

			if(field.length() > 0)
            	family = Integer.parseInt(field);
			else
				family = -1;

             errorMsg = "Invalid Peer/Soc Field";
            field = _peerSoc.getText();

			if(field.length() > 0)
            	peerSoc = Integer.parseInt(field);
			else
				peerSoc = -1;

             errorMsg = "Invalid Legal Field";
            field = _legal.getText();

			if(field.length() > 0)
            	legal = Integer.parseInt(field);
			else
				legal = -1;

             errorMsg = "Invalid Psychiatric Field";
            field = _psychiatric.getText();

			if(field.length() > 0)
            	psychiatric = Integer.parseInt(field);
			else
				psychiatric = -1;

        }
        catch(NumberFormatException x) {
            // Only NumberFormatException is converted; its message is what checkValues hands back.
            throw new Exception(errorMsg);
        }

		//TASI fields must be all filled or all empty
		tasiCheck();

        // tasiCheck runs after parsing, so a bad number is reported before the all-or-none rule.
        // The record is dated today and stamped with _chosenPayor; with no stage selected the
        // stage is null.
        return new ASI(_chosenPayor, medical, employ, alcoholUse, drugUse, legalStatus, socialRel, psychiatricStatus,
                      chemical, school, empSup, family, peerSoc, legal, psychiatric, new LocalDate(), (ASI.Stage)_stage.getSelectedItem());
    }

    /** Transfers data from ASI object onto GUI screen. */
    protected void setData(ASI asi) {

        // Clearing the selection first means a null record, or one without a stage, leaves no
        // stage chosen.
        _stage.setSelectedIndex(-1);

        if(asi != null) {

            if(asi.getStage() != null)
                _stage.setSelectedItem(asi.getStage());

            _medical.setText(Integer.toString(asi.getASIMedical()));
            _employ.setText(Integer.toString(asi.getASIEmploy()));
            _alcoholUse.setText(Integer.toString(asi.getASIAlcoholUse()));
            _drugUse.setText(Integer.toString(asi.getASIDrugUse()));
            _legalStatus.setText(Integer.toString(asi.getASILegalStatus()));
            _socialRel.setText(Integer.toString(asi.getASIFamily_Social()));
            _psychiatricStatus.setText(Integer.toString(asi.getASIPsychStatus()));
            
            // -1 marks an unanswered TASI score and is shown as an empty field, matching what
            // readScreen writes for blank TASI input.
            if(asi.getTASIChemical() == -1)
                _chemical.setText("");
            else
                _chemical.setText(Integer.toString(asi.getTASIChemical()));

            if(asi.getTASISchool() == -1)
                _school.setText("");
            else
                _school.setText(Integer.toString(asi.getTASISchool()));

            if(asi.getTASIEmpSup() == -1)
                _empSup.setText("");
            else
                _empSup.setText(Integer.toString(asi.getTASIEmpSup()));

            if(asi.getTASIFamily() == -1)
                _family.setText("");
            else
                _family.setText(Integer.toString(asi.getTASIFamily()));

            if(asi.getTASIPeerSoc() == -1)
                _peerSoc.setText("");
            else
                _peerSoc.setText(Integer.toString(asi.getTASIPeerSoc()));

            if(asi.getTASILegal() == -1)
                _legal.setText("");
            else
                _legal.setText(Integer.toString(asi.getTASILegal()));

            if(asi.getTASIPsychiatric() == -1)
                _psychiatric.setText("");
            else
                _psychiatric.setText(Integer.toString(asi.getTASIPsychiatric()));

        }
        else {

            _medical.setText("");
            _employ.setText("");
            _alcoholUse.setText("");
            _drugUse.setText("");
            _legalStatus.setText("");
            _socialRel.setText("");
            _psychiatricStatus.setText("");
            _chemical.setText("");
            _school.setText("");
            _empSup.setText("");
            _family.setText("");
            _peerSoc.setText("");
            _legal.setText("");
            _psychiatric.setText("");
        }
    }
}
