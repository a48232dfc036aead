/*
 * Holds one patient addendum: dates, a post-discharge yes/no, a payor and free-text sections, plus
 * a flag saying whether it still has to be uploaded. validateForPA and validate check the text
 * sections against a 1200-character bound, each returning null on success or a message on the
 * first failure, and for payor ids 101, 164, 176 and 182 they skip the last four sections. send
 * streams the record over HTTPComm only while the sync flag is set, then stores the returned id
 * and clears the flag, and setPayor sets the flag again. equals skips the same fields for the same
 * payor ids.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.Validator;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

@SuppressWarnings("serial")
public class Addendum implements Id, Serializable {

    /**
     * Stays 0 until send stores the detail code from the reply header, and setPayor puts it back
     * to 0.
     */
    private int _id;
    /**
     * _effective is replaced with today's date by each send, so a constructor value lasts only
     * until the first upload.
     */
    private LocalDate _dischargeDate, _rights, _effective;
    private Lookup.YesNo _postDischarge;
    private Payor _payor;
    private String _strengths, _liabilities, _integration, _schoolCollab, _gains,
            _commRefs, _discharge, _resources, _aftercare, _clientPrefs;
    private String _abilities, _needs;
    /**
     * While false, send writes nothing and returns false; send clears it after a reply and
     * setPayor sets it.
     */
    private boolean _needSync;

    /**
     * Stores each argument as given, without checks or copies.
     */
    public Addendum(int id, LocalDate dischargeDate, LocalDate rights, LocalDate effective, String strengths,
                    String abilities, String liabilities, String needs, String integration,
                    String schoolCollab, String commRefs, String resources, String gains,
                    String discharge, String aftercare, String clientPrefs,
                    Lookup.YesNo postDischarge, Payor payor, boolean needSync) {

        _id = id;
        _payor = payor;
        _dischargeDate = dischargeDate;
        _rights = rights;
        _effective = effective;
        _strengths = strengths;
        _abilities = abilities;
        _liabilities = liabilities;
        _needs = needs;
        _integration = integration;
        _schoolCollab = schoolCollab;
        _commRefs = commRefs;
        _resources = resources;
        _gains = gains;
        _discharge = discharge;
        _aftercare = aftercare;
        _clientPrefs = clientPrefs;
        _postDischarge = postDischarge;
        _needSync = needSync;
    }

    /**
     * Placeholder with id 0, empty texts, NO for post-discharge and no payor; send() would fail on
     * its null payor.
     */
    public static Addendum getBogus() {
        return new Addendum(0, null, null, new LocalDate(), "", "", "", "", "", "", "", "", "", "", "", "", Lookup.YesNo.NO, null, false);
    }

    public int getId() {
        return _id;
    }

    public LocalDate getDischargeDate() {
        return _dischargeDate;
    }

    public LocalDate getRightsUpdated() {
        return _rights;
    }

    public LocalDate getEffective() {
        return _effective;
    }

    public Lookup.YesNo getPostDischarge() {
        return _postDischarge;
    }

    public Payor getPayor() {
        return _payor;
    }

    public String getStrengths() {
        return _strengths;
    }

    public String getAbilities() {
        return _abilities;
    }

    public String getLiabilities() {
        return _liabilities;
    }

    public String getNeeds() {
        return _needs;
    }

    public String getIntegration() {
        return _integration;
    }

    public String getSchoolCollab() {
        return _schoolCollab;
    }

    public String getCommRefs() {
        return _commRefs;
    }

    public String getResources() {
        return _resources;
    }

    public String getGains() {
        return _gains;
    }

    public String getDischarge() {
        return _discharge;
    }

    public String getAftercare() {
        return _aftercare;
    }

    public String getClientPrefs() {
        return _clientPrefs;
    }

    /**
     * Changing the payor makes the record unsent again: the id drops to 0 and the next send
     * uploads it.
     */
    public void setPayor(Payor payor) {
        _payor = payor;
        _id = 0;
        _needSync = true;
    }

    /**
     * Returns null when the chart type needs no check, the StringBuffer after the first field
     * whose Validator.require call returns true, or null when all pass. The first eight fields are
     * checked for every payor; with payorId 164, for example, an empty Community Integration still
     * passes.
     */
    public Object validateForPA(Patient.FullChart chart, int payorId) {
        if (chart==Patient.FullChart.NONE||chart==Patient.FullChart.OPTIONAL) return null;
        StringBuffer sb = new StringBuffer();
        if (Validator.require(_strengths, 1200, "Strengths", sb)) return sb;
        if (Validator.require(_abilities, 1200, "Abilities", sb)) return sb;
        if (Validator.require(_needs, 1200, "Needs", sb)) return sb;
        if (Validator.require(_gains, 1200, "Gains Achieved", sb)) return sb;
        if (Validator.require(_discharge, 1200, "Discharge Criteria", sb)) return sb;
        if (Validator.require(_aftercare, 1200, "Discharge Aftercare", sb)) return sb;
        if (Validator.require(_clientPrefs, 1200, "Client Preferences", sb)) return sb;
        if (Validator.require(_liabilities, 1200, "Liabilities", sb)) return sb;
        // these payors don't use the community and caregiver fields
        if (payorId == 101 || payorId == 164 || payorId == 176 || payorId == 182) return null;
        if (Validator.require(_integration, 1200, "Community Integration", sb)) return sb;
        if (Validator.require(_schoolCollab, 1200, "School Collaboration", sb)) return sb;
        if (Validator.require(_commRefs, 1200, "Community Service Refs", sb)) return sb;
        return Validator.require(_resources, 1200, "Caregiver Resources", sb) ? sb : null;
    }

    /**
     * Checks the same fields in the same order as validateForPA, but with Validator.limit instead
     * of require, and after two earlier exits. A call from authorization returns null at once, and
     * a missing post-discharge answer returns a String rather than a StringBuffer, so callers can
     * only test the result against null.
     */
    public Object validate(boolean calledFromAuth, int payorId) {
        if (calledFromAuth) return null;
        if (_postDischarge == null) return "PostDischarge Contact required";
        StringBuffer sb = new StringBuffer();
        if (Validator.limit(_strengths, 1200, "Strengths", sb)) return sb;
        if (Validator.limit(_abilities, 1200, "Abilities", sb)) return sb;
        if (Validator.limit(_needs, 1200, "Needs", sb)) return sb;
        if (Validator.limit(_gains, 1200, "Gains Achieved", sb)) return sb;
        if (Validator.limit(_discharge, 1200, "Discharge Criteria", sb)) return sb;
        if (Validator.limit(_aftercare, 1200, "Discharge Aftercare", sb)) return sb;
        if (Validator.limit(_clientPrefs, 1200, "Client Preferences", sb)) return sb;
        if (Validator.limit(_liabilities, 1200, "Liabilities", sb)) return sb;
        // These are the same payor ids as in validateForPA and equals; the three lists have to be
        // kept in step.
        if (payorId == 101 || payorId == 164 || payorId == 176 || payorId == 182) return null;
        if (Validator.limit(_integration, 1200, "Community Integration", sb)) return sb;
        if (Validator.limit(_schoolCollab, 1200, "School Collaboration", sb)) return sb;
        if (Validator.limit(_commRefs, 1200, "Community Service Refs", sb)) return sb;
        return Validator.limit(_resources, 1200, "Caregiver Resources", sb) ? sb : null;
    }

    public boolean send(int patientId, HTTPComm httpc) throws Exception {
        if (!_needSync) return false;
        Transaction.log("CMH_AddAddendum", 1, "Send");
        DataOutput out = httpc.getOutput("CMH_AddAddendum", 1);
        out.writeInt(patientId);
        out.writeInt(_payor.getId());
        // Stamped before it is written, so the value sent and the stored field agree.
        _effective = new LocalDate();
        // These writes set the stream layout: ints and UTF strings in exactly this order. Gains is
        // written after aftercare here, although it comes before discharge in the constructor.
        out.writeUTF(DateUtils.formatSQLDate(_dischargeDate));
        out.writeUTF(DateUtils.formatSQLDate(_rights));
        out.writeUTF(DateUtils.formatSQLDate(_effective));
        // A missing post-discharge answer is sent as 2 instead of stopping the upload.
        out.writeInt(_postDischarge == null ? 2 : _postDischarge.getId());
        out.writeUTF(_strengths);
        out.writeUTF(_abilities);
        out.writeUTF(_liabilities);
        out.writeUTF(_needs);
        out.writeUTF(_integration);
        out.writeUTF(_schoolCollab);
        out.writeUTF(_commRefs);
        out.writeUTF(_resources);
        out.writeUTF(_discharge);
        out.writeUTF(_aftercare);
        out.writeUTF(_gains);
        out.writeUTF(_clientPrefs);
        // The detail code of the reply header becomes the new id. The flag is cleared only after
        // this succeeds, so an exception leaves the record marked for another send.
        _id = Transaction.processReturnHeader(httpc.getInput(), 1).detailCode;
        _needSync = false;
        return true;

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (!(obj instanceof Addendum)) return false;

        Addendum o = (Addendum) obj;
        // Two addenda without a payor, as getBogus() produces, compare equal on this field.
        if (_payor == null ? o._payor != null : !_payor.equals(o._payor)) return false;

        if (!_strengths.equals(o._strengths)) return false;
        if (!_abilities.equals(o._abilities)) return false;
        if (!_liabilities.equals(o._liabilities)) return false;
        if (!_needs.equals(o._needs)) return false;
        if (!_discharge.equals(o._discharge)) return false;
        if (!_aftercare.equals(o._aftercare)) return false;
        if (!_clientPrefs.equals(o._clientPrefs)) return false;
        if (!_gains.equals(o._gains)) return false;

        // The values are enum constants, so comparing references is enough.
        if (_postDischarge != o._postDischarge) return false;
        if ((_dischargeDate != null && o._dischargeDate == null) ||
                (_dischargeDate == null && o._dischargeDate != null) ||
                (_dischargeDate != null && !_dischargeDate.equals(o._dischargeDate))
                ) return false;
        // For the four listed payor ids, the rights date and the four community and caregiver
        // texts are not compared; two addenda with payor id 176 that differ only in schoolCollab
        // are equal. The other payor was already found equal above, so checking this one is
        // enough. _id, _effective and _needSync are never compared.
        if (_payor != null) {
            switch (_payor.getId()) {
                case 101:
                case 164:
                case 176:
                case 182:
                    return true;
                default:
            }
        }
        if ((_rights != null && o._rights == null) ||
                (_rights == null && o._rights != null) ||
                (_rights != null && !_rights.equals(o._rights))
                ) return false;
        if (!_integration.equals(o._integration)) return false;
        if (!_schoolCollab.equals(o._schoolCollab)) return false;
        if (!_commRefs.equals(o._commRefs)) return false;
        return _resources.equals(o._resources);
    }

    @Override
    public int hashCode() {
        // Hashes on the strengths text, which equals() always compares and which never changes
        // after construction.
        return _strengths == null ? 0 : _strengths.hashCode();
    }
}
