/*
 * Edits the address of a patient's residence for one payor, shown in an address panel inside a
 * scroll pane. Construction runs init, which loads the patient's addresses from the session and
 * picks the residence to display, possibly asking the user which payor's residence to start from.
 * checkValues reads the screen into the pending _updatedRes and, when the address is not yet
 * known, the pending _updatedPriAddr. hasChanges and apply then work from that pending state, so
 * checkValues must run before apply. apply commits the pending values to the session and lists,
 * and revert reloads the screen and clears them.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.Address;
import dvns.milan.data.Chart;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Residence;
import dvns.milan.data.Session;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class ResidenceEditor_Medicare extends ResidenceEditor implements Editor {

    private Payor _payor; // payor of residence.
    /**
     * Payor stamped on every address and residence read from the screen; findMedicareResidence may
     * change _payor but never this field.
     */
    private Payor _chosenPayor;
    public ResidenceEditor_Medicare(final Payor payor,
            final ChartPanel chartPanel,
            final Session session, final Chart chart, final boolean app, final boolean rw) {

        super(chartPanel, session, chart, app, rw);

        _payor = payor;
        _chosenPayor = payor;
        init(session, app, rw);
    }

    public ResidenceEditor_Medicare(final Payor payor, final Session session, final Chart chart,
            final boolean app, final Residence res, final ChartPanel chartPanel) {

        // With this constructor init gets rw false, so the editor is read-only.
        super(session, chart, app, res, chartPanel);
        _payor = payor;
        _chosenPayor = payor;
        init(session, app, false);
    }

    private void init(final Session session, final boolean app, final boolean rw) {
        _bh = app;
        // After this branch _addrList is never null, which findAddress and setData depend on.
        if (session.getPatientAddresses(_chart.getPatient().getId()) == null) {
            _addrList = new ArrayList<Address>();
        } else {
            _addrList = session.getPatientAddresses(_chart.getPatient().getId());
        }
        // Write access needs both the caller's flag and the CHARTEDIT permission.
        _rw = rw && session.hasPerm(Session.Perm.CHARTEDIT);
        final Insets ins = new Insets(0, 0, 0, 0);

        final JPanel panel = new JPanel(new GridBagLayout());
        this.setLayout(new GridBagLayout());
        final List states = new ArrayList();
        states.addAll(_session.getStates());
        // States are ordered by their toString text, ignoring case, before being offered in the
        // address panel.
        Collections.sort(states, new OrderByToStringIgnoreCase());
        _address = new AddressPanel(states, _chosenPayor, _chart);
        panel.add(_address, new GBC(0, 2, 6, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        this.add(new JScrollPane(panel), new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

        // A residence given to the constructor is shown as is; otherwise one is searched for in
        // the residence list.
        if (_viewResidence == null) {
            setData(findMedicareResidence());
        } else {
            setData(_viewResidence);
        }

    }

    @Override
    public List<JTextComponent> getFields() {
        return null;
    }

    private void setEditableEnabled() {
        _address.setEditableEnabled(_rw);

    }

    /**
     * Return true if the screen has changed relative to the original residence
     * the form was opened with.
     *
     */
    @Override
    public boolean hasChanges() throws Exception {
        // Nothing read from the screen, or viewing a fixed residence, both count as no change.
        if (_updatedRes == null || _viewResidence != null) {
            return false;
        } // If no original residence it's add mode where there's nothing to compare to.
        else if (_originalRes == null) {
            return true;
        }
        // Easy comparison if an original residence existed
        else if (_originalRes.equals(_updatedRes)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void revert() {
        // Without a residence list the editor is viewing a single residence, so that residence is
        // reloaded instead of the original.
        if (_resList == null) {
            setData(_viewResidence);
        } else {
            setData(_originalRes);
        }
        try {
            // Takes the reloaded screen as the baseline address that isEmpty compares against,
            // unless one is already set; a failed read leaves it unset.
            if (_oldAddress == null) {
                _oldAddress = _address.readScreen(new Address.AddrType(2));
            }
        } catch (Exception e) {
        }
        _updatedPriAddr = null;
        _updatedRes = null;
    }

    /**
     * Scans _resList from the end, so the last residence for _payor wins, and records it as
     * _originalRes.
     */
    private Residence findMedicareResidence() {

        Residence result = null;

        if (_resList != null) {
            final Set<Payor> payors = new HashSet<Payor>();

            // search for residence
            for (int i = _resList.size() - 1; i >= 0; i--) {
                if (_resList.get(i) != null) {
                    // Collects the payors of the entries passed; with no match this holds every
                    // payor in the list.
                    payors.add(_resList.get(i).getPayor());
                    if (_resList.get(i).getPayor().equals(_payor)) {
                        result = _resList.get(i);
                        _originalRes = result;
                        break;
                    }
                }
            }

            if (result == null) {
                if (_rw && _resList.size() > 0 && payors.size() > 0) {
                    // if data exists but not for this payor, then we're
                    // altering
                    // the residence for a new payor or adding a residence for a
                    // first payor.
                    // ask user what to do
                    Payor sourcePayor = _chartPanel.getImportPayor();
                    if (sourcePayor != null) {
                        _payor = sourcePayor;
                    } else {
                        _payor = TabPayorSelectionDialog.show(this, payors, _session,
                                "RESIDENCE", _chosenPayor, _chartPanel);
                    }

                    // _payor now belongs to a collected residence, so the repeated scan finds it
                    // and stops.
                    if (!_payor.equals(_chosenPayor) && payors.contains(_payor)) {
                        // recall this method now that the _payor changed.
                        return findMedicareResidence();
                    }
                }
            }
        }
        return result;

    }

    @Override
    public void apply()
            throws Exception {
        // With no change only the pending values are cleared below.
        if (!hasChanges()) {
        } else {
            // Set only when readScreen found no equal address in _addrList, so a known address is
            // not added twice.
            if (_updatedPriAddr != null) // ie not null
            {
                _addrList.add(_updatedPriAddr);
            }
            _session.setPatientAddresses(_chart.getPatient().getId(), _addrList);
            // The committed residence becomes the new original and baseline, so an immediate
            // second hasChanges returns false.
            _oldAddress = _updatedRes.getAddress();
            _resList.add(_updatedRes);
            _originalRes = _updatedRes;
        }
        _updatedPriAddr = null;
        _updatedRes = null;

    }

    @Override
    public Object checkValues(final boolean fix) {
        try {
            // An unchanged screen with existing residences needs no validation, so null (no error)
            // is returned.
            if (isEmpty()) {
                return null;
            } else {
                _updatedRes = readScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A read or address validation failure is reported through its message, not thrown.
            return e.getMessage();
        }

        // Validation is checked against the chosen payor's id; fix is passed on to decide whether
        // problems may be corrected.
        return _updatedRes.validate(fix, _chosenPayor.getId());
    }

    @Override
    public boolean clobberCheck(final boolean forceGC) {
        // Returns true when leaving the editor is allowed: when forced, when the values are valid,
        // or when the user agrees to discard them.
        if (forceGC) {
            return true;
        }
        final Object errorMessage = checkValues(false);
        if (errorMessage == null) {
            return true;
        }
        final int response = JOptionPane.showConfirmDialog(this,
                "Error: " + errorMessage.toString() + "\n" + "Discard changes?",
                "Unable to Save",
                JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void changeClient() {
    }

    @Override
    public void runReport(final ReportStruct.ReportType rptType, final Query query) {
    }

    @Override
    public javax.swing.JComponent getComponent() {
        return this;
    }

    @Override
    public boolean isEditable() {
        return _rw;
    }

    private void setData(final Residence res) {
        // With no residence, the newest non-null address whose payor id is one of the four listed
        // ids is shown; failing that, only the patient's name is filled in.
        if (res == null) {
            final Patient patient = _chart.getPatient();
            Address addr = null;
            if (_addrList != null && _addrList.size() > 0) {
                for (int i = _addrList.size() - 1; i >= 0; i--) {
                    if (_addrList.get(i) == null) {
                    } else // take the newest address of one of these payors
                    {
                        if (_addrList.get(i).getPayor().getId() == 164 || _addrList.get(i).getPayor().getId() == 176
                                || _addrList.get(i).getPayor().getId() == 182
                                || _addrList.get(i).getPayor().getId() == 101) {
                            addr = _addrList.get(i);
                            break;
                        }
                    }
                }
            }
            if (addr != null) {
                _address.setData(addr);
            } else {
                _address.setName(patient.getFirstName() + " " + patient.getLastName());
            }

        } else {

            _address.setData(res.getAddress());

            // Only writable editors may replace the residence address with a newer profile
            // address.
            if (_rw && _addrList.size() > 0) {

                final Address res_addr = res.getAddress();
                Address prof_addr = null;

                for (int i = _addrList.size() - 1; i >= 0; i--) {
                    if (_addrList.get(i) == null) {
                    } else {
                        // Addresses whose payor id is 102 are skipped; the newest other non-null
                        // address is the candidate.
                        if (_addrList.get(i).getPayor().getId() == 102) {
                        } else {
                            prof_addr = _addrList.get(i);
                            break;
                        }
                    }
                }
                if (res_addr != null && prof_addr != null) {
                    // show the profile address if it is newer than the residence address
                    if (prof_addr.getId() > res_addr.getId()) {
                        _address.setData(prof_addr);
                    }
                }
            }
            // Editability is set only here, after a residence was loaded; the null branch leaves
            // the panel as created.
            setEditableEnabled();
        }
    }

    /**
     * True only when the screen still equals the baseline address and at least one residence
     * exists; any exception while comparing leaves it false.
     */
    private boolean isEmpty() {
        boolean result = false;

        try {

            if (_oldAddress.equals(_address.readScreen(new Address.AddrType(2)))) {
                if (!_resList.isEmpty())
                {
                    result = true;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private Residence readScreen() throws Exception {
        // The address is stamped with the chosen payor before validation, so the same payor is
        // part of the equality check in findAddress.
        Address addr = _address.readScreen(new Address.AddrType(2));
        addr.setPayor(_chosenPayor);
        Object o = addr.validate();
        if (o != null) {
            throw new Exception(o.toString());
        }
        // Reusing an equal stored address keeps apply from appending a duplicate to _addrList.
        Address reslt = findAddress(_addrList, addr);
        if (reslt != null) {
            addr = reslt;
            _updatedPriAddr = null;

        } else {
            _updatedPriAddr = addr;
        }
        // Builds a residence holding only the chosen payor and address, with every other field
        // left empty, zero or false.
        return new Residence(_chosenPayor, addr, null, null, "", null, null, null, null, null, null, null, null, false, 0, false, null, "", "", "", "", "", "", "", "", "", "", "", "", null, 0, false);
    }

    /**
     * Returns the first element equal to addr, or null when none is; the list must not be null.
     */
    private static Address findAddress(final List<Address> list, final Address addr) {
        for (final Address a : list) {
            if (a.equals(addr)) {
                return a;
            }
        }
        return null;
    }
}
