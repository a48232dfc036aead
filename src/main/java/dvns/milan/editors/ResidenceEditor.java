/*
 * Base panel for editing a chart's residence data: address, counties, legal status, custody and
 * foster flags, placement and living situation, and worker contacts for the DHS, OJA, IH and DOC
 * cases. It declares the widgets and the record state as protected fields for subclasses; neither
 * constructor creates a widget. The first constructor serves chart editing and keeps the chart's
 * full residence list. The second shows one chosen residence, held in _viewResidence, and leaves
 * the list unset.
 */
package dvns.milan.editors;

import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Address;
import dvns.milan.data.Chart;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

/**
 * Declared abstract, so it is used only through subclasses that build and lay out the widgets.
 */
public abstract class ResidenceEditor extends JPanel {
  protected Address _oldAddress;
  protected AddressPanel _address;
  protected ChartPanel _chartPanel;
  protected JComboBox _countyOfResidency;
  protected JComboBox _countyOfCommitment;
  protected JComboBox _legalStatus;
  protected JCheckBox _custodyDHS;
  protected JCheckBox _custodyOJA;
  protected JCheckBox _custodyIH;
  protected JCheckBox _custodyDOC;
  protected JCheckBox _fosterTFC;
  protected JCheckBox _fosterMulti;
  protected JCheckBox _chronicHomelessness;
  protected JCheckBox _systemsOfCare;
  protected JCheckBox _ICFMR;
  protected JComboBox _currentPlacement;
  protected JComboBox _incarcerationStatus;
  protected JComboBox _livingSituation;
  protected JComboBox _currentResidence;
  protected JSpinner _groupHomeLevel;
  protected JSpinner _fosterPlacements;
  protected DateTimeEditor _ICFMRDate;
  protected DateTimeEditor _fosterAdmitDate;
  
  protected JTextField _dhsWorker;
  protected JTextField _dhsWorkerPh;
  protected JTextField _dhsWorkerAddr;
  protected JTextField _ojaWorker;
  protected JTextField _ojaWorkerPh;
  protected JTextField _ojaWorkerAddr;
  protected JTextField _ihWorker;
  protected JTextField _ihWorkerPh;
  protected JTextField _ihWorkerAddr;
  protected JTextField _docWorker;
  protected JTextField _docWorkerPh;
  protected JTextField _docWorkerAddr;
  
  protected JTextField _resZip;
  
  protected Residence _updatedRes;
  protected Residence _originalRes;
  protected Address _updatedPriAddr; //to propagate Primary update back to ChartPanel
  protected Address _originalAddr;
  protected List<Residence> _resList; //list of all extant residence records
  protected Residence _viewResidence; //map Residence record to ResidenceDialog
  protected List<Address> _addrList; //list of extant addresses
  protected Chart _chart;

  protected Session _session;
  protected boolean _rw;
  protected boolean _bh;
  
  public ResidenceEditor(ChartPanel chartPanel, Session session,
    Chart chart, boolean rw, boolean bh) {
    _chart = chart;
    // Holds the list returned by the chart as the set of residence records to edit.
    _resList = chart.getResidences();
    _session = session;
    _chartPanel = chartPanel;
  }
  
  //constructor used to map extant residence and/or address into ResidenceDialog
  public ResidenceEditor(Session session, Chart chart, boolean rw, Residence residence,
      ChartPanel chartPanel) {
    // This path leaves _resList null; subclasses built this way work from _viewResidence.
    _chart = chart;
    _viewResidence = residence;
    _session = session;
    _chartPanel = chartPanel;
   }
}
