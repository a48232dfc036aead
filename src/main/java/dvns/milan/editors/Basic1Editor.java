/*
 * Abstract base for Basic1 editing panels. It declares the widgets, the original and updated
 * Basic1 and the list of Basic1 records that a subclass builds and works with. Its two
 * constructors only pick that list and store the patient, session and parent chart panel.
 */
package dvns.milan.editors;

import dvns.milan.data.Basic1;
import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.Session;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Generic abstract Basic1Editor
 *
 */
public abstract class Basic1Editor extends JPanel
{
   protected Patient _patient;

   protected Session _session;

   protected JCheckBox[]    _races;
   protected JCheckBox[]    _flags;
   protected JCheckBox[]    _alerts;
   protected JCheckBox      _englishWell;
   protected JCheckBox      _CDC;
   protected JComboBox      _marital;
   protected JComboBox      _language;
   protected JComboBox      _serviceFocus;
   protected JComboBox      _mhYears;
   protected JComboBox      _guardian;
   protected JComboBox      _therapist;
   protected JComboBox      _mhScreen;
   protected JComboBox      _saScreen;
   protected JComboBox      _tScreen;
   protected JComboBox      _gamScreen;
   protected JTextField     _emergName;
   protected JTextField     _emergNumber;
   protected JTextField     _otherLang;
   protected JTextField     _alertOtherDesc;
   protected JComboBox   		_militaryStatus;
   protected JTextField     _guardianName;
   protected JTextField     _guardianRel;
   protected JSpinner    	_highestGrade;
   protected JSpinner    	_admits;
   protected JSpinner    	_erAdmits;
   protected JSpinner    	_suspensions;
   protected JSpinner    	_runaways;

   /**
    * In the Medicare editor, _originalBasic1 is the record shown as saved and _updatedBasic1 the
    * one read from the screen; hasChanges compares the two and apply appends the updated one to
    * _list.
    */
   protected Basic1         _updatedBasic1;
   protected Basic1         _originalBasic1;
   protected boolean        _rw;
   protected boolean        _CDCText;
   protected boolean        _bh;
   protected List<Basic1>   _list;
   
   protected List<JTextComponent> _fields;

   protected JComboBox      _cdcPrimary;
   protected JComboBox      _cdcSecondary;
   protected JTextField     _cdcPrimaryNumber;
   protected JTextField     _cdcSecondaryNumber;
   protected JTextField     _caseNumber;
   protected String         _originalOtherLanguage;
   protected String         _CDCInfo;
   protected ChartPanel     _chartPanel;
   
   
   //for scores
   protected JSpinner		_traumaScore;
   protected JSpinner		_aceScore;   
   protected JCheckBox		_hasTraumaScore;
   
   
   /**
    * Uses whatever list chart.getBasic1s() returns without copying it, so records a subclass
    * appends to _list go into that list object. The bh and rw flags are not stored here, so
    * subclasses set _bh and _rw themselves.
    */
   public Basic1Editor(ChartPanel parent, Session session, Chart chart, boolean bh, boolean rw)
   {
      _list = chart.getBasic1s();
      _patient = chart.getPatient();
      _session = session;      
      _chartPanel = parent;
   }

   /**
    * Wraps the given Basic1 in a fresh one-element list, so the editor sees only that record and
    * anything appended stays out of the chart's list.
    */
   public Basic1Editor(Session session, Chart chart, Basic1 b1, boolean bh, boolean rw, ChartPanel parent)
   {
      _list = new ArrayList<Basic1>(1);
      _list.add(b1);
      _patient = chart.getPatient();
      _session = session;
      _chartPanel = parent;
   }
};
