/*
 * Builds and runs a patient editor dialog. showDialog stacks six panels on one dialog:
 * demographics, programs, facilities, therapists, payors and service locations. On OK it validates
 * all of them before any save starts. Each panel loads its rows from the Session, edits them in a
 * JTable backed by an AbstractColumnModel subclass, sends them through HTTPComm on save and writes
 * the result back into the Session. Save order matters: the patient is saved first so the other
 * panels have its ID, those panels may then change the Patient object, and the patient is saved
 * again to carry the changes. Permissions shape the UI through the rw flag, and each panel's
 * validateData and save check them again and return early without them.
 */
package dvns.milan.editors;

import dvns.data.Gender;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.gui.table.AbstractColumnModel;
import dvns.gui.table.LinkItemCellRenderer;
import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableDateTimeEditor;
import dvns.gui.table.TableLinkBoxEditor;
import dvns.gui.table.TableMenuCopy;
import dvns.gui.table.TablePopupMenu;
import dvns.milan.MilanApp;
import dvns.milan.data.ACL;
import dvns.milan.data.ACL.ACLType;
import dvns.milan.data.APSName;
import dvns.milan.data.APSName.Suffix;
import dvns.milan.data.Address;
import dvns.milan.data.Address.AddrType;
import dvns.milan.data.Chart;
import dvns.milan.data.Client;
import dvns.milan.data.Facility;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Patient.FullChart;
import dvns.milan.data.Patient.Warning;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.PatientProgram;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.PatientTherapist.Role;
import dvns.milan.data.Payor;
import dvns.milan.data.Program;
import dvns.milan.data.ServiceLocation;
import dvns.milan.data.Session;
import dvns.milan.data.Session.Perm;
import dvns.milan.data.Therapist;
import dvns.milan.data.User;
import dvns.milan.data.lookups.Relation;
import dvns.milan.data.lookups.TransactionType;
import dvns.milan.io.ACLTransaction;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.OrderByToStringIgnoreCase;
import dvns.util.Transaction;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableCellEditor;

import org.joda.time.LocalDate;

/**
 * The outer class adds no fields or instance methods. The work is done by the static showDialog
 * method and by the nested panel, row-wrapper and column-model classes, which share state only
 * through the Session and HTTPComm passed in.
 */
