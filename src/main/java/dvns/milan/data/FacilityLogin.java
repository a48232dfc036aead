/*
 * Holds one facility login's ids, feature bits, portal credentials and sync flag, all set by the
 * constructor; only the id is read back here.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.data.VBitSet;

import java.io.Serializable;

/**
 * A client's login at a payor portal on behalf of one of its facilities.
 */
public class FacilityLogin implements Id, Serializable
{
    private int _id;
    private Lookup _facility;
    private int _accessId;
    private VBitSet _features;
    private String _username;
    private String _password;
    private String _providerId;
    private String _npi;
    private String _taxonomy;
    /**
     * Taken from the constructor as given; no method here sets or clears it.
     */
    private boolean _needSync;

    public FacilityLogin(int id, Lookup facility, int accessId, VBitSet features, String username, String password,
                         String providerId, String npi, String taxonomy, boolean needSync)
    {
        _id = id;
        _facility = facility;
        _accessId = accessId;
        _features = features;
        _username = username;
        _password = password;
        _providerId = providerId;
        _npi = npi;
        _taxonomy = taxonomy;
        _needSync = needSync;
    }

    public int getId()
    {
        return _id;
    }
}
