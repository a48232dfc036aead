package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.joda.time.LocalDate;

/**
 * CAR editor showing only medications, tied to one payor.
 */
public class CAREditor_Medicare extends CAREditor implements Editor
{
	
	private Payor _payor;
	private Payor _chosenPayor;

	
	public CAREditor_Medicare(Payor id, ChartPanel parent, Session session, Chart chart, boolean editMode)
	{
		super(parent, session, chart, editMode);
		_payor = id;
		_chosenPayor = id;
		init(session, editMode);
	}
	
	public CAREditor_Medicare(Payor id, Session session, CAR car, ChartPanel parent)
	{
		super(session, car, parent);
		_payor = id;
		_chosenPayor = id;
		init(session, false);
	}
	
	public void init(Session session, boolean editMode){
		// Writable only in edit mode and when the session holds chart-edit permission.
		boolean rw = editMode && session.hasPerm(Session.Perm.CHARTEDIT);
		_rw = rw;
		_fields = new ArrayList<JTextComponent>();
		setLayout(new GridBagLayout());
		List<String> labels = new ArrayList<String>();
		labels.add("New");
		labels.add("Delete");
		labels.add("Up");
		labels.add("Down");
		TitledBorder medBox = BorderFactory.createTitledBorder("Medications");
		_medicationEditor = new MedicationEditor(rw, labels);
		_medicationEditor.setBorder(medBox);
		add(_medicationEditor, new GBC(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
		// Reads the screen before any data is loaded, to get the blank CAR used as the baseline
		// for empty and null.
		_emptyCAR = readScreen();
		if(_viewCAR == null)
			setData(findMedicareCAR());
		else
			setData(_viewCAR);
	}
	
	public List<JTextComponent> getFields()
	{
		if(_fields.size() == 0)
			return null;

		return _fields;
	}
	
	/**
	 * A standalone view never reports changes; otherwise, any screen read that differs from the
	 * record first loaded counts, including when there was none.
	 */
	public boolean hasChanges() throws Exception
	{
		if(_updatedCAR != null && _viewCAR == null) 
		{
			if(_originalCAR == null || !_originalCAR.equals(_updatedCAR))
				return true;
		}
		return false;
	}

	public void revert()
	{
		if(_list == null)
			setData(_viewCAR);
		else
			setData(_originalCAR);
		_updatedCAR = null;
	}
	/**
	 * Scans newest first and returns the CAR whose payor matches _payor, recording it as
	 * _originalCAR. If none matches but other CARs exist and editing is allowed, takes the chart's
	 * import payor or asks the user, then searches again only when the payor differs from
	 * _chosenPayor.
	 */
	private CAR findMedicareCAR()
	{
		CAR retVal = null;
		if(_list != null)
		{
			//if there are CARs and the Payor is in the list, then we don't have to ask the user
			//if there are CARs but the Payor is not in the list, then goto the prompt below
			Set<Payor> payorsInList = new HashSet<Payor>();
			for(int i = _list.size()-1; i >= 0; i--)
			{
				if (_list.get(i) != null) {
					payorsInList.add(_list.get(i).getPayor());
					
					if(_list.get(i).getPayor().equals(_payor)) //if the CAR matches the Payor 
					{
						retVal = _list.get(i); //found
						_originalCAR = retVal;
						break;
					}
				}
			}	
			// payorsInList holds only non-null CARs' payors, so a list of nulls skips the prompt.
			if(retVal == null && _rw && _list.size() > 0 && payorsInList.size() > 0) //if Payor not found but other CARs exist, use the import Payor or ask the user which Payor to use
			{
				Payor payor = _chartPanel.getImportPayor();
				if (payor != null) _payor = payor;
				else _payor = TabPayorSelectionDialog.show(this, payorsInList, _session, "CAR", _chosenPayor, _chartPanel);
				// Only a payor that has a CAR in the list is searched for, which keeps the recursion
				// finite; the dialog's result must not be null here.
				if(!_payor.equals(_chosenPayor) && payorsInList.contains(_payor))
					retVal = findMedicareCAR();
			}
		}
		return retVal;
	}
	
	/**
	 * Adds a new CAR rather than replacing the old one.
	 */
	public void apply() throws Exception
	{
		if(hasChanges())
		{
			_list.add(_updatedCAR);
			_originalCAR = _updatedCAR;
		}
		_updatedCAR = null;
	}
	
	public Object checkValues(boolean strict)
	{
	
		// A blank screen is read only when a CAR was loaded, so removing every medication is saved.
		if(_viewCAR == null && (! isEmpty() || _originalCAR != null))
		{
			_updatedCAR = readScreen();
			if((_list == null || _list.size() == 0) && _updatedCAR.equals(_emptyCAR))
			{
				//ok
			}
			else
				return _updatedCAR.validate(strict, _chosenPayor.getId());
		}
		return null;
	}
	
	public boolean clobberCheck(boolean noPrompt)
	{
		if(noPrompt)
			return true;
		
		Object chk = checkValues(false);
	
		if(chk == null)
			return true;
		else
		{ 
			// Yes means discard the changes and go ahead; No keeps the editor open.
			int ret = JOptionPane.showConfirmDialog(this, "Error: " + chk.toString() + "\nDiscard changes?", "Unable to Save", JOptionPane.YES_NO_OPTION);
			if(ret == JOptionPane.YES_OPTION)
				return true;
			else
				return false;
		}
	}
	
	public void changeClient(){
		//nothing to do for this editor
	}
	
	public void runReport(ReportStruct.ReportType report, Query q){
		//nothing to do for this editor
	}

	public JComponent getComponent(){
		return this;
	}
	
	public boolean isEditable(){
		return _rw;
	}
	
	/**
	 * Null shows the blank CAR.
	 */
	private void setData(CAR car){
		if(car == null)
			car = _emptyCAR;
		
		_medicationEditor.setData(car.getMeds());
	}
	private boolean isEmpty()
	{
		if(_medicationEditor.getData().size() > 0)
			return false;
		return true;
	}
	
	private CAR readScreen()
	{
		List meds = _medicationEditor.getData();
		
		// Only the payor, creation date and medication list come from the screen; every other
		// field is blank, so equals compares on these.
		return new CAR(0, //id
				0, //payor_id
				null, //reason
				"", //summaryMedical
				0, //working
				0, //ageAtOnset
				0, //oriented
				0, //IQ
				null, //sameDx
				"", //dsmAxisI
				0, //dsmAxisII
				"", //dsmAxisIII
				0, //dsmScore
				"", //dsmAxisIV
				"", //dsmAxisV
				0, //dsmPrognosis
				null, //PolyDrug
				"", //polyDrugUse
				null, //livingStatus
				"", //livingStatusComment
				0, //peerRelationships
				null, //roleInSociety
				"", //roleComment
				0, //monetaryAssets
				null, //includedInSupports
				"", //arrest
				"", //legalComment
				"", //adl
				0,
				null,
				"",
				0,
				null,
				"",
				null,
				"",
				
				new LocalDate(), //createDate
				_chosenPayor,
				null, //recent evals
				meds
		);
	}
}