public class PatientDialog extends JDialog
{	

    
    
    
    /**
     * Returns the patient rebuilt from the form after the dialog closes, or null. A null patient
     * argument opens a blank form for a new patient. After Cancel, Close or the window close box
     * the form has been cleared, so the final getPatient finds an empty SSN, throws "SSN requires
     * 9 digits", and the catch turns that into null. After a successful OK the form still holds
     * the saved values, and PatientInfo holds the saved patient, whose ID is carried into the
     * returned object.
     */
    public static Patient showDialog(final Frame owner,
                                     Patient patient,
                                     final Session session,
                                     final MilanIO io) throws Exception
    {
        HTTPComm comm = io.getComm();

        String title;
        // The title uses the stored last and first name of an existing patient, so it does not
        // follow edits made in the form.
        title = (patient == null) ? "New Patient" : patient.getLastName() + ", " + patient.getFirstName();
        
        final JDialog dialog = UIUtils.createDialog(owner, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // rw is false for any NERF session, even one with EDITPATIENT. It hides the OK button,
        // renames Cancel to Close and is passed to every panel; each panel also checks its own
        // finer permission.
        final boolean rw = !session.hasPerm(Session.Perm.NERF) && session.hasPerm(Session.Perm.EDITPATIENT);

        // All six panels get the same session, patient and comm. Each constructor reads its
        // starting rows from the Session, so building them here loads the whole patient record
        // before the dialog is shown.
        final PatientInfo _patientInfo = new PatientInfo(session, patient, io, comm, rw);
        final PatientProgramInfo _patientProgramInfo = new PatientProgramInfo(session, patient, comm, rw);
        final PatientFacilityInfo _patientFacilityInfo = new PatientFacilityInfo(session, patient, comm, rw);
        final PatientServiceLocationInfo _patientServiceLocationInfo = new PatientServiceLocationInfo(session, patient, comm, rw);
        final PatientTherapistInfo _patientTherapistInfo = new PatientTherapistInfo(session, patient, comm, rw);
        final PatientPayorInfo _patientPayorInfo = new PatientPayorInfo(session, patient, comm, rw);
        


        // Each panel takes column 0 of its own row with weight 1 in both directions, so extra
        // height is shared among them. The button row sits at gridy 100 so it stays below every
        // panel row.
        Container cp = dialog.getContentPane();
        cp.setLayout(new GridBagLayout());
        cp.add(_patientInfo,           new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
        cp.add(_patientProgramInfo,    new GBC(0, 1, 1, 1, 1, 1, GBC.NORTH, GBC.BOTH));
        cp.add(_patientFacilityInfo,   new GBC(0, 2, 1, 1, 1, 1, GBC.NORTH, GBC.BOTH));
        cp.add(_patientTherapistInfo,  new GBC(0, 3, 1, 1, 1, 1, GBC.NORTH, GBC.BOTH));
        cp.add(_patientPayorInfo,      new GBC(0, 4, 1, 1, 1, 1, GBC.NORTH, GBC.BOTH));
        cp.add(_patientServiceLocationInfo,      new GBC(0, 5, 1, 1, 1, 1, GBC.NORTH, GBC.BOTH));
        
        
        {
            JPanel p = new JPanel();
            if (rw)
            {
                // The OK action runs in two phases: all validation first, then all saves. A
                // validation error therefore reaches neither the server nor the Session. An
                // exception in either phase is reported and the dialog stays open.
                JButton button = new JButton(new AbstractAction("OK") 
                {
                    public void actionPerformed(ActionEvent evt)
                    {
                        try 
                        {
                            // PatientInfo.validateData returns false, without a message of its
                            // own, when permissions are missing or the user declines to add a
                            // likely duplicate. The other checks report problems by throwing.
                            if (!_patientInfo.validateData(session)) return;
                            _patientProgramInfo.validateData();
                            _patientFacilityInfo.validateData();
                            _patientTherapistInfo.validateData();
                            _patientPayorInfo.validateData();
                            _patientServiceLocationInfo.validateData();
                            // validateFullChart runs last. It rebuilds the patient from the form
                            // and reads the facility rows, which the facility validateData call
                            // above has already committed by stopping any open cell edit.
                            _patientFacilityInfo.validateFullChart(session, _patientInfo);
                        } 
                        catch (Exception e) 
                        {
                            MsgDlg.showError(dialog, e);
                            return;
                        }
                        try 
                        {
                            // tmp is built once and passed to every save call, so changes one save
                            // makes to it (dates, warning, QA therapist) are seen by the saves
                            // that follow.
                            Patient tmp = _patientInfo.getPatient(session);
                            // A payor ID collision is only a warning. The user can confirm and the
                            // save goes on, or decline and the dialog stays open with nothing
                            // saved.
                            if (!_patientPayorInfo.arePayorIDsUnique(tmp,session))
                            {
                                int n = JOptionPane.showConfirmDialog(
                                    dialog,"NOTE: The payor ID you have entered is already used by another\npatient " +
                                    "in your patient list.  This might cause billing problems.\n\nAre you sure you want to use this payor ID?",
                                    "Confirm",
                                    JOptionPane.YES_NO_OPTION);
                                if (n != JOptionPane.YES_OPTION)
                                {
                                    MsgDlg.showInfo(dialog,"Canceling save.");
                                    return;
                                }
                            }
                            // This call must come first. The panels below send rows keyed by
                            // patient.getId(), which getPatient sets to 0 for a new patient until
                            // this save has run.
                            _patientInfo.save(session, tmp, comm);               // get new ID
                            // Program save may call setDates on tmp, therapist save sets the QA
                            // therapist on it, and payor save can clear an INELIGIBLE warning.
                            // These changes stay in the local object until the second
                            // PatientInfo.save below sends them.
                            _patientProgramInfo.save(tmp, session, comm);
                            _patientFacilityInfo.save(tmp, comm);
                            _patientTherapistInfo.save(tmp, comm);
                            _patientPayorInfo.save(tmp, session, comm);
                            // The second call also gives PatientInfo another chance to send a
                            // pending address, now that the payor sets have been saved.
                            _patientInfo.save(session, tmp, comm);  // update with new data in case changed                
                            // Service locations are sent last. PatientServiceLocation.send stamps
                            // the patient ID on each row itself, so it only needs the ID obtained
                            // by the first save.
                            _patientServiceLocationInfo.save(tmp, comm);
                            // The dialog is disposed only when every save returned without an
                            // exception. An exception part-way leaves the earlier saves in place
                            // and the dialog open with the error shown.
                            dialog.dispose();                  
                        } 
                        catch (Exception e) 
                        {
                            MsgDlg.showException(dialog,e);
                        }
                    }
                });
                button.setMnemonic('O');
                p.add(button);
            }
            // Cancel or Close clears the form through setPatient(null). The final getPatient in
            // showDialog then fails on the empty SSN and returns null instead of the unsaved
            // edits.
            JButton cancel = new JButton(new AbstractAction(rw ? "Cancel" : "Close") 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    // they cancelled, so lets not change anything
                    _patientInfo.setPatient(null, session);
                    dialog.dispose();
                }
            });
            cancel.setMnemonic('C');
            p.add(cancel);
            cp.add(p, new GBC(0, 100, 1, 1, 1, 0, GBC.CENTER, GBC.BOTH));
        }
        
        // The close box clears the form the same way as Cancel. The window itself is disposed by
        // the DISPOSE_ON_CLOSE setting above.
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // closed without saving, so lets not change anything
                _patientInfo.setPatient(null, session);
            }
        });
        MilanApp.forceFit(dialog, true);
        dialog.setVisible(true);
        try
        {
            // getPatient reads the form again. After OK the SSN field already holds the
            // digits-only text written back during validation, so this normally succeeds.
            return _patientInfo.getPatient(session);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    /**
     * Demographics panel with text fields and combos for the patient's name, IDs, birth date,
     * gender, FullChart and flags, plus an address editor and an optional Blueprint action dialog.
     * setPatient fills the widgets, getPatient builds a new Patient from them, validateData checks
     * them, and save sends the patient and any changed address.
     */
    public static class PatientInfo extends JPanel
    {
        final JTextField   _firstName = UIUtils.createTextField(10);
        final JTextField   _middleName = UIUtils.createTextField(10);
        final JTextField   _lastName = UIUtils.createTextField(10);
        final JTextField   _maidenName = UIUtils.createTextField(5);
        final JComboBox    _suffix = new JComboBox(APSName.Suffix.values());
        final JTextField   _rName = UIUtils.createTextField(10);
        final JTextField   _SSN = UIUtils.createTextField(10);
        final JTextField   _id = UIUtils.createTextField(10);
        final DateTimeEditor _DOB = new DateTimeEditor(true,"Date Of Birth");
        final JTextField   _patient1 = UIUtils.createTextField(10);
        final JTextField   _patient2 = UIUtils.createTextField(10);
        final JComboBox    _gender = new JComboBox(Gender.values());
        final JComboBox    _fullChart = new JComboBox(Patient.FullChart.values());
        /**
         * _flags holds one checkbox per entry of Patient.Flags.LABELS, in that order. setEditable
         * relies on these indexes for its permission table, and getPatient builds the patient's
         * VBitSet from them.
         */
        final JCheckBox[]  _flags = new JCheckBox[Patient.Flags.LABELS.length];
        JComboBox         _patClient;
        List<Address>     _addrList;
        /**
         * _latestAddr is the address currently shown and the baseline for change detection.
         * _newAddress is the last address accepted by saveAddress that is waiting to be sent by
         * save.
         */
        Address _latestAddr;
        Address _newAddress;
        HTTPComm          _comm;
        
        JTextArea         _internalComments;
        
        Patient           _patient;
        
        Chart _chart;
        /**
         * _dirtyAddress is set by saveAddress when the accepted address differs from _latestAddr,
         * and cleared in save. _isNewPatient is fixed at construction from a null patient argument
         * and decides whether duplicates are checked.
         */
        boolean _rw, _dirtyAddress, _isNewPatient;
        
        JButton           _addressButton;
        JDialog		  _newAddrDialog;
        AddressPanel _address;
        JComboBox         _bpAction;
        JComboBox         _bpDiscReason;
        JComboBox         _bpDiscAssess;
        JButton		  _bpButton;
        JDialog           _bpDialog;
        JScrollPane	_intComSP;
        
        public PatientInfo(final Session session,
                           final Patient patient,
                           MilanIO io,
                           HTTPComm comm,
                           final boolean rw)
        {
            super(new GridBagLayout());
            _rw = rw;
            _comm = comm;
            _isNewPatient = (patient == null);
            // The Provider combo offers only the logged-in user's client, so a new patient always
            // gets that client.
            List<Client> pcList = new ArrayList<Client>(1);
            pcList.add(session.getUser().getClient());
            Payor tempPayor = null;
            // tempPayor is the payor of the patient's primary payor set, if there is one. It
            // decides which stored address is shown and is passed to the AddressPanel.
            if (patient != null)
            {
            	if ((session.getPrimaryPayorSet(patient) != null))
            	{
            		tempPayor = session.getPrimaryPayorSet(patient).getPayor();
            	}
            }
            _patClient = new JComboBox(pcList.toArray());
            _internalComments = UIUtils.createTextArea(2, 30);
            _internalComments.setLineWrap(true);
            _internalComments.setWrapStyleWord(true);
            // Word wrapping inside a scroll pane with no horizontal bar keeps long comments within
            // the panel's width.
            _intComSP = new JScrollPane(_internalComments,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            
            {
            	 

                JPanel panel = new JPanel();
                panel.setLayout(new GridBagLayout());
                	
                	
                
                
                // ========================================================
                final int NUMBER_PER_ROW = Patient.Flags.LABELS.length;
                {
                    panel.add(new JLabel("Provider"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));      
                    panel.add(_patClient,             new GBC(1, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                    panel.add(new JLabel("Record ID"),new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
                    panel.add(_rName,                 new GBC(3, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                }
                {
                    panel.add(new JLabel("Flags"),       new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
                    for (int i = 0;i < _flags.length;++i)
                    {
                        _flags[i] = new JCheckBox(Patient.Flags.LABELS[i]);
                        panel.add(_flags[i], new GBC(5 + i % NUMBER_PER_ROW, i / NUMBER_PER_ROW, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
                    }
                }

                // The list starts empty so the later size checks and add calls work when the
                // patient is new or the Session holds no addresses for it.
                _addrList = new ArrayList<Address>();
                if (patient != null)
                {
                	if (session.getPatientAddresses(patient.getId()) != null)
                	{
                		_addrList = session.getPatientAddresses(patient.getId());
                	}
                }
                
                try
                {
                	// The chart is only passed on to AddressPanel. If getChart throws, _chart
                	// stays null and the panel is built without it.
                	_chart = session.getChart(io,patient,true);
                }
                catch(Exception e)
                {
                	
                }

                // States for the address panel, sorted case-insensitively by their toString text.
                List temp = new ArrayList();
                temp.addAll(session.getStates());
                Collections.sort(temp, new OrderByToStringIgnoreCase());
                Payor tempPayHold;
                // Without a primary payor the AddressPanel gets Payor.getBogus() rather than null.
                if (tempPayor == null)
                {
                	tempPayHold = Payor.getBogus();
                }
                else
                {
                	tempPayHold = tempPayor;
                }
                _address = new AddressPanel(temp,tempPayHold,_chart);
                _address.setEditableEnabled(_rw);
                
                


                // With a primary payor, the newest matching address wins: the loop walks from the
                // end of the list and stops at the first address whose payor equals tempPayor. If
                // none matches, _latestAddr stays null and the panel keeps its initial contents.
                // Without a primary payor the last stored address is shown.
                if ((_addrList.size() > 0) && (tempPayor != null))
                {
                	for (int i = (_addrList.size() - 1);i >=0;i--)
                	{
                		if ((_addrList.get(i).getPayor() != null) && _addrList.get(i).getPayor().equals(tempPayor))
                		{
                			_latestAddr = _addrList.get(i);
                			_address.setData(_latestAddr);
                			break;
                		}
                	}
                }
                else if (_addrList.size() > 0)
                {
                	_latestAddr = _addrList.get(_addrList.size() - 1);
                	_address.setData(_latestAddr);
                }
                
                // ================================================================
                setBorder(new TitledBorder("Patient Information"));
                add(new JLabel("First"),    new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));      
                add(_firstName,             new GBC(1, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                add(new JLabel("Middle"),   new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
                add(_middleName,            new GBC(3, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                add(new JLabel("Last"),     new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
                add(_lastName,              new GBC(5, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                add(new JLabel("Maiden"),   new GBC(6, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));      
                add(_maidenName,            new GBC(7, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                add(new JLabel("Suffix"),   new GBC(8, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
                add(_suffix,                new GBC(9, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                
                // Row 2
                add(new JLabel("BirthDate"),       new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));      
                add(_DOB,                          new GBC(1, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                add(new JLabel("SSN"),             new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
                add(_SSN,                          new GBC(3, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                add(new JLabel("Gender"),          new GBC(4, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));      
                add(_gender,                       new GBC(5, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                add(new JLabel("FullChart"),       new GBC(6, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
                add(_fullChart,                    new GBC(7, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                add(new JLabel("Milan ID"),        new GBC(8, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
                add(_id,                           new GBC(9, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));

                // Row 3
                add(panel,                              new GBC(0, 2, 8, 1, 1, 0, GBC.WEST, GBC.NONE));
                
                // Milan ID is display only. setPatient fills it with NEW or the numeric patient
                // ID.
                _id.setEditable(false);
                
                // Opens a modal Change Address dialog around the shared _address panel. For a
                // patient with no stored address, the panel's name is first seeded from the
                // current First and Last fields. In rw mode OK keeps the dialog open until
                // saveAddress accepts the entry, and Cancel reloads the panel from _latestAddr so
                // rejected edits do not carry into the next opening.
                _addressButton = new JButton(new AbstractAction("Address")
                {

					public void actionPerformed(ActionEvent evt) 
					{
						if (_addrList.size() == 0)
						{
							_address.setName(_firstName.getText() + " " + _lastName.getText());
							
						}
						// A new dialog is built on each click. This local variable shadows the
						// _newAddrDialog field, which is never assigned.
						final JDialog _newAddrDialog = new JDialog((Frame)null, "Change Address", true);
						_newAddrDialog.setLayout(new GridBagLayout());
						final JPanel panel = new JPanel(new GridBagLayout());
				        if (_rw)
				        {
				        	panel.add(new JButton(new AbstractAction("OK")
				        	{
				        		public void actionPerformed(ActionEvent evt)
				        		{
				        			if (saveAddress(session))
				        			{
				        				_newAddrDialog.dispose();
				        			}
				        		}
				        	}), new GBC(0, 0, 2, 1, 1, 1, GBC.WEST, 0));
				        }
				        String tempString = "Close";
				        	if (_rw)
				        	{
				        	tempString = "Cancel";
				        	}
				        	panel.add(new JButton(new AbstractAction(tempString)
				        	{
				        		public void actionPerformed(ActionEvent evt)
				        		{
				        			if (_rw)
				        			{
				        			_address.setData(_latestAddr);
				        			}
				        			_newAddrDialog.dispose();
				        		}
				        	}), new GBC(2, 0, 2, 1, 1, 1, GBC.WEST, 0));
				            // The same AddressPanel instance is added to each new dialog, so what
				            // it holds persists from one opening to the next.
				            _newAddrDialog.add(_address, new GBC(0, 0, 7, 4, 1, 1, GBC.WEST, 0));
				            _newAddrDialog.add(panel, new GBC(0, 5, 1, 1, 1, 1, GBC.CENTER, 0));
				            _newAddrDialog.pack();
				            UIUtils.center(_newAddrDialog);
				            _newAddrDialog.setVisible(true);
						
					}
					
                	
                });
                
                // The selected action and reason strings are written to the Blueprint request
                // unchanged.
                String[] actions = {"Admit","Discharge"};
                String[] discReasons = {"Completed episode of care in good standing","Ended treatment services prematurely","Opted out of Blueprint","Did not begin treatment","Test client","Other"};
                String[] yesNo = {"Yes","No"};
                _bpDiscReason = new JComboBox(discReasons);
                // Reason and assessment start disabled with nothing selected. Only a Discharge
                // choice enables them.
                _bpDiscReason.setEnabled(false);
                _bpDiscReason.setSelectedIndex(-1);
                _bpDiscAssess = new JComboBox(yesNo);
                _bpDiscAssess.setEnabled(false);
                _bpDiscAssess.setSelectedIndex(-1);
                _bpAction = new JComboBox(actions);
                // Choosing Admit clears and disables both discharge fields, so old discharge
                // values cannot be sent with an admit. A cleared selection (index -1) changes
                // nothing.
                _bpAction.addActionListener(new AbstractAction()
                {

					public void actionPerformed(ActionEvent evt) 
					{
						if (_bpAction.getSelectedIndex() != -1)
						{
							if (((String)_bpAction.getSelectedItem()).equals("Discharge"))
							{
								_bpDiscReason.setEnabled(true);
								_bpDiscAssess.setEnabled(true);
							}
							else
							{
								_bpDiscReason.setSelectedIndex(-1);
								_bpDiscReason.setEnabled(false);
								_bpDiscAssess.setSelectedIndex(-1);
								_bpDiscAssess.setEnabled(false);
							}
						}
					}
                	
                });
                // Builds a modal dialog that reuses the three combos created above, so their state
                // survives between openings. Both a successful Do Action and Cancel reset the
                // action to Admit before closing.
                _bpButton = new JButton(new AbstractAction("Blueprint")
                {
					public void actionPerformed(ActionEvent evt) 
					{
						final JDialog _bpDialog = new JDialog((Frame)null, "Blueprint Actions", true);
						_bpDialog.setLayout(new GridBagLayout());
						final JPanel panel = new JPanel(new GridBagLayout());
						panel.add(new JButton(new AbstractAction("Do Action")
				        	{
				        		public void actionPerformed(ActionEvent evt)
				        		{
				        			// Request layout on Milan_BPAction: patient ID, action text,
				        			// then for Discharge only the reason text and "true" or
				        			// "false". Example: Discharge with reason "Test client" and
				        			// Yes selected sends the ID, "Discharge", "Test client",
				        			// "true". With no Yes/No choice the index is -1 and "false" is
				        			// sent.
				        			String action = (String)_bpAction.getSelectedItem();
				        			String discReason = "";
				        			String discAssess = "";
				        			if (action.equals("Discharge"))
				        			{
				        				// Discharge without a reason is refused before anything is
				        				// written to the connection.
				        				if (_bpDiscReason.getSelectedIndex() == -1)
				        				{
				        					MsgDlg.showError(null,"Discharge requires a selected reason");
				        					return;
				        				}
				        				discReason = (String)_bpDiscReason.getSelectedItem();
				        				
				        			}
				        			try
				        			{
				        				DataOutput out = _comm.getOutput("Milan_BPAction", 1);
				        				// patient is the constructor argument. The Blueprint
				        				// button is enabled only when it was not null, so this is
				        				// the ID of an existing patient.
				        				out.writeInt(patient.getId());
				        				out.writeUTF(action);
				        				if (!discReason.equals(""))
				        				{
				        					out.writeUTF(discReason);
				        					discAssess = (_bpDiscAssess.getSelectedIndex() == 0) ? "true" : "false";
				        					out.writeUTF(discAssess);
				        				}
				        				// A return status code of 6 is shown as a Blueprint error
				        				// with the first returned message, and the dialog stays
				        				// open. Any other code is reported as success.
				        				Transaction.ReturnHeader header = Transaction.processReturnHeader(_comm.getInput(),1);
				        				if (header.statusCode == 6)
				        				{
				        					MsgDlg.showError(null,"Blueprint Error:\n" + header.messages[0],"Blueprint Error!");
				        				}
				        				else
				        				{
				        					MsgDlg.showInfo(null,"Blueprint Success:\n" + action + " complete.","Blueprint Success");
				        					_bpAction.setSelectedIndex(0);
				        					_bpDialog.dispose();
				        				}
				        			}
				        			catch(Exception e)
				        			{
				        				MsgDlg.showException(null,e);
				        			}
				        		}
				        	}), new GBC(0, 0, 2, 1, 1, 1, GBC.WEST, 0));
						panel.add(new JButton(new AbstractAction("Cancel")
				        	{
				        		public void actionPerformed(ActionEvent evt)
				        		{
				        			_bpAction.setSelectedIndex(0);
				        			_bpDialog.dispose();
				        		}
				        	}), new GBC(2, 0, 2, 1, 1, 1, GBC.WEST, 0));
						_bpDialog.add(new JLabel("Action"), new GBC(0, 0, 2, 1, 1, 1, GBC.WEST, 0));
				        _bpDialog.add(new JLabel("Discharge Reason"), new GBC(0, 1, 2, 1, 1, 1, GBC.WEST, 0));
				        _bpDialog.add(new JLabel("Send Post-Assessments?"), new GBC(0, 2, 2, 1, 1, 1, GBC.WEST, 0));
				        _bpDialog.add(_bpAction, new GBC(2, 0, 1, 1, 1, 1, GBC.WEST, 0));
				        _bpDialog.add(_bpDiscReason, new GBC(2, 1, 2, 1, 1, 1, GBC.WEST, 0));
				        _bpDialog.add(_bpDiscAssess, new GBC(2, 2, 1, 1, 1, 1, GBC.WEST, 0));
				        _bpDialog.add(panel, new GBC(1, 3, 2, 1, 1, 1, GBC.CENTER, 0));
				            _bpDialog.pack();
				            UIUtils.center(_bpDialog);
				            _bpDialog.setVisible(true);
				        
						
					}
					
                	
                });
                // Enabled only for an existing patient, and only with ADMIN or a system session.
                _bpButton.setEnabled(((patient != null) && (session.hasPerm(Perm.ADMIN) || session.isSystem())));
                add(_addressButton,            new GBC(9,2,2,1,0,0,GBC.WEST,GBC.NONE));
                // The Blueprint button is added to the layout only when the user's client returns
                // true for getValueAdded(10).
                if (session.getUser().getClient().getValueAdded(10))
                {
                	add(_bpButton,                 new GBC(9,3,2,1,0,0,GBC.WEST,GBC.NONE));
                }
                
                add(new JLabel("Comments"),   new GBC(0,4,1,1,0,0,GBC.NORTHWEST,GBC.NONE));
                add(_intComSP,                new GBC(1,4,5,2,1,0,GBC.WEST,GBC.BOTH));
                add(new JLabel("AltID"),      new GBC(6,4,1,1,0,0,GBC.WEST,GBC.NONE));
                add(_patient1,                new GBC(7,4,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
                add(new JLabel("AltID Type"), new GBC(6,5,1,1,0,0,GBC.WEST,GBC.NONE));
                add(_patient2,                new GBC(7,5,1,1,1,0,GBC.WEST,GBC.HORIZONTAL));
            }
            
            // setPatient must run after every widget exists. setEditable follows it because the
            // Provider combo's enabled state depends on _patient.
            setPatient(patient, session);
            setEditable(session, rw);
        }
        //Method to save address when Address button created newAddrDialog 
        private boolean saveAddress(Session session)
        {
        	
        	// Reads the address panel as a Primary address and validates it. On a validation
        	// message, the message is shown and false is returned, which keeps the dialog open.
        	// Otherwise the address is kept in _newAddress, and marked dirty when there is no
        	// baseline or it is not equal to _latestAddr; an unchanged address is accepted without
        	// being marked. If reading throws, an error is shown and true is still returned, so
        	// the dialog closes.
        	try
        	{
        		_newAddress = _address.readScreen(new AddrType("Primary"));
    	        Object tempErr = _newAddress.validate();
    	        if (tempErr != null)
    	        {
    	    		MsgDlg.showError(_address, tempErr.toString());
    				return false;
    	        }
    	        else if ((_latestAddr == null) || (!_newAddress.equals(_latestAddr)))
    	        {
    	        	_dirtyAddress = true;
    	        }
        	}
        	catch(Exception e)
        	{
        		MsgDlg.showError(_address, "Unable to save address; please contact Milan support so we can address the problem.");
        	}
        	return true;
        }
        
        /**
         * Clears every field to its empty default first, then fills the fields from patient when
         * one is given. Passing null therefore resets the form and also sets _patient to null,
         * which getPatient and setEditable read. Flags are written only when a patient is given.
         */
        private void setPatient(Patient patient, Session session)
        {
            _patient = patient;
            
            // set data
            _firstName.setText("");      
            _middleName.setText("");
            _lastName.setText("");
            _maidenName.setText("");
            _suffix.setSelectedItem(Suffix.NONE);
            _rName.setText("");
            _patient1.setText("");      
            _patient2.setText("");
            _internalComments.setText("");      
            _SSN.setText("");
            _DOB.setLocalDate(null);
            // Gender starts unselected so validateData can insist on an explicit choice.
            _gender.setSelectedIndex(-1);
            _fullChart.setSelectedIndex(3);

            
            if (patient == null)
            {
                _id.setText("NEW");
                // A new patient gets the only Provider entry, the user's client.
                _patClient.setSelectedIndex(0);
            }
            else
            {
                _id.setText(patient.getId() + "");
                _firstName.setText(patient.getFirstName());
                _middleName.setText(patient.getMiddleName());
                _lastName.setText(patient.getLastName());      
                _maidenName.setText(patient.getMaidenName());      
                _suffix.setSelectedItem(patient.getSuffix());
                _rName.setText(patient.getRName());            
                _patient1.setText(patient.getPatient1());
                _patient2.setText(patient.getPatient2());          
                _internalComments.setText(patient.getInternallComments());    
                // Moves the caret to the start so the scroll pane shows the top of the comments.
                _internalComments.setCaretPosition(0);
                _SSN.setText(patient.getSSN());
                _DOB.setLocalDate(patient.getDoB());                  

                _patClient.setSelectedItem(patient.getClient());
                _gender.setSelectedItem(patient.getGender()); 
                _fullChart.setSelectedItem(patient.getFullChart());
                // Copies the patient's flag bits onto the checkboxes by index.
                patient.getFlags().set(_flags);
            }
        }

        /**
         * Validates the entered patient data
         */
        protected boolean validateData(final Session session) throws Exception
        {
            // Returns false instead of throwing when the session may not edit patients. The OK
            // handler treats false as a silent stop.
            if (session.hasPerm(Perm.NERF) || !(session.hasPerm(Perm.EDITPATIENT)))
            {
                return false;
            }
            
            {
                // The checks run in this order: gender, provider, birth date present, birth date
                // not after today, FullChart chosen. The first one that fails throws its message.
                Client client = (Client)_patClient.getSelectedItem();
                FullChart selected = (FullChart)_fullChart.getSelectedItem();
                if (_gender.getSelectedItem() == null)
                    throw new Exception("Must select a gender!");
                if (client == null)
                {
                    throw new Exception("Must select a Provider!");
                }
	            if (_DOB.getDate() == null)
	            {
	            	throw new Exception("Must select a Date of Birth!");
	            }
	            // A birth date of today passes. Only dates strictly after today are rejected.
	            if(_DOB.getDate().isAfter(new LocalDate()))
	            {
	                throw new Exception("Date of Birth must be in the past!");
	            }
	            if (selected == null)
	            {
	                throw new Exception("Must select Full Chart option!");
	            }
	            
                // getPatient can throw here, for example when the SSN does not have 9 digits. That
                // exception goes to the OK handler, which shows it.
                Patient patient = getPatient(session);
                boolean dup = false;
                // Warn about likely duplicates when adding a new patient
                if (_isNewPatient)
                {
	                // A likely duplicate needs both first and last name equal ignoring case, and
	                // then either the same SSN ignoring case or the same birth date. Example: an
	                // existing Ann Smith with a matching SSN and a new ANN SMITH with a different
	                // birth date counts as a duplicate. A matching birth date with a different
	                // last name does not. Only new patients are checked.
	                for (Patient p : session.getPatients())
	                {
	                    if (p.getFirstName().equalsIgnoreCase(patient.getFirstName()) && p.getLastName().equalsIgnoreCase(patient.getLastName()))
	                    {
	                        if (p.getSSN().equalsIgnoreCase(patient.getSSN()) || p.getDoB().equals(patient.getDoB()))
	                        {
	                            dup = true;
	                        }
	                    }
	                }
                }
                // When the DUPLICATE flag is set, the duplicate prompt is skipped.
                if ((dup && !patient.getFlags().get(Patient.Flags.DUPLICATE.getId())))
                {
                    int n = JOptionPane.showConfirmDialog(
                        getRootPane(),
                        "This appears to be a duplicate patient.  Are you sure you want to create a new patient?\n(perhaps the patient has been discharged and doesn't appear in your active list)",
                        "Confirm",
                        JOptionPane.YES_NO_OPTION);
                    if (n != JOptionPane.YES_OPTION)
                    {
                        MsgDlg.showInfo(getRootPane(), "Not adding the duplicate.");
                        return false;
                    }
                }
                // Patient.validate gets the comm, the duplicate result and whether the patient is
                // new. It returns null when valid; an Exception result is rethrown as is, and any
                // other object's text becomes the message.
                Object msg = patient.validate(_comm, dup, _isNewPatient);
                if (msg != null) 
	                {
	                    if (msg instanceof Exception)
	                    {
	                        throw (Exception)msg;
	                    }
	                    throw new Exception(msg.toString());
	                }
            }
            return true;
        }


        /**
         * Builds a fresh Patient on each call instead of editing _patient. Values the form does
         * not show (ID, warning, QA therapist, admit, current admit and discharge dates, cash
         * credit) are carried over from _patient. For a new patient they default to ID 0, no
         * warning, no QA therapist, 0 credit and the DateUtils begin and end bounds.
         */
        protected Patient getPatient(final Session session) throws Exception
        {
        	
            APSName name;
            name = new APSName(_firstName.getText(), _middleName.getText(), _lastName.getText(), _maidenName.getText(), (APSName.Suffix)_suffix.getSelectedItem());
            
            String idtmp1 = _patient1.getText();
            String idtmp2 = _patient2.getText();
            
            
            int id = 0;
            int cc = 0;
            Therapist qa = null;
            LocalDate admit = DateUtils.LOCALTIMEBEGINS;
            LocalDate discharge = DateUtils.LOCALTIMEENDS;
            LocalDate curadmit = DateUtils.LOCALTIMEBEGINS;
            Warning warning = Warning.NONE;
            
            if (_patient != null)
            {
                id = _patient.getId();
                warning = _patient.getWarning();
                qa = _patient.getTherapistQA();
                admit = _patient.getAdmitted();
                curadmit = _patient.getCurAdmit();
                discharge = _patient.getDischarged();
                cc = _patient.getCashCredit();
            }
            // Non-digits are stripped and the cleaned text is written back to the field.
            // "123-45-6789" becomes "123456789" and passes; "123-45" becomes "12345" and throws.
            // An empty SSN always throws, which showDialog relies on after a cancel.
            String ssn = _SSN.getText().replaceAll("\\D+", "");
            _SSN.setText(ssn);
            if (ssn.length() != 9)
            {
	            throw new Exception("SSN requires 9 digits.");
            }
            return new Patient(id,
                               name,
                               _rName.getText(),
                               ssn,
                               idtmp1,
                               idtmp2,
                               _internalComments.getText(),
                               (dvns.data.Gender)_gender.getSelectedItem(),
                               _DOB.getDate(),
                               admit,
                               discharge, 
                               curadmit,
                               (Client)_patClient.getSelectedItem(),
                               warning,
                               (FullChart)_fullChart.getSelectedItem(),
                               qa,
                               cc,
                               new VBitSet(_flags),
                               true);
        }

        /**
         * @param session
         */
        protected void save(Session session, Patient patient, HTTPComm comm) throws Exception
        {
            // Does nothing for NERF or without EDITPATIENT. Otherwise it saves the patient and
            // keeps it in _patient, so a later getPatient carries the saved ID.
            if (session.hasPerm(Perm.NERF) || !session.hasPerm(Perm.EDITPATIENT)) return;
            _patient = patient;
            _patient.save(session, comm);
            // The address branch runs when a changed address exists and the patient has an ID, or
            // when a pending address still has payor ID 0. A missing or zero payor is replaced by
            // the primary payor set's payor when one exists. The address is sent and becomes the
            // new baseline only once its payor ID is non-zero; otherwise it stays pending in
            // _newAddress.
            if (((_dirtyAddress) && (patient.getId() != 0)) || ((_newAddress != null) && (_newAddress.getPayor().getId() == 0)))
            {
            	_dirtyAddress = false;
            	if ((_newAddress.getPayor() == null) || ((_newAddress.getPayor().getId() == 0) && (session.getPrimaryPayorSet(_patient) != null)))
            	{
            		_newAddress.setPayor(session.getPrimaryPayorSet(_patient).getPayor());
            	}
            	if ((_newAddress.getPayor() != null) && (_newAddress.getPayor().getId() != 0))
            	{
	            	_newAddress.send(_patient.getId(), comm);
	                _addrList.add(_newAddress);
	                _latestAddr = _newAddress;
            	}
                // The Session's address list for the patient is replaced with _addrList in either
                // case, so later dialogs start from this list.
                session.setPatientAddresses(_patient.getId(), _addrList);
            }
        }

        
        /**
         * update editable state depending on permissions
         * @param session
         * @param rw
         */
        protected void setEditable(final Session session, boolean rw)
        {
            // Applies rw to every input. The Milan ID field stays read-only because the
            // constructor set it so.
            _firstName.setEditable(rw);      
            _middleName.setEditable(rw);
            _lastName.setEditable(rw);
            _maidenName.setEditable(rw);
            _suffix.setEnabled(rw);
            _suffix.setEditable(false);
            _rName.setEditable(rw);
            _DOB.setEnabled(rw);
            _SSN.setEditable(rw);
            _patient1.setEditable(rw);      
            _patient2.setEditable(rw);
            _internalComments.setEditable(rw);
            // The Provider can be picked only for a new patient; an existing patient's client
            // stays fixed.
            _patClient.setEnabled(rw && _patient == null);
            _gender.setEnabled(rw);
            _fullChart.setEnabled(rw);
            for (int i = 0;i < _flags.length;++i)
            {
                // Flag permissions by index: 0 and 1 need a system session, 2 and 5 need ADMIN, 3
                // and 6 need ADMIN or CLERK, and 4 needs ADMIN or LOCKUSAGE. Any index from 7 up
                // stays disabled, and every flag also needs rw.
                _flags[i].setEnabled(rw &&
                                     (i == 0 ? session.isSystem() :    // can only edit in system mode
                                      (i == 1 ? session.isSystem() :    // can only edit in system mode
                                       (i == 2 ? session.hasPerm(Perm.ADMIN) :     
                                        (i == 3 ? (session.hasPerm(Perm.ADMIN) || session.hasPerm(Perm.CLERK)) :     // all the below need more specific permissions
                                         (i == 4 ? (session.hasPerm(Perm.ADMIN) || session.hasPerm(Perm.LOCKUSAGE)) :
                                          (i == 5 ? session.hasPerm(Perm.ADMIN) :
                                           (i == 6 ? (session.hasPerm(Perm.ADMIN) || session.hasPerm(Perm.CLERK)) : false))))))));
            }
        }
    }
    
    
    /**
     * Programs panel. Rows come from the Session's patient program lists. The column model keeps
     * cells locked until Edit or Add unlocks them, and _dirty decides whether save sends anything.
     */
    public static class PatientProgramInfo extends JPanel
    {
        Session                    _session;
        PatientProgramColumnModel  _ppcm;
        JTable                     _pptable;
        
        
        public PatientProgramInfo(final Session session, Patient patient, HTTPComm comm, boolean rw) throws Exception
        {
            super(new GridBagLayout());
            _session = session;
            setBorder(new TitledBorder("Patient Programs"));
            
            List<PatientProgram> ppl = null;
            if (patient != null)
            {
                // For a new patient, or a patient with no program list in the Session, the table
                // starts empty.
                ppl = session.getPatientPrograms().get(patient.getId());
            }
            if (ppl == null)
            {
                ppl = new ArrayList<PatientProgram>(); 
            }
            _ppcm = new PatientProgramColumnModel(session, ppl, rw);
            _pptable = _ppcm.createTable();
            TablePopupMenu.addMenuItem(_pptable, new TableMenuCopy());

            // top
            {
                _pptable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                JScrollPane sp = new JScrollPane(_pptable);
                Dimension p = sp.getPreferredSize();
                // All five table panels use PatientPayorInfo.LIST_SIZE as their scroll-pane height
                // and keep the scroll pane's preferred width, so the panels start at the same
                // height.
                Dimension d = new Dimension(p.width, PatientPayorInfo.LIST_SIZE);
                sp.setPreferredSize(d);
                sp.setSize(d);
                add(sp, new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
            }
            
            // right
            if (rw && !_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.EDITPATIENTPROGRAM))
            {
                JPanel right = new JPanel(new GridBagLayout());
                right.add(new JButton(new AbstractAction("Edit") 
	            {
	                public void actionPerformed(ActionEvent evt) 
	                {
	                    editProgram();
	                }
	            }), new GBC(0, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                right.add(new JButton(new AbstractAction("Add") 
	            {
	                public void actionPerformed(ActionEvent evt) 
	                {
	                    addProgram();
	                }
	            }), new GBC(0, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                right.add(new JButton(new AbstractAction("Remove") 
	            {
	                public void actionPerformed(ActionEvent evt) 
	                {
	                    delProgram();
	                }
	            }), new GBC(0, 2, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                
                add(right, new GBC(1, 0, 1, 1, 0, 0, GBC.NORTHWEST, GBC.NONE));
            }
            
        }
        
        private boolean _dirty = false;
        /**
         * Edit only unlocks the cells and marks the panel dirty, so clicking it is enough for save
         * to resend the whole list even when nothing was changed.
         */
        private void editProgram()
        {
            _ppcm.allowEdits(true);
            _dirty = true;
        }
        
        private void addProgram()
        {
            try
            {
                // The new row has no program and a bogus discharge type, spans the full date range
                // and records the current user. PatientProgram.validate decides whether such a row
                // can pass at OK.
                _ppcm.getList().add(new PatientProgram(null, TransactionType.getBogus(), DateUtils.LOCALTIMEBEGINS, DateUtils.LOCALTIMEENDS, _session.getUser()));
                _ppcm.fireTableDataChanged();
                _ppcm.allowEdits(true);
                _dirty = true;
            }
            catch (Exception e)
            {
                // If creating the row throws, the exception is only printed to the error stream
                // and nothing is shown to the user.
                e.printStackTrace();
            }
        }
        
        private void delProgram()
        {
            // Removal needs at least two rows and a selected row. The count is checked first, so
            // with a single row the selection message never appears.
            if (_ppcm.getList().size() < 2)
            {
                MsgDlg.showError(this, "You must have at least one program", "Too Few Programs");
                return;
            }
            int row = _pptable.getSelectedRow();
            if (row == -1)
            {
                MsgDlg.showError(this, "You need to select a program to delete", "No Program Selected");
                return;
            }
            // Any open cell editor is stopped before the row is removed, so its pending value is
            // committed before the list changes.
            if (_pptable.isEditing())
            {
                TableCellEditor tce = _pptable.getCellEditor();
                if (tce != null)
                {
                    tce.stopCellEditing();
                }
            }
            _ppcm.getList().remove(row);
            _ppcm.fireTableDataChanged();
            _dirty = true;
        }
        
        /**
         * Does nothing without EDITPATIENTPROGRAM or with NERF. Otherwise it commits any open
         * edit, then requires at least one row and every row to pass PatientProgram.validate; the
         * first failing row's message is thrown.
         */
        protected void validateData() throws Exception
        {
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTPROGRAM)) return;
            if (_pptable.isEditing())
            {
                TableCellEditor tce = _pptable.getCellEditor();
                if (tce != null)
                {
                    tce.stopCellEditing();
                }
            }
            List<PatientProgram> l = _ppcm.getList();

            if (l.size() < 1)
            {
                throw new Exception("You need to add at least one program!");
            }
            
            for (PatientProgram pr : l)
            {
                Object msg = pr.validate();
                if (msg != null) 
                {
                    throw new Exception(msg.toString());
                }
            }
        }
        
        /**
         * Sets the patient's dates to the earliest effective date and the latest expiry across all
         * program rows. It starts from the inverted pair (LOCALTIMEENDS, LOCALTIMEBEGINS), so any
         * row narrows it. Rows from day 10 to day 40 and from day 30 to LOCALTIMEENDS give day 10
         * and LOCALTIMEENDS. An empty list passes the inverted pair through unchanged.
         */
        protected void setDates(Patient p)
        {
            LocalDate temp1 = DateUtils.LOCALTIMEENDS;
            LocalDate temp2 = DateUtils.LOCALTIMEBEGINS;
            for (PatientProgram ps : _ppcm.getList())
            {
                if (ps.getEffective().isBefore(temp1))
                {
                    temp1 = ps.getEffective();
                }
                if (ps.getExpires().isAfter(temp2))
                {
                    temp2 = ps.getExpires();
                }
            }
            p.setDates(temp1, temp2);
        }
        
        /**
         * Stamps the given user on every row. save calls it after sending, so the Last Modified
         * column shows who saved.
         */
        protected void setUser(User u)
        {
            for (PatientProgram pp : _ppcm.getList())
            {
                pp.setUser(u);
                
            }
        }

        /**
         * Sends only when Edit, Add or Remove marked the panel dirty. It sends the whole list,
         * stamps the current user, stores the list in the Session, updates the patient's dates
         * through setDates, then locks the table again and refreshes it.
         */
        protected void save(Patient patient, Session session, HTTPComm comm) throws Exception
        {
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTPROGRAM)) return;
            if (_dirty)
            {
                List<PatientProgram> l = _ppcm.getList();
                PatientProgram.send(patient, l, comm);
                setUser(session.getUser());
                session.setPatientPrograms(patient.getId(), l);
                setDates(patient);
                _dirty = false;
                _ppcm.allowEdits(false);
                _ppcm.fireTableDataChanged();
            }
        }
    }
    
    

    /**
     * Payor panel. Table cells are never editable; Edit, Add and a double-click go through
     * PatientPayorSetDialog and replace whole rows, and each change sets _dirty for save.
     */
    public static class PatientPayorInfo extends JPanel
    {
        /**
         * Height, in pixels, of every table scroll pane in this dialog.
         */
        final static int LIST_SIZE = 80;
        Session               _session;
        Patient               _patient;
        PatientPayorColumnModel _ppcm;
        JTable                _pptable;
        
        boolean               _dirty;
        boolean               _isDupeFlagSet;
        
        HTTPComm              _comm;
        
        public PatientPayorInfo(final Session session, Patient patient, HTTPComm comm, boolean rw) throws Exception
        {
            super(new GridBagLayout());
            _session = session;
            _comm = comm;
            _patient = patient;
            if (patient != null)
            {
            	// The DUPLICATE flag is read once, when the panel is built.
            	_isDupeFlagSet = patient.getFlags().get(Patient.Flags.DUPLICATE.getId());	
            }            
            _dirty = false;
            setBorder(new TitledBorder("Patient Payors"));
            
            // The table works directly on the list returned by
            // session.getPatientPayorSets(patient). Add, edit and remove change that list through
            // the column model.
            List<PatientPayorSet> l = session.getPatientPayorSets(patient);
            _ppcm = new PatientPayorColumnModel(session, l, rw);
            _pptable = _ppcm.createTable();
            TablePopupMenu.addMenuItem(_pptable, new TableMenuCopy());

            // top
            {
                _pptable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // Columns share width changes, and the horizontal scrollbar is always shown.
                _pptable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
                JScrollPane sp = new JScrollPane(_pptable,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                /* Double-click or middle-click on a row opens the payor editor */
                _pptable.addMouseListener(new MouseAdapter()
                {
                	 public void mouseClicked(MouseEvent e)
                	 {
                		 if((e.getClickCount() == 2) || (e.getButton() == MouseEvent.BUTTON2))
                		{
                			editPayor(rw);
                		}
                	 }
                });
                Dimension p = sp.getPreferredSize();
                Dimension d = new Dimension(p.width, LIST_SIZE);
                sp.setPreferredSize(d);
                sp.setSize(d);
                add(sp, new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
            }
            
            // right
            if (rw && !_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.EDITPATIENTPAYOR))
            {
                JPanel right = new JPanel(new GridBagLayout());
                JButton b1 = new JButton(new AbstractAction("Edit") 
	            {
	                public void actionPerformed(ActionEvent evt) 
	                {
	                    editPayor(rw);
	                }
	            });
                JButton b2 = new JButton(new AbstractAction("Add") 
	            {
	                public void actionPerformed(ActionEvent evt) 
	                {
	                    addPayor(rw);
	                }
	            });
                JButton b3 = new JButton(new AbstractAction("Remove") 
	            {
	                public void actionPerformed(ActionEvent evt) 
	                {
	                    delPayor();
	                }
	            });
                

                right.add(b1, new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
                right.add(b2, new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
                right.add(b3, new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));

                
                add(right, new GBC(1, 0, 1, 1, 0, 0, GBC.NORTHWEST, GBC.NONE));
            }
            
        }

        /**
         * Needs exactly one selected row. The dialog is given the current row. A null result
         * (cancel) or an equal result leaves the table and _dirty unchanged; otherwise the new
         * object replaces the old one at the same index.
         */
        private void editPayor(boolean rw)
        {
            if (_pptable.getSelectedRowCount() == 1)
            {
                int i = _pptable.getSelectedRow();
                PatientPayorSet pps = _ppcm.getRow(i);
                PatientPayorSet pps2 = PatientPayorSetDialog.show(_pptable, 
                                                                  _session, 
                                                                  pps, 
                                                                  rw);
                if (pps2 != null && !pps2.equals(pps))
                {
                    _ppcm.getList().remove(i);
                    _ppcm.getList().add(i, pps2);
                    _ppcm.fireTableDataChanged();
                    _dirty = true;
                }
            }
            else
            {
                MsgDlg.showError(this, "Please select a payor to edit", "No Payor Selected");
            }
        }
        
        /**
         * Builds a blank payor set for the dialog. Names default to the patient's names in upper
         * case, or UNKNOWN for a new patient. The payor is a NOPAY payor from the Session, or null
         * if there is none; the relation is Self; the patient ID is 0 until the patient is saved.
         * Only a non-null dialog result is appended.
         */
        private void addPayor(boolean rw)
        {
            try
            {
                // create empty payor
                String first = "UNKNOWN";
                String last = "UNKNOWN";
                if (_patient != null)
                {
                    first = _patient.getFirstName().toUpperCase();
                    last = _patient.getLastName().toUpperCase();
                }
                Payor pay = null;
                // The loop does not stop at the first match, so when several payors have NOPAY the
                // last one listed is used.
                for (Payor p : _session.getPayors())
                {
                    if (p.getBillType() == Payor.BillType.NOPAY)
                    {
                        pay = p;
                    }
                }
                Relation rSELF = Relation.find("Self");
                int patient = 0;
                if (_patient != null)
                    patient = _patient.getId();
                PatientPayorSet empty = new PatientPayorSet(patient,
                                                            100,
                                                            0,
                                                            100,
                                                            0,
                                                            DateUtils.LOCALTIMEBEGINS,
                                                            DateUtils.LOCALTIMEENDS,
                                                            pay,
                                                            rSELF,
                                                            "", "", "", "", "", first, last, "", "",
                                                            true);
                PatientPayorSet pps2 = PatientPayorSetDialog.show(_pptable, _session, empty, rw);
                if (pps2 != null)
                {
                    _ppcm.getList().add(pps2);
                    _ppcm.fireTableDataChanged();
                    _dirty = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        /**
         * Unlike the other panels, the selection is checked before the row count, and no cell edit
         * is stopped, since this table has no editable cells.
         */
        private void delPayor()
        {
            int i = _pptable.getSelectedRow();
            if (i == -1)
            {
                MsgDlg.showError(this, "You need to select a payor to delete", "No Payor Selected");
                return;
            }
            if (_ppcm.getList().size() < 2)
            {
                MsgDlg.showError(this, "You must have at least one payor", "Too Few Payors");
                return;
            }
            _ppcm.getList().remove(i);
            _ppcm.fireTableDataChanged();
            _dirty = true;
        }
        
        /**
         * Does nothing for NERF or without EDITPATIENTPAYOR. Otherwise it needs at least one row
         * and every row to pass PatientPayorSet.validate. A zero priority only shows an info box
         * for that row and does not stop the save.
         */
        protected void validateData() throws Exception
        {
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTPAYOR)) return;
            List<PatientPayorSet> l = _ppcm.getList();
            
            if (l.size() < 1)
            {
                throw new Exception("You need to add at least one payor!");
            }
            
            for (PatientPayorSet ps : l)
            {
                Object msg = ps.validate();
                if (msg != null) 
                {
                    throw new Exception(msg.toString());
                }
                if (ps.getPriority() == 0)
                {
                    MsgDlg.showInfo(this,"Payor " + ps.getPayor() + " has zero priority and will NOT be used.","Payor Ignored");
                }
            }
        }
        
        /**
         * Returns true unless some row collides, and rows whose payor bill type ID is below 1000
         * are never compared. Example: a new patient's row has patient 0 and first account "ab12";
         * a Session row for patient 57 with "AB12" makes the result false unless the DUPLICATE
         * flag is set on tmp.
         */
        public boolean arePayorIDsUnique(Patient tmp, Session session)
        {
        	boolean notDupe = true;
        	for(PatientPayorSet ppsLocal : _ppcm.getList())
        	{
            	if (ppsLocal.getPayor().getBillType().getId() < 1000)
            	{
            		continue;
            	}
        		for (PatientPayorSet ppsDB : session.getPatientPayorSets())
        		{
        			// A match needs the same first account value, ignoring case, on a different
        			// patient. Setting the DUPLICATE flag on the patient being saved suppresses the warning.
        			if ((ppsDB.getAccount1().equalsIgnoreCase(ppsLocal.getAccount1())) && (ppsDB.getPatient() != ppsLocal.getPatient()))
        			{
        				if (!tmp.getFlags().get(Patient.Flags.DUPLICATE.getId()))
        				{
        					notDupe = false;
        				}
        			}
        		}
        	}
        	return notDupe;
        }

        /**
         * Sends the edited payor sets for the patient
         * @param patient
         */
        protected void save(Patient patient, Session session, HTTPComm comm) throws Exception
        {
            // Runs only when dirty. Each row, in table order, gets the patient ID and is sent as a
            // new PatientPayorSet built with the current set number. set starts at 0 and is
            // replaced by each send's getSet, so every send passes its resulting set number on to
            // the next. Any row expiring after today clears an INELIGIBLE warning on the patient.
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTPAYOR)) return;
            if (_dirty)
            {
                int set = 0;
                List<PatientPayorSet> tmp = new ArrayList<PatientPayorSet>();
                for (PatientPayorSet ps : _ppcm.getList())
                {
                	if (ps.getExpires().isAfter(new LocalDate()))
                	{
                		if (patient.getWarning() == Warning.INELIGIBLE)
                		{
                			patient.setWarning(Warning.NONE);
                		}
                	}
                	ps.setPatient(patient.getId());
                    PatientPayorSet tmpps = new PatientPayorSet(ps, set);
                    tmpps.send(set, comm);
                    set = tmpps.getSet();
                    tmp.add(tmpps);
                }
                // The sent copies are appended to the Session list; entries already there are not
                // removed by this method.
                if (tmp.size() > 0)
                    session.getPatientPayorSets().addAll(tmp);
                
            }
        }
    }
    
    
    /**
     * Facilities panel. Rows wrap the Session's facility-patient ACL entries, cells edit in place,
     * and save sends the whole list and refreshes the Session. validateFullChart sits here because
     * it needs the facility rows.
     */
    public static class PatientFacilityInfo extends JPanel
    {
        Session                    _session;
        PatientFacilityColumnModel _pfcm;
        JTable                     _pftable;
        
        
        public PatientFacilityInfo(final Session session, Patient patient, HTTPComm comm, boolean rw) throws Exception
        {
            super(new GridBagLayout());
            _session = session;
            setBorder(new TitledBorder("Patient Facilities"));
            
            // PatientFacility.load returns an empty list for a new patient.
            List<PatientFacility> pa = PatientFacility.load(patient, session);
            _pfcm = new PatientFacilityColumnModel(session, pa, rw);
            _pftable = _pfcm.createTable();
            TablePopupMenu.addMenuItem(_pftable, new TableMenuCopy());

            // top
            {
                _pftable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                JScrollPane sp = new JScrollPane(_pftable);
                Dimension p = sp.getPreferredSize();
                Dimension d = new Dimension(p.width, PatientPayorInfo.LIST_SIZE);
                sp.setPreferredSize(d);
                sp.setSize(d);
                add(sp, new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
            }
            
            // right
            if (rw && !_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.EDITPATIENTFACILITY))
            {
                JPanel right = new JPanel(new GridBagLayout());
                right.add(new JButton(new AbstractAction("Add") 
	            	{
		                public void actionPerformed(ActionEvent evt) 
		                {
		                    addFacility();
		                }
	            	}), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
                right.add(new JButton(new AbstractAction("Remove") 
	            	{
	                	public void actionPerformed(ActionEvent evt) 
	                	{
	                    	delFacility();
	                	}
	            	}), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
                
                add(right, new GBC(1, 0, 1, 1, 0, 0, GBC.NORTHWEST, GBC.NONE));
            }
            
        }
        
        private void addFacility()
        {
            try
            {
                // The new row is an ACL of the type at index 4 of getACLTypes(), with all item IDs
                // 0 and the full date range. The facility ID of 0 makes validate reject the row
                // until a facility is chosen.
                ACL acl = new ACL(ACLType.getACLTypes()[4],
                                  0,
                                  0,
                                  0,
                                  DateUtils.LOCALTIMEBEGINS,
                                  DateUtils.LOCALTIMEENDS,
                                  "",
                                  true);

                _pfcm.getList().add(new PatientFacility(acl, _session));
                _pfcm.fireTableDataChanged();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        private void delFacility()
        {
            // Removal needs at least two rows and a selection, checked in that order. Any open
            // edit is stopped before the row is removed.
            if (_pfcm.getList().size() < 2)
            {
                MsgDlg.showError(this, "You must have at least one facility", "Too Few Facilities");
                return;
            }
            int i = _pftable.getSelectedRow();
            if (i == -1)
            {
                MsgDlg.showError(this, "You need to select a facility to delete", "No Facility Selected");
                return;
            }
            if (_pftable.isEditing())
            {
                TableCellEditor tce = _pftable.getCellEditor();
                if (tce != null)
                {
                    tce.stopCellEditing();
                }
            }
            _pfcm.getList().remove(i);
            _pfcm.fireTableDataChanged();
        }
        
        /**
         * Does nothing for NERF or without EDITPATIENTFACILITY. Otherwise it commits any open
         * edit, then requires at least one facility and every row to pass
         * PatientFacility.validate.
         */
        protected void validateData() throws Exception
        {
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTFACILITY)) return;
            if (_pftable.isEditing())
            {
                TableCellEditor tce = _pftable.getCellEditor();
                if (tce != null)
                {
                    tce.stopCellEditing();
                }
            }
            List<PatientFacility> l = _pfcm.getList();
            
            if (l.size() < 1)
            {
                throw new Exception("You need to add at least one facility!");
            }
            
            for (PatientFacility ps : l)
            {
                Object msg = ps.validate();
                if (msg != null) 
                {
                    throw new Exception(msg.toString());
                }
            }
        }
        
        /**
         * Checks the patient's FullChart choice against the FullChart values of facility payor
         * sets for the patient's facilities. It rebuilds the patient from the form, so an SSN
         * error can also surface here. The permission check is not repeated in this method.
         */
        protected void validateFullChart(Session session, PatientInfo pi) throws Exception
        {
        	LocalDate ld = new LocalDate();
            Patient patient = pi.getPatient(session);
            FullChart thisChart = patient.getFullChart();
            // REQUIRED is accepted whatever the facilities are, and system sessions skip the
            // check.
            if ((thisChart == FullChart.REQUIRED) || (session.isSystem()))
            {
            	return;
            }
        	Set<FullChart> vFullCharts = new HashSet<FullChart>();
        	List<PatientFacility> pfa = _pfcm.getList();
        	for (PatientFacility pf : pfa)
        	{
                for (FacilityPayorSet fps : session.getFacilityPayorSets())
                {
                	// The first pass keeps the FullChart of each facility payor set for one of the
                	// patient's facilities that covers today, with both ends included.
                	if ((fps.getFacility() == pf.getFacility().getId()) && (DateUtils.betweenClosed(ld, fps.getEffective(), fps.getExpires())))
                    {
                		vFullCharts.add(fps.getFullChart());
                    }
                }
        	}
        	// Only when no set covers today does the second pass take every set for those
        	// facilities, whatever its dates. Example: a facility whose only set expired yesterday
        	// with OPTIONAL yields nothing on the first pass and OPTIONAL on the second.
        	if (vFullCharts.size() == 0)
        	{
	        	for (PatientFacility pf : pfa)
	        	{
	                for (FacilityPayorSet fps : session.getFacilityPayorSets())
	                {
	                	if (fps.getFacility() == pf.getFacility().getId())
	                    {
	                		vFullCharts.add(fps.getFullChart());
	                    }
	                }
	        	}
        	}
        	// GENERIC patients may also use OPTIONAL or NONE. With no facility rows and no GENERIC
        	// flag the set stays empty, so any choice other than REQUIRED fails.
        	if (patient.getFlag(Patient.Flags.GENERIC.getId()))
        	{
        		vFullCharts.add(FullChart.OPTIONAL);
        		vFullCharts.add(FullChart.NONE);
        	}
        	if (!vFullCharts.contains(thisChart))
        	{
        		throw new Exception("Invalid FullChart");
        	}
        }
        
        /**
         * Sends the patient's facilities and updates the session copy
         * @param patient
         */
        protected void save(Patient patient, HTTPComm comm) throws Exception
        {
            // send stamps the patient on each row and ends by replacing the Session's facility
            // list with one loaded from the server. The loop then removes this patient's entries
            // from that list and appends the rows' ACLs.
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTFACILITY)) return;
            
            List<PatientFacility> l = _pfcm.getList();
            
            PatientFacility.send(patient, _session, l, comm);
            // loop thru session.getFacilityPat()
            // if _id == pat remove from table.
            // then add l
            List<ACL> acls = _session.getFacilityPat();
            for (Iterator<ACL> ait = acls.iterator();ait.hasNext();)
                if (ait.next().getItemB() == patient.getId())
                    ait.remove();
            for (PatientFacility pf : l)
            {
                acls.add(pf.getACL());
            }
        }
    }
    
    
    /**
     * Service locations panel, built like the facility panel but with only an Add button, so rows
     * cannot be removed here. Validation rejects overlapping ranges of the same location type.
     */
    public static class PatientServiceLocationInfo extends JPanel
    {
        Session                    			_session;
        Patient                    			_patient;
        PatientServiceLocationColumnModel   _pslcm;
        JTable                     			_psltable;
        /**
         * _hasMedicare starts false and is set only when Add passes its payor check in this
         * dialog.
         */
        boolean								_hasMedicare;
        
        public PatientServiceLocationInfo(final Session session, Patient patient, HTTPComm comm, boolean rw) throws Exception
        {
            super(new GridBagLayout());
            _hasMedicare = false;
            _session = session;
            _patient = patient;
            setBorder(new TitledBorder("Patient Service Locations"));
            
            List<PatientServiceLocation> pa = PatientServiceLocation.load(patient, session);
            _pslcm = new PatientServiceLocationColumnModel(session, pa, rw);
            _psltable = _pslcm.createTable();
            TablePopupMenu.addMenuItem(_psltable, new TableMenuCopy());

            // top
            {
                _psltable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                _psltable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
                JScrollPane sp = new JScrollPane(_psltable);
                Dimension p = sp.getPreferredSize();
                Dimension d = new Dimension(p.width, PatientPayorInfo.LIST_SIZE);
                sp.setPreferredSize(d);
                sp.setSize(d);
                add(sp, new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
            }
            
            // right
            if (rw && !_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.EDITPATIENTFACILITY))
            {
                JPanel right = new JPanel(new GridBagLayout());
                right.add(new JButton(new AbstractAction("    Add    ") 
	            	{
		                public void actionPerformed(ActionEvent evt) 
		                {
		                    addServiceLocation();
		                }
	            	}), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
               
                
                add(right, new GBC(1, 0, 1, 1, 0, 0, GBC.NORTHWEST, GBC.NONE,new Insets(0,0,40,0)));
            }
            
        }
        
        
        /**
         * Always shows the one-active-location notice first. It then requires one of four
         * hard-coded payor IDs among session.getPatientPayorSets(_patient). Without one, an error
         * is shown and no row is added.
         */
        private void addServiceLocation()
        {
        	List<PatientPayorSet> pps = _session.getPatientPayorSets(_patient);
        	List<Integer> listPayors = new ArrayList<Integer>();
        	MsgDlg.showWarning(this, "There can be only ONE active Service Location of a specific TYPE at a time. If adding a new location, be sure to expire \n" +
        			"the previous location and start the new location on the same day. Failure to do so may result in denied claims.", "Service Location Notice");
        	for(PatientPayorSet pp : pps)
        	{
        		listPayors.add(pp.getPayor().getId());
        	}
        	if (!((listPayors.contains(164)) || (listPayors.contains(176)) || (listPayors.contains(101)) || (listPayors.contains(182))))
        	{
        		MsgDlg.showError(this, "Currently, Service Locations are only used for Medicare patients. If Medicare was just added to Patient Payors, please save the chart first and then try again.", "Medicare Patients Only");
        		return;
        	}
            _hasMedicare = true;
        	try
            {
                // The new row uses the ACL type at index 13 with zero IDs and the full date range.
                // validate rejects it until a location is chosen.
                ACL acl = new ACL(ACLType.getACLTypes()[13],
                                  0,
                                  0,
                                  0,
                                  DateUtils.LOCALTIMEBEGINS,
                                  DateUtils.LOCALTIMEENDS,
                                  "",
                                  true);

                _pslcm.getList().add(new PatientServiceLocation(acl, _session));
                _pslcm.fireTableDataChanged();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        
        protected void validateData() throws Exception
        {
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTFACILITY)) return;
            if (_psltable.isEditing())
            {
                TableCellEditor tce = _psltable.getCellEditor();
                if (tce != null)
                {
                    tce.stopCellEditing();
                }
            }
            List<PatientServiceLocation> l = _pslcm.getList();
            
            // At least one row is required only after Add has passed its payor check in this
            // dialog. Otherwise an empty list is accepted.
            if ((l.size() < 1) && (_hasMedicare))
            {
                throw new Exception("You need to add at least one service location!");
            }
            
            for (PatientServiceLocation psl : l)
            {
                Object msg = psl.validate();
                if (msg != null) 
                {
                    throw new Exception(msg.toString());
                }
            }
            
            // Every pair is compared in both orders. Pairs with the same location ID are skipped,
            // and so are pairs of different types. Each end date is moved back one day before
            // DateUtils.intersects, so a location expiring on day 20 and another of the same type
            // starting on day 20 are compared as ending on day 19 against starting on day 20, the
            // same-day hand-off that the Add notice asks for.
            for (PatientServiceLocation psl1 : l)
            {
                for (PatientServiceLocation psl2 : l)
                {
                	if (((psl1.getServiceLocation().getId() != psl2.getServiceLocation().getId())) && (psl1.getServiceLocation().getType().equals(psl2.getServiceLocation().getType())))
                	{
	                    if (DateUtils.intersects(psl1.getEffective(),psl1.getExpires().minusDays(1),psl2.getEffective(),psl2.getExpires().minusDays(1)))
	                    {
	                    	throw new Exception("You cannot have two service locations of the same type with overlapping dates.");
	                    }
                	}
                }
            }
        }
        
        /**
         * Same pattern as the facility save. send stamps the patient and reloads the Session's
         * service-location list, then this patient's entries are removed from it and the rows'
         * ACLs appended.
         */
        protected void save(Patient patient, HTTPComm comm) throws Exception
        {
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTFACILITY)) return;
            
            List<PatientServiceLocation> l = _pslcm.getList();
            
            PatientServiceLocation.send(patient, _session, l, comm);
            // loop thru session.getServiceLocationPat()
            // if _id == pat remove from table.
            // then add l
            List<ACL> acls = _session.getServiceLocationPat();
            for (Iterator<ACL> ait = acls.iterator();ait.hasNext();)
                if (ait.next().getItemB() == patient.getId())
                    ait.remove();
            for (PatientServiceLocation psl : l)
            {
                acls.add(psl.getACL());
            }
        }
    }
    
    /**
     * Therapists panel. Rows edit in place on a copy of the Session list. save sends only when the
     * list differs from the Session's, and then picks the patient's QA therapist.
     */
    public static class PatientTherapistInfo extends JPanel
    {
        Session                    _session;
        PatientTherapistColumnModel _ptcm;
        JTable                     _pttable;
        
        
        public PatientTherapistInfo(final Session session, Patient patient, HTTPComm comm, boolean rw) throws Exception
        {
            super(new GridBagLayout());
            _session = session;
            setBorder(new TitledBorder("Patient Therapists"));
            
            List<PatientTherapist> therapists = null;
            if (patient != null)
            {
                Map<Integer, List<PatientTherapist>> m = _session.getPatientTherapist();
                List<PatientTherapist> pt2 = m.get(patient.getId());
                if (pt2 != null)
                    therapists = PatientTherapist.clone(pt2); // work on a copy of the session list
            }
            if (therapists == null)
            {
                therapists = new ArrayList<PatientTherapist>(); 
            }
            
            _ptcm = new PatientTherapistColumnModel(session, therapists, rw);
            _pttable = _ptcm.createTable();
            TablePopupMenu.addMenuItem(_pttable, new TableMenuCopy());

            // top
            {
                _pttable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                JScrollPane sp = new JScrollPane(_pttable);
                Dimension p = sp.getPreferredSize();
                Dimension d = new Dimension(p.width, PatientPayorInfo.LIST_SIZE);
                sp.setPreferredSize(d);
                sp.setSize(d);
                add(sp, new GBC(0, 0, 1, 1, 1, 1, GBC.WEST, GBC.BOTH));
            }
            
            // right
            if (rw && !_session.hasPerm(Perm.NERF) && _session.hasPerm(Perm.EDITPATIENTTHERAPIST))
            {
                JPanel right = new JPanel(new GridBagLayout());
                right.add(new JButton(new AbstractAction("Add") 
	            {
	                public void actionPerformed(ActionEvent evt) 
	                {
	                    addTherapist();
	                }
	            }), new GBC(0, 0, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                right.add(new JButton(new AbstractAction("Remove") 
	            {
	                public void actionPerformed(ActionEvent evt) 
	                {
	                    delTherapist();
	                }
	            }), new GBC(0, 1, 1, 1, 1, 0, GBC.WEST, GBC.HORIZONTAL));
                
                add(right, new GBC(1, 0, 1, 1, 0, 0, GBC.NORTHWEST, GBC.NONE));
            }
            
        }
        
        
        /**
         * The first row added to an empty table gets Role.BOTH and later rows get Role.REVIEW, so
         * a new patient's first therapist also counts as QA without changing its role.
         */
        private void addTherapist()
        {
            try
            {
                Role r = Role.REVIEW;
                if (_ptcm.getList().size() == 0)
                {
                    r = Role.BOTH;
                }
                PatientTherapist pt = new PatientTherapist(null,
                                                           r,
                                                           DateUtils.LOCALTIMEBEGINS,
                                                           DateUtils.LOCALTIMEENDS);
                _ptcm.getList().add(pt);
                _ptcm.fireTableDataChanged();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        /**
         * Removal needs at least two rows and a selection, checked in that order. Any open edit is
         * stopped before the row is removed.
         */
        private void delTherapist()
        {
            if (_ptcm.getList().size() < 2)
            {
                MsgDlg.showError(this, "You must have at least one therapist", "Too Few Therapists");
                return;
            }
            int i = _pttable.getSelectedRow();
            if (i == -1)
            {
                MsgDlg.showError(this, "You need to select a therapist to delete", "No Therapist Selected");
                return;
            }
            if (_pttable.isEditing())
            {
                TableCellEditor tce = _pttable.getCellEditor();
                if (tce != null)
                {
                    tce.stopCellEditing();
                }
            }
            _ptcm.getList().remove(i);
            _ptcm.fireTableDataChanged();
        }
        
        /**
         * Does nothing for NERF or without EDITPATIENTTHERAPIST. Each QA or BOTH row is compared
         * with every other QA or BOTH row through DateUtils.intersects on effective and thru
         * dates, and any hit throws. At least one QA or BOTH row is also required, unless the
         * client's app type ID is 3.
         */
        protected void validateData() throws Exception
        {
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTTHERAPIST)) return;
            if (_pttable.isEditing())
            {
                TableCellEditor tce = _pttable.getCellEditor();
                if (tce != null)
                {
                    tce.stopCellEditing();
                }
            }
            List<PatientTherapist> l = _ptcm.getList();
            
            if (l.size() < 1)
            {
                throw new Exception("You need to add at least one Therapist!");
            }
            boolean hasTherapist = false;
            for (PatientTherapist ps : l)
            {
                Object msg = ps.validate();
                if (msg != null) 
                {
                    throw new Exception(msg.toString());
                }

                Role role = ps.getRole();
                if (role == Role.QA || role == Role.BOTH)
                {
                    hasTherapist = true;
                    // check overlapping therapists
                    for (PatientTherapist ps2 : l)
                    {
                        if (ps == ps2)
                            continue; // skip self
                        role = ps2.getRole();
                        if (role == Role.QA || role == Role.BOTH)
                        {
                            if (DateUtils.intersects(ps.getEffective(), ps.getThru(), ps2.getEffective(), ps2.getThru()))
                            {
                                throw new Exception("You may only have one QA therapist.");
                            }
                        }
                    }
                }
            }
            if (!hasTherapist && _session.getUser().getClient().getAppType().getId() != 3)
            {
                throw new Exception("You must have a QA therapist.");
            }
        }

        /**
         * Sends the patient's therapists if changed and sets the QA therapist
         * @param patient
         */
        protected void save(Patient patient, HTTPComm comm) throws Exception
        {
            // A changed list, or one with no Session entry yet, is sent and becomes the Session's
            // entry for the patient. The comparison is List.equals, so it depends on
            // PatientTherapist.equals.
            if (_session.hasPerm(Perm.NERF) || !_session.hasPerm(Perm.EDITPATIENTTHERAPIST)) return;
            List<PatientTherapist> masterList = _ptcm.getList();
            {
                Map<Integer, List<PatientTherapist>> m = _session.getPatientTherapist();
                List<PatientTherapist> pt = m.get(patient.getId());
                if (pt == null || !pt.equals(masterList)) // save only if changed
                {
                    PatientTherapist.send(patient.getId(), masterList, comm);
                    m.put(patient.getId(), masterList); // update session copy.
                }
            }
            // pick the QA therapist with the latest expiry
            LocalDate expires = null; 
            Therapist qa = null;
            Role role = null;
            // The first row is always taken. After that, non-QA rows are skipped, and a QA or BOTH
            // row replaces the pick when the pick is not QA or BOTH, or when it expires later.
            // Example: REVIEW T1 (day 100), QA T2 (day 50), BOTH T3 (day 80): T1 is taken, then T2
            // replaces it, then T3 replaces T2, so T3 is the result. With no QA rows the first
            // row's therapist is used.
            for (PatientTherapist pt : _ptcm.getList())
            {
                Role r2 = pt.getRole();
                if (qa != null)
                {
                    if (r2 != Role.QA && r2 != Role.BOTH)
                        continue;
                    if ((role == Role.QA || role == Role.BOTH) && !pt.getExpires().isAfter(expires))
                        continue;
                }
                role  = r2;
                expires = pt.getExpires();
                qa = pt.getTherapist();
            }
            
            // This sets the QA therapist only on the patient object. It reaches the server with
            // the second PatientInfo.save in showDialog.
            patient.setTherapistQA(qa);
        }
    }
    
    
    /**
     * Table model for program rows with five columns. The first four are editable only after
     * allowEdits(true), and only with rw, no NERF and EDITPATIENTPROGRAM.
     */
    private static class PatientProgramColumnModel extends AbstractColumnModel<PatientProgram> 
    {
        private Session _session;
        private boolean      _rw;
        private boolean      _editable;
        
        private void allowEdits(boolean yes)
        {
            _editable = yes;
        }
        public PatientProgramColumnModel(final Session session, List<PatientProgram> list, boolean rw)
        {
            super(list);
            _session = session;
            _rw = rw;
        }
        
        public boolean isCellEditable(int i, PatientProgram row) 
        { 
            // Column 4 (Last Modified by) is never editable because of i < 4; it is set only
            // through setUser after a save.
            return i < 4 && _rw && _editable && !_session.hasPerm(Session.Perm.NERF) && _session.hasPerm(Session.Perm.EDITPATIENTPROGRAM);
        }
        
        public int getNumCols() 
        { 
            return 5; 
        }
        
        public Object getColValue(int i, PatientProgram row) 
        {
            switch (i)
            {
                case 0: return row.getProgram();
                case 1: return row.getDischarge();
                case 2: return row.getEffective();
                case 3: return row.getThru();
                case 4: return row.getUserName();
                default: return null;
            }
        }
        
        public String getTableName() { return "Patient Programs"; }
        
        public String getTitle(int i) 
        {
            switch (i)
            {
                case 0: return "Program";
                case 1: return "Discharge Reason";
                case 2: return "Admit Date";
                case 3: return "Discharge Date";
                case 4: return "Last Modified by";
                default: return "";
            }
        }
        
        // size of columns
        public int getWidth(int i)
        {
            switch (i)
            {
                case 0: return 20;  
                case 1: return 20;  
                // Both date columns share width 16 through fall-through.
                case 2:             // date
                case 3: return 16;  
                case 4: return 20;
                default: return 9;
            }
        }
        
        public Class getClass(int i)
        {
            switch (i)
            {
                case 0: return Program.class;
                case 1: return TransactionType.class;
                case 2: 
                case 3: return LocalDate.class;
                case 4: return String.class;
                default: return Object.class;
            }
        }
        
        public void setTableRenderers(JTable table)
        {
            super.setTableRenderers(table);
            
            table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer());      // use custom date renderer
        }
        public void setTableEditors(JTable table)
        {
            super.setTableEditors(table);
            
            // The Program editor lists every Session program, sorted case-insensitively by name.
            List<Program> templ = new ArrayList<Program>(_session.getPrograms());
            Collections.sort(templ, new OrderByToStringIgnoreCase());
            table.setDefaultEditor(Program.class, new DefaultCellEditor(new JComboBox(templ.toArray())));
            
            // The Discharge Reason editor keeps transaction types whose APS code is 0 or at least
            // 60. For example, codes 0 and 75 are kept and 12 and 59 are left out.
            List<TransactionType> temp = new ArrayList<TransactionType>();
            for (TransactionType tt : _session.getTransactionTypes())
            {
                if (tt.getAPSCode() != 0 && tt.getAPSCode() < 60)
                {
                    continue;
                }
                temp.add(tt);
            }
            Collections.sort(temp, new OrderByToStringIgnoreCase());
            table.setDefaultEditor(TransactionType.class, new DefaultCellEditor(new JComboBox(temp.toArray())));
            table.setDefaultEditor(LocalDate.class, new TableDateTimeEditor());
        }
        
        /**
         * Program and discharge values are cast without a type check. Date and user cells ignore
         * values of another type, so an edit that yields no LocalDate leaves the old date.
         */
        public void setValueAt(Object o, int row, int col)
        {
            PatientProgram pp = getRow(row);
            
            switch (col)
            {
                case 0:
                    pp.setProgram((Program)o);
                    break;
                case 1:
                    pp.setDischarge((TransactionType)o);
                    break;
                case 2:
                    if (o instanceof LocalDate)
                    {
                        pp.setEffective((LocalDate)o);
                    }
                    break;
                case 3:
                    if (o instanceof LocalDate)
                    {
                        pp.setThru((LocalDate)o);
                    }
                    break;
                case 4:
                    if (o instanceof User)
                    {
                        pp.setUser((User)o);
                    }
            }
        }
    }
    
    
    /**
     * Display-only model: isCellEditable is always false, so payor rows change only through
     * PatientPayorSetDialog.
     */
    private static class PatientPayorColumnModel extends AbstractColumnModel<PatientPayorSet>
    {
        private Session _session;
        private boolean      _rw;
        
        public PatientPayorColumnModel(final Session session, List<PatientPayorSet> list, boolean rw)
        {
            super(list);
            _session = session;
            _rw = rw;
        }
        
        public boolean isCellEditable(int i, PatientPayorSet row) { return false; }
        
        public int getNumCols() 
        { 
            return 8; 
        }
        
        public Object getColValue(int i, PatientPayorSet row)
        {
            switch (i)
            {
                case 0: return row.getPayor();
                case 1: return row.getEffective();
                case 2: return row.getExpires();
                case 3: return row.getPriority();
                case 4: return row.getAccount1();
                case 5: return row.getAccount2(); 
                case 6: return row.getAccount3(); 
                case 7: return row.getAccount4(); 
                default: return null;
            }
        }
        
        public String getTableName() { return "Patient Payors"; }
        
        public String getTitle(int i)
        {
            switch (i)
            {
                case 0: return "Payor";
                case 1: return "Effective";
                case 2: return "Expires";
                case 3: return "Priority";
                case 4: return "Payor ID";
                case 5: return "Referring NPI"; // For Referring NPI Column
                case 6: return "Plan Name";
                case 7: return "Account4";
                default: return "";
            }
        }
        
        // size of columns
        public int getWidth(int i)
        {
            switch (i)
            {
                case 0: return 14;  // payor
                case 1:             // date
                case 2: return 10;
                case 3: return 4;   // priority
                default: return 12; 
            }
        }
        
        public Class getClass(int i)
        {
            switch (i)
            {
                case 0: return Payor.class;
                case 1: 
                case 2: return LocalDate.class;
                case 3: return Integer.class;
                case 4: 
                case 5:
                case 6:
                case 7: return String.class;
                default: return Object.class;
            }
        }
        
        public void setTableRenderers(JTable table)
        {
            super.setTableRenderers(table);
            table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer());      // use custom date renderer
        }
    }
    
    /**
     * Wraps a facility/patient ACL entry
     */
    private static class PatientFacility
    {
        /**
         * Item A of _acl holds the facility ID and item B the patient ID. Every setter builds a
         * new ACL of the same type with one field replaced and the rest copied, so a row changes
         * by swapping this reference.
         */
        private ACL _acl;
        
        /**
         * @param acl 
         */
        public PatientFacility(ACL acl, Session session)
        {
            // Only ACLs whose type reports getType() 4 are accepted, the same type the setters
            // build from getACLTypes()[4].
            if (acl.getType().getType() != 4)
            {
                throw new IllegalArgumentException("ACL must be type 4 I got a '" + acl.getType() + "' instead which is a " + acl.getType().getType());
            }
            _acl = acl;
            _session = session;
        }
        
        private Session _session;

        /**
         * The facility is looked up in the Session from item A on each call, not stored in the
         * row.
         */
        public Facility getFacility()
        {
            return _session.getFacility(_acl.getItemA());
        }

        public LocalDate getEffective()
        {
            return _acl.getEffective();
        }

        public LocalDate getExpires()
        {
            return _acl.getExpires();
        }
        
        /**
         * @param n
         */
        public void setFacility(Facility n)
        {
            // This setter also replaces the label with the facility's label; the other setters
            // keep the existing label.
            _acl = new ACL(ACLType.getACLTypes()[4],
                           n.getId(),
                           _acl.getItemB(),
                           _acl.getItemC(),
                           getEffective(),
                           getExpires(),
                           n.getLabel(),
                           true);
        }
        /**
         * @param n
         */
        public void setPatient(Patient n)
        {
            _acl = new ACL(ACLType.getACLTypes()[4],
                           _acl.getItemA(),
                           n.getId(),
                           _acl.getItemC(),
                           getEffective(),
                           getExpires(),
                           _acl.getLabel(),
                           true);
        }
        
        /**
         * @param n
         */
        public void setEffective(LocalDate n)
        {
            _acl = new ACL(ACLType.getACLTypes()[4],
                           _acl.getItemA(),
                           _acl.getItemB(),
                           _acl.getItemC(),
                           n,
                           getExpires(),
                           _acl.getLabel(),
                           true);
        }
        
        /**
         * @param n
         */
        public void setExpires(LocalDate n)
        {
            _acl = new ACL(ACLType.getACLTypes()[4],
                           _acl.getItemA(),
                           _acl.getItemB(),
                           _acl.getItemC(),
                           getEffective(),
                           n,
                           _acl.getLabel(),
                           true); 
        }
        
        private ACL getACL()
        {
            return _acl;
        }
        
        /**
         * Hashing and equality come from the wrapped ACL, so two rows with equal ACLs count as the
         * same row, and a row also equals a bare ACL that equals its own.
         */
        public int hashCode()
        {
            return _acl.hashCode();
        }
        public boolean equals(Object o)
        {
            if (o instanceof PatientFacility)
                return getACL().equals(((PatientFacility)o).getACL());
            if (o instanceof ACL)
                return getACL().equals(o);
            return false;
        }
        
        /**
         * Checks in this order: facility chosen (item A not 0), effective date present, expire
         * date present, effective not after expires. It returns the first message, or null when
         * the row is valid.
         */
        public Object validate()
        {
            ACL acl = getACL();
            if (acl.getItemA() == 0)
            {
                return "Must select a Facility";
            }
            if (acl.getEffective() == null)
            {
                return "Must provide an Effective Date";
            }
            if (acl.getExpires() == null)
            {
                return "Must provide an Expire Date";
            }
            // Effective equal to expires passes; only an effective date strictly after expires is
            // rejected.
            if (acl.getEffective().compareTo(acl.getExpires()) > 0)
            {
                return "Effective Date cannot be after Expire Date";
            }
            return null;
        }

        /**
         * reads the patient's entries from the session
         * @throws Exception
         */
        public static List<PatientFacility> load(Patient patient, Session session) throws Exception
        {
            // Keeps the Session ACLs whose item B equals the patient's ID. A null patient gives an
            // empty list.
            List<PatientFacility> l = new ArrayList<PatientFacility>();
            if (patient != null)
            {
                List<ACL> facPats = session.getFacilityPat();
                for (ACL acl : facPats)
                {
                    if (acl.getItemB() == patient.getId())
                        l.add(new PatientFacility(acl, session));
                }
            }
            return l;
        }

		/**
		 * Sets the patient on each row, which also gives new rows their patient ID, and skips rows
		 * whose ACL equals one already seen. The rest are sent in list order: the first with
		 * argument 1, every later one with 0. The Session's facility list is then replaced by a
		 * fresh load of the ACL type at index 4; an empty list sends nothing but still reloads.
		 */
		public static void send(Patient patient, Session session,
				List<PatientFacility> l, HTTPComm comm) throws Exception {
            Set<ACL> uniq = new HashSet<ACL>(l.size());
			ArrayList<ACL> l2 = new ArrayList<ACL>(l.size());
			for (PatientFacility fu : l)
			{
				// set the patient here since new rows do not have one yet
				fu.setPatient(patient);
				
				ACL acl2 = fu.getACL();
                if (uniq.contains(acl2))
                    continue;
                uniq.add(acl2);
				
				l2.add(acl2);
			}
            
			boolean first = false;
            for (ACL acl : l2)
            {
                acl.send(first ? 0 : 1 , comm);
                first = true;
            }
            
            // now make sure our session is up to date
            List<ACLType> reloadType = new ArrayList<ACLType>();
            reloadType.add(ACLType.getACLTypes()[4]);
            // get(0) takes the first result list, the one for the only type requested.
            session.setFacilityPat((List) ACLTransaction.get(reloadType, comm).get(0));
		}
    }
    
    /**
     * creates tables and implements primary data
     */
    private static class PatientFacilityColumnModel extends AbstractColumnModel<PatientFacility>
    {
        private Session _session;
        private boolean      _rw;
        
        /**
         * List should be owned by client
         * @param list
         */
        public PatientFacilityColumnModel(final Session session, List<PatientFacility> list, boolean rw)
        {
            super(list);
            _session = session;
            _rw = rw;
        }
        

        /**
         * Every column is editable with rw, no NERF and EDITPATIENTFACILITY. Unlike the program
         * table there is no separate Edit unlock.
         */
        public boolean isCellEditable(int col, PatientFacility row)
        {
            return _rw && !_session.hasPerm(Session.Perm.NERF) && _session.hasPerm(Session.Perm.EDITPATIENTFACILITY);
        }
        
        public int getNumCols()
        {
            return 3;
        }

        public Object getColValue(int col, PatientFacility row)
        {
            switch (col)
            {
                case 0: return row.getFacility();
                case 1: return row.getEffective();
                case 2: return row.getExpires();
                default: return null;
            }
        }

        public String getTableName()
        {
            return "Patient Facilities";
        }

        public String getTitle(int col)
        {
            switch (col)
            {
                case 0: return "Facility";
                case 1: return "Effective";
                case 2: return "Expires";
                default: return "";
            }
        }
       
        // size of columns
        public int getWidth(int i)
        {
            switch (i)
            {
                case 0: return 22;  // facility
                case 1:             
                case 2: return 16;  
                default: return 9;  
            }
        }

        public Class getClass(int col)
        {
            switch (col)
            {
                case 0: return Facility.class;
                case 1: 
                case 2: return LocalDate.class;
                default: return Object.class;
            }
        }
        
        public void setTableRenderers(JTable table)
        {
            super.setTableRenderers(table);
            table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer());      // use custom date renderer
            table.setDefaultRenderer(Facility.class, LinkItemCellRenderer.getRenderer());
        }
        public void setTableEditors(final JTable table)
        {
            super.setTableEditors(table);

            // The Facility editor offers only the user's facilities, sorted by their natural
            // order.
            List<Facility> facs = new ArrayList<Facility>(_session.getUserFacilities());
            Collections.sort(facs);
            table.setDefaultEditor(Facility.class, new TableLinkBoxEditor<Facility>(facs, true));
            table.setDefaultEditor(LocalDate.class, new TableDateTimeEditor());
        }
        
        /**
         * Values of the wrong type are ignored. Each accepted change goes through a setter that
         * swaps in a new ACL.
         */
        public void setValueAt(Object o, int row, int col)
        {
            PatientFacility pp = getRow(row);
            
            switch (col)
            {
                case 0:
                    if (o instanceof Facility)
                    {
                        pp.setFacility((Facility)o);
                    }
                    break;
                case 1:
                    if (o instanceof LocalDate)
                    {
                        pp.setEffective((LocalDate)o);
                    }
                    break;
                case 2:
                    if (o instanceof LocalDate)
                    {
                        pp.setExpires((LocalDate)o);
                    }
                    break;
            }
        }

    }
    
    private static class PatientServiceLocation
    {
        /**
         * Item A of _acl holds the service location ID and item B the patient ID. As in
         * PatientFacility, each setter builds a new ACL with one field replaced and the rest
         * copied.
         */
        private ACL _acl;
        
        /**
         * @param acl 
         */
        public PatientServiceLocation(ACL acl, Session session)
        {
            // Only ACLs whose type reports getType() 13 are accepted, the same type the setters
            // build from getACLTypes()[13].
            if (acl.getType().getType() != 13)
            {
                throw new IllegalArgumentException("ACL must be type 13 I got a '" + acl.getType() + "' instead which is a " + acl.getType().getType());
            }
            _acl = acl;
            _session = session;
        }
        
        private Session _session;

        public ServiceLocation getServiceLocation()
        {
            return _session.getServiceLocation(_acl.getItemA());
        }
        
        /**
         * Falls back to Lookup.getBogus() when getServiceLocation() returns null, so the Type
         * column and the type comparison in validateData always get a Lookup.
         */
        public Lookup getType()
        {
        	Lookup retVal = Lookup.getBogus();
        	if (getServiceLocation() != null)
        	{
        		retVal = getServiceLocation().getType();
        	}
        	return retVal;
        }

        public LocalDate getEffective()
        {
            return _acl.getEffective();
        }

        public LocalDate getExpires()
        {
            return _acl.getExpires();
        }
        
        /**
         * @param n
         */
        public void setServiceLocation(ServiceLocation n)
        {
            // This setter also replaces the label with the location's name; the other setters keep
            // the existing label.
            _acl = new ACL(ACLType.getACLTypes()[13],
                           n.getId(),
                           _acl.getItemB(),
                           _acl.getItemC(),
                           getEffective(),
                           getExpires(),
                           n.getName(),
                           true);
        }
        /**
         * @param n
         */
        public void setPatient(Patient n)
        {
            _acl = new ACL(ACLType.getACLTypes()[13],
                           _acl.getItemA(),
                           n.getId(),
                           _acl.getItemC(),
                           getEffective(),
                           getExpires(),
                           _acl.getLabel(),
                           true);
        }
        
        /**
         * @param n
         */
        public void setEffective(LocalDate n)
        {
            _acl = new ACL(ACLType.getACLTypes()[13],
                           _acl.getItemA(),
                           _acl.getItemB(),
                           _acl.getItemC(),
                           n,
                           getExpires(),
                           _acl.getLabel(),
                           true);
        }
        
        /**
         * @param n
         */
        public void setExpires(LocalDate n)
        {
            _acl = new ACL(ACLType.getACLTypes()[13],
                           _acl.getItemA(),
                           _acl.getItemB(),
                           _acl.getItemC(),
                           getEffective(),
                           n,
                           _acl.getLabel(),
                           true); 
        }
        
        private ACL getACL()
        {
            return _acl;
        }
        
        public int hashCode()
        {
            return _acl.hashCode();
        }
        public boolean equals(Object o)
        {
            if (o instanceof PatientServiceLocation)
                return getACL().equals(((PatientServiceLocation)o).getACL());
            if (o instanceof ACL)
                return getACL().equals(o);
            return false;
        }
        
        /**
         * Checks in this order: location chosen, effective date present, expire date present,
         * effective not after expires. An equal effective and expire date passes.
         */
        public Object validate()
        {
            ACL acl = getACL();
            if (acl.getItemA() == 0)
            {
                return "Must select a Service Location.";
            }
            if (acl.getEffective() == null)
            {
                return "Must provide an Effective Date.";
            }
            if (acl.getExpires() == null)
            {
                return "Must provide an Expire Date";
            }
            if (acl.getEffective().compareTo(acl.getExpires()) > 0)
            {
                return "Effective Date cannot be after Expire Date";
            }
            return null;
        }

        /**
         * reads the patient's entries from the session
         * @throws Exception
         */
        public static List<PatientServiceLocation> load(Patient patient, Session session) throws Exception
        {
            // Keeps the Session service-location ACLs whose item B equals the patient's ID. A null
            // patient gives an empty list.
            List<PatientServiceLocation> l = new ArrayList<PatientServiceLocation>();
            if (patient != null)
            {
                List<ACL> facPats = session.getServiceLocationPat();
                for (ACL acl : facPats)
                {
                    if (acl.getItemB() == patient.getId())
                        l.add(new PatientServiceLocation(acl, session));
                }
            }
            return l;
        }

		/**
		 * Same steps as PatientFacility.send: stamp the patient on each row, drop rows with equal
		 * ACLs, send the first with 1 and the rest with 0, then reload the Session list for the
		 * ACL type at index 13.
		 */
		public static void send(Patient patient, Session session,
				List<PatientServiceLocation> l, HTTPComm comm) throws Exception {
            Set<ACL> uniq = new HashSet<ACL>(l.size());
			ArrayList<ACL> l2 = new ArrayList<ACL>(l.size());
			for (PatientServiceLocation fu : l)
			{
				// set the patient here since new rows do not have one yet
				fu.setPatient(patient);
				
				ACL acl2 = fu.getACL();
                if (uniq.contains(acl2))
                    continue;
                uniq.add(acl2);
				
				l2.add(acl2);
			}
            
			boolean first = false;
            for (ACL acl : l2)
            {
                acl.send(first ? 0 : 1 , comm);
                first = true;
            }
            
            // now make sure our session is up to date
            List<ACLType> reloadType = new ArrayList<ACLType>();
            reloadType.add(ACLType.getACLTypes()[13]);
            session.setServiceLocationPat((List) ACLTransaction.get(reloadType, comm).get(0));
		}
    }
    private static class PatientServiceLocationColumnModel extends AbstractColumnModel<PatientServiceLocation>
    {
        private Session _session;
        private boolean      _rw;
        
        /**
         * List should be owned by client
         * @param list
         */
        public PatientServiceLocationColumnModel(final Session session, List<PatientServiceLocation> list, boolean rw)
        {
            super(list);
            _session = session;
            _rw = rw;
        }
        

        public boolean isCellEditable(int col, PatientServiceLocation row)
        {
            // Every column is editable under rw, no NERF and EDITPATIENTFACILITY, the permission
            // the service-location panel also uses.
            return _rw && !_session.hasPerm(Session.Perm.NERF) && _session.hasPerm(Session.Perm.EDITPATIENTFACILITY);
        }
        
        public int getNumCols()
        {
            return 4;
        }

        /**
         * Type is read from the chosen location, so it changes when column 0 changes.
         */
        public Object getColValue(int col, PatientServiceLocation row)
        {
            switch (col)
            {
                case 0: return row.getServiceLocation();
                case 1: return row.getType();
                case 2: return row.getEffective();
                case 3: return row.getExpires();
                default: return null;
            }
        }

        public String getTableName()
        {
            return "Patient Service Locations";
        }

        public String getTitle(int col)
        {
            switch (col)
            {
                case 0: return "Service Location";
                case 1: return "Type";
                case 2: return "Effective";
                case 3: return "Expires";
                default: return "";
            }
        }
       
        // size of columns
        public int getWidth(int i)
        {
            switch (i)
            {
                case 0: return 22;  // service location
                case 1:             
                case 2: 
                case 3: return 12;  
                default: return 9;  
            }
        }

        public Class getClass(int col)
        {
            switch (col)
            {
                case 0: return ServiceLocation.class;
                case 1: return Lookup.class;
                case 2: 
                case 3: return LocalDate.class;
                default: return Object.class;
            }
        }
        
        public void setTableRenderers(JTable table)
        {
            super.setTableRenderers(table);
            table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer());      // use custom date renderer
            table.setDefaultRenderer(ServiceLocation.class, LinkItemCellRenderer.getRenderer());
        }
        public void setTableEditors(final JTable table)
        {
            super.setTableEditors(table);

            List<ServiceLocation> facs = new ArrayList<ServiceLocation>(_session.getUserServiceLocations());
            Collections.sort(facs);
            table.setDefaultEditor(ServiceLocation.class, new TableLinkBoxEditor<ServiceLocation>(facs, true));
            table.setDefaultEditor(LocalDate.class, new TableDateTimeEditor());
        }
        
        /**
         * Moving the effective date later, or the expiry earlier, asks for confirmation; answering
         * No keeps the old date and shows a cancel notice. Other date edits apply without asking.
         * Example: effective day 10 edited to day 12 asks, and to day 8 does not. Column 1 has no
         * case, so edits to Type are dropped.
         */
        public void setValueAt(Object o, int row, int col)
        {
            PatientServiceLocation pp = getRow(row);
            
            switch (col)
            {
                case 0:
                    if (o instanceof ServiceLocation)
                    {
                        pp.setServiceLocation((ServiceLocation)o);
                    }
                    break;
                case 2:
                    if (o instanceof LocalDate)
                    {
                    	LocalDate effective = pp.getEffective();
                    	// isAfter is compared against the row's current effective date. A new row
                    	// starts at LOCALTIMEBEGINS, so almost any first date chosen there asks
                    	// for confirmation.
                    	if (((LocalDate)o).isAfter(effective))
                    	{
                    		int n = JOptionPane.showConfirmDialog(null,"You have moved the Service Location effective date further into the future.\n\nThis might cause future billing issues (such as denials, recoupments, etc.).\n\nAre you sure you wish to proceed?","Confirm effective date change",JOptionPane.YES_NO_OPTION);
		            		if (n != JOptionPane.YES_OPTION)
		            		{
		            			MsgDlg.showInfo(null,"Effective date change canceled");
		            		}
		            		else
		            		{
		                        pp.setEffective((LocalDate)o);
		            		}
                    	}
                    	else
                    	{
	                        pp.setEffective((LocalDate)o);
                    	}                     	
                    }
                    break;
                case 3:
                    if (o instanceof LocalDate)
                    {
                    	LocalDate expires = pp.getExpires();
                    	if (((LocalDate)o).isBefore(expires))
                    	{
                    		int n = JOptionPane.showConfirmDialog(null,"You have moved the Service Location expires date further into the past.\n\nThis might cause future billing issues (such as denials, recoupments, etc.).\n\nAre you sure you wish to proceed?","Confirm expires date change",JOptionPane.YES_NO_OPTION);
		            		if (n != JOptionPane.YES_OPTION)
		            		{
		            			MsgDlg.showInfo(null,"Expires date change canceled");
		            		}
		            		else
		            		{
	                        	pp.setExpires((LocalDate)o);
		            		}
                    	}
                    	else
                    	{
                        	pp.setExpires((LocalDate)o);
                    	}
                    	
                    }
                    break;
                	
            }
        }

    }
    /**
     * Table model for therapist rows. All four columns are editable with rw, no NERF and
     * EDITPATIENTTHERAPIST.
     */
    private static class PatientTherapistColumnModel extends AbstractColumnModel<PatientTherapist> 
    {
        private Session _session;
        private boolean      _rw;
        public PatientTherapistColumnModel(final Session session, List<PatientTherapist> list, boolean rw)
        {
            super(list);
            _session = session;
            _rw = rw;
        }
        
        public boolean isCellEditable(int i, PatientTherapist row) 
        { 
            return _rw && !_session.hasPerm(Session.Perm.NERF) && _session.hasPerm(Session.Perm.EDITPATIENTTHERAPIST);
        }
        
        public int getNumCols() 
        { 
            return 4; 
        }
        
        public Object getColValue(int i, PatientTherapist row) 
        {
            switch (i)
            {
                case 0: return row.getTherapist();
                case 1: return row.getRole();
                case 2: return row.getEffective();
                case 3: return row.getThru();
                default: return null;
            }
        }
        
        public String getTableName() { return "Patient Therapists"; }
        
        public String getTitle(int i) 
        {
            switch (i)
            {
                case 0: return "Therapist";
                case 1: return "PA Role";
                case 2: return "Effective";
                case 3: return "Expires";
                default: return "";
            }
        }
        
        public Class getClass(int i)
        {
            switch (i)
            {
                case 0: return Therapist.class;
                case 1: return PatientTherapist.Role.class;
                case 2: 
                case 3: return LocalDate.class;
                default: return Object.class;
            }
        }
        
        public void setTableRenderers(JTable table)
        {
            super.setTableRenderers(table);
            
            table.setDefaultRenderer(LocalDate.class, RenderLocalDate.getRenderer());      // use custom date renderer
            table.setDefaultRenderer(Therapist.class, LinkItemCellRenderer.getRenderer());
        }
        public void setTableEditors(JTable table)
        {
            super.setTableEditors(table);
            
            // The Therapist editor lists every Session therapist in natural order. The role editor
            // offers every Role value.
            List<Therapist> templ = new ArrayList<Therapist>(_session.getTherapists());
            Collections.sort(templ);
            table.setDefaultEditor(Therapist.class, new TableLinkBoxEditor<Therapist>(templ, true));
            table.setDefaultEditor(PatientTherapist.Role.class, new DefaultCellEditor(new JComboBox(PatientTherapist.Role.values())));
            table.setDefaultEditor(LocalDate.class, new TableDateTimeEditor());
        }
        
        /**
         * Therapist and role values are cast without a type check. Date cells ignore values of
         * another type.
         */
        public void setValueAt(Object o, int row, int col)
        {
            PatientTherapist pp = getRow(row);
            
            switch (col)
            {
                case 0:
                    pp.setTherapist((Therapist)o);
                    break;
                case 1:
                    pp.setRole((Role)o);
                    break;
                case 2:
                    if (o instanceof LocalDate)
                    {
                        pp.setEffective((LocalDate)o);
                    }
                    break;
                case 3:
                    if (o instanceof LocalDate)
                    {
                        pp.setThru((LocalDate)o);
                    }
                    break;
            }
        }
    }
}
