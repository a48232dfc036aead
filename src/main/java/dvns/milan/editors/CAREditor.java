/*
 * Abstract Swing panel base for CAR editors; it declares the widgets for each assessment area,
 * which subclasses lay out and fill. The two constructors choose the mode. One binds to a chart's
 * CAR list for editing, and the other keeps a single CAR in _viewCAR for viewing, with no list.
 * Two static helpers make the flow-layout and titled grid-bag sub-panels used to group fields.
 */
package dvns.milan.editors;

import dvns.milan.data.CAR;
import dvns.milan.data.Chart;
import dvns.milan.data.Session;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public abstract class CAREditor extends JPanel{
	
	protected boolean _rw;
	
	/**
	 * Centred flow panel with a 2-pixel horizontal gap and no vertical gap, so problem widgets sit
	 * in a tight row.
	 */
	protected static JPanel newProbPanel()
	{
		return new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
	}
	
	protected static JPanel newGroupPanel(String title)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		return panel;
	}
	
	
	
	/**
	 * Only the view constructor sets _viewCAR, so a null value marks the chart-list mode.
	 */
	protected CAR _viewCAR;
	protected CAR _emptyCAR;
	protected CAR _updatedCAR;
	protected CAR _originalCAR;
	
	
	protected ChartPanel _chartPanel;
	protected List<CAR> _list;
	protected List<JTextComponent> _fields;

	
	protected Session _session;
	
	protected JSpinner _feelingsScore;
	protected JCheckBox[] _feelingsProb;
	protected JTextArea _feelingsDescr;
	
	protected JSpinner _thinkingScore;
	protected JSpinner _oriented;
	protected JSpinner _mmse;
	protected JSpinner _iq;
	protected JCheckBox[] _thinkingProb;
	protected JTextArea _thinkingDescr;
	
	protected JSpinner _drugScore;
	protected DrugEditor _drugEditor;
	protected JTextArea _drugDescr;
	
	protected JSpinner _medicalScore;
	protected JTextArea _medicalDescr;
	protected JTextArea _medicalImpact;
	protected MedicationEditor _medicationEditor;
	
	protected JComboBox _resides;
	protected JTextField _residesDescr;
	
	protected JSpinner _familyScore;
	protected JCheckBox[] _familyProb;
	protected JTextArea _familyDescr;
	

	
	protected JSpinner _interpersonalScore;
	protected JCheckBox[] _interpersonalProb;
	protected JTextArea _interpersonalDescr;
	
	
	protected JComboBox _role;
	protected JTextField _roleDescr;
	protected JSpinner _roleScore;
	protected JTextArea _roleEffect;
	protected JTextArea _roleEffectDescr;
	
	
	protected JSpinner _socioLegalScore;
	protected JCheckBox[] _socioLegalProb;
	protected JTextArea _socioLegalDescr;
	
	protected JSpinner _selfCareScore;
	protected JCheckBox[] _selfCareProb;
	protected JTextArea _selfCareDescr;
	
	protected JCheckBox[] _commProb;
	protected JTextArea _commDescr;
	
	/**
	 * Edit-mode constructor: takes the chart's CAR list and leaves _viewCAR null; editMode is not
	 * stored here, so subclasses apply it.
	 */
	public CAREditor(ChartPanel parent, Session session, Chart chart, boolean editMode){
		super(new GridBagLayout());
		_list = chart.getCARs();
		_session = session;
		_chartPanel = parent;
	}
	
	/**
	 * View constructor: leaves _list null, which subclasses can test to tell view mode from chart
	 * mode.
	 */
	public CAREditor(Session session, CAR car, ChartPanel parent){
		super(new GridBagLayout());
		_viewCAR = car;
		_session = session;		
		_chartPanel = parent;
	}
}
