/*
 * Abstract Swing panel base for editing Basic2 records; it holds the widgets that subclasses build
 * and two reusable row panels. ProblemPanel offers a combo of the session's presenting problems,
 * sorted by name. DrugPanel offers a row of drug, route, frequency and first-use age, and locks
 * the last three when the chosen drug has id 0. Both inner panels read _session and _rw from the
 * enclosing editor, and neither constructor here sets them, so subclasses must set them before
 * building or adjusting the panels. Each panel pairs a setter that loads a value with readScreen,
 * which builds one, and isEmpty, which tests for the default choice.
 */
package dvns.milan.editors;

import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Basic2;
import dvns.milan.data.Chart;
import dvns.milan.data.Session;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.milan.data.lookups.PresentingProblem;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public abstract class Basic2Editor extends JPanel
{


	protected ChartPanel _chartPanel;
	protected Session _session;
	protected JComboBox _handicap1;
	protected JComboBox _handicap2;
	protected JComboBox _handicap3;
	protected JComboBox _handicap4;
	protected ProblemPanel _primary;
	protected ProblemPanel _secondary;
	protected ProblemPanel _tertiary;
	protected DrugPanel _primaryDrug;
	protected DrugPanel _secondaryDrug;
	protected DrugPanel _tertiaryDrug;
	protected JComboBox _levelOfCare;
	protected JComboBox _employment;
	protected JComboBox _employmentType;
	protected JComboBox _protectiveOrder;
	protected JSpinner _arrest30days;
	protected JSpinner _arrest12months;
	protected JComboBox _isPrego;
	protected DateTimeEditor _dueDate;
	protected JSpinner _dependents;
	protected JSpinner _tobacco;
	protected JCheckBox[] _flags;
	protected JCheckBox _SANEExam;
	protected JCheckBox _policeReport;
	protected JTextField _income;
	protected JTextField _policeReportNum;
	protected JTextField _memo;
	/**
	 * Write-permission flag; DrugPanel re-enables its route, frequency and age only up to this
	 * value, so a read-only editor stays locked after the drug changes.
	 */
	protected boolean _rw;	
	protected Basic2 _updatedBasic2;
	protected Basic2 _originalBasic2;
	/**
	 * Records being edited: a new one-element list around a single record, or the list returned by
	 * the chart's getBasic2s.
	 */
	protected List<Basic2> _list;
	
	protected JSpinner _selfHelp;
	protected JSpinner _restrictivePlacement;
	protected JSpinner _selfHarm;
	protected JCheckBox _schoolAbsentNA;
	protected JCheckBox _schoolSuspendNA;
	protected JCheckBox _daycareSuspendNA;
	protected JSpinner _schoolAbsent;
	protected JSpinner _schoolSuspend;
	protected JSpinner _daycareSuspend;
	
	/**
	 * Single-record constructor: wraps the given record in a new list of capacity one, so adding
	 * to _list does not add to any chart list.
	 */
	public Basic2Editor(Session session, Basic2 basic, boolean editMode, boolean selectMode, ChartPanel parent){
		
		_list = new ArrayList<Basic2>(1);
		_list.add(basic);

		_chartPanel = parent;
	}
	
	public Basic2Editor(ChartPanel parent, Session session, Chart chart, boolean editMode, boolean selectMode){
		_list = chart.getBasic2s();
		_chartPanel = parent;
	}

	class ProblemPanel extends JPanel
	{
		JComboBox _problem;
		String _probString;
		public ProblemPanel(String probString)
		{
			super(new GridBagLayout());
			_probString = probString;
			// Copies the session's problems before sorting, so the case-insensitive toString sort
			// does not reorder the session's own collection.
			List listItems = new ArrayList();
			listItems.addAll(_session.getPresentingProblems());
			Collections.sort(listItems, new OrderByToStringIgnoreCase());
			_problem = new JComboBox(listItems.toArray());
			add(new JLabel(_probString), new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			add(_problem, new GBC(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
			_problem.setEditable(false);
		}
		public void setEnabled(boolean b)
		{
			_problem.setEnabled(b);
		}
		public boolean isEmpty()
		{
			// Empty means the selected problem's APS code is "100"; a selection is required, since
			// the code is read from the selected item.
			if(!((PresentingProblem)_problem.getSelectedItem()).getAPSCode().equals("100"))
				return false;
			return true;
		}
		public PresentingProblem readScreen() throws Exception
		{
			return ((PresentingProblem) _problem.getSelectedItem());
		}
		protected void setProblem(PresentingProblem pp) {
			// With no problem given, clears the selection and then selects the session problem
			// whose id is 1; if no problem has that id, the combo stays unselected.
			if (pp == null) {
				_problem.setSelectedIndex(-1);
				for (PresentingProblem tempPP : _session.getPresentingProblems()) {
					if (tempPP.getId() == 1) {
						_problem.setSelectedItem(tempPP);
					}
				}
			} else {
				_problem.setSelectedItem(pp);
			}
		}
	}
	
	class DrugPanel extends JPanel
	{
		JComboBox _drug;
		JComboBox _method;
		JComboBox _freq;
		JSpinner _age;
		
		
		public DrugPanel(List<DrugUsed> drugs, String label)
		{
			super(new GridBagLayout());
			final String labelText = label;
			// Drug choices keep the caller's order, and every pick runs adjustDrugOptions so the
			// other fields follow the drug.
			_drug = new JComboBox(drugs.toArray());
			_drug.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					adjustDrugOptions();
				}
			});
			List listItems = new ArrayList();
			listItems.addAll(_session.getDrugMethods());
			_method = new JComboBox(listItems.toArray());
			listItems = new ArrayList();
			listItems.addAll(_session.getDrugFreqs());
			_freq = new JComboBox(listItems.toArray());
			// First-use age runs from 0 to 99 in steps of 1; readScreen narrows it to a byte,
			// which holds that whole range.
			_age = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
			add(new JLabel(labelText), new GBC(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			add(_drug, new GBC(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
			add(new JLabel("Route"), new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			add(_method, new GBC(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
			add(new JLabel("Frequency Last 30 Days"), new GBC(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			add(_freq, new GBC(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
			add(new JLabel("First Age"), new GBC(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			add(_age, new GBC(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE));
					
			_drug.setEditable(false);
			_method.setEditable(false);
			_freq.setEditable(false);
		}
		
		
		protected void adjustDrugOptions()
		{
			// Drug id 0 means no drug: route goes to index 4, frequency to index 0 and age to 0,
			// and all three are locked. Otherwise they follow _rw rather than being enabled
			// outright.
			if (((DrugUsed)_drug.getSelectedItem()).getId() == 0 || ((DrugUsed)_drug.getSelectedItem()).getId() == 0)
			{
				_method.setSelectedIndex(4);
				_freq.setSelectedIndex(0);
				_age.setValue(0);
				_method.setEnabled(false);
				_freq.setEnabled(false);
				_age.setEnabled(false);
			}
			else
			{
				_method.setEnabled(_rw);
				_freq.setEnabled(_rw);
				_age.setEnabled(_rw);
			}
		}
		
		/**
		 * Applies the flag to all four widgets without the id-0 lock; a later drug change or
		 * setDrug applies the lock again.
		 */
		public void setEnabled(boolean b)
		{
			_drug.setEnabled(b);
			_method.setEnabled(b);
			_freq.setEnabled(b);
			_age.setEnabled(b);
		}
		
		public boolean isEmpty()
		{
			if(((DrugUsed)_drug.getSelectedItem()).getId() != 0)
				return false;
			return true;
		}
		
		public Basic2.CDCDrug readScreen() throws Exception
		{
			// Builds a new CDCDrug from the current selections; the spinner's Number is cut to a
			// byte, so an age of 45 stays 45.
			return new Basic2.CDCDrug((DrugUsed)_drug.getSelectedItem(), (DrugMethod)_method.getSelectedItem(), (DrugFreq)_freq.getSelectedItem(), ((Number)_age.getValue()).byteValue());
		}
		public void setDrug(Basic2.CDCDrug d){
			if (d == null) {
				// Null resets to the first drug, route index 4, the first frequency and age 0, the
				// same defaults adjustDrugOptions uses for id 0.
				_drug.setSelectedIndex(0);
				_method.setSelectedIndex(4);
				_freq.setSelectedIndex(0);
				_age.setValue(0);
			} else {
				_drug.setSelectedItem(d.getDrugUsed());
				_method.setSelectedItem(d.getDrugMethod());
				_freq.setSelectedItem(d.getDrugFrequency());
				_age.setValue((int) d.getFirstUse());
			}
			// Runs last so the enabled state always matches the loaded drug, even when the
			// selection did not fire the listener.
			adjustDrugOptions();
		}
	}
	

}
