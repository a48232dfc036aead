/*
 * Links a service location id and client id to a payor set number, with an NPI and an
 * effective/expires range. validate checks dates, NPI and client and returns the first error
 * message or null. Instances compare by NPI, hash by location and client, and are equal only when
 * all fields but the sync flag match. send writes the link with a caller-given payor id and stores
 * the reply's detail code as the set number.
 */
package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class ServiceLocationPayorSet implements Comparable<ServiceLocationPayorSet>, Serializable
{
	private int _servicelocation;
	private int _client;
	private int _set;
	private LocalDate _effective;
	private LocalDate _expires;
	private String _npi;

	private boolean _needSync = false;

	public ServiceLocationPayorSet(int serviceLocation, int client, int set, String npi, LocalDate effective, LocalDate expires, boolean needSync)
	{
		_servicelocation = serviceLocation;
		_client = client;
		_set = set;
		_effective = effective;
		_expires = expires;
		_npi = npi;
		_needSync = needSync;
	}

	/**
	 * Copies every field but the set, which becomes newSet, and flags the copy for sync.
	 */
	public ServiceLocationPayorSet(ServiceLocationPayorSet copy, int newSet)
	{
		_set = newSet;
		_servicelocation = copy.getServiceLocation();
		_client = copy.getClient();
		_effective = copy.getEffective();
		_expires = copy.getExpires();
		_npi = copy.getNPI();
		_needSync = true;

	}

	public int getServiceLocation()
	{
		return _servicelocation;
	}

	public int getClient()
	{
		return _client;
	}

    public int getSet()
    {
        return _set;
    }

	public LocalDate getEffective()
	{
		return _effective;
	}

	public LocalDate getExpires()
	{
		return _expires;
	}

	public String getNPI()
	{
		return _npi;
	}

	public String toString()
	{
		return _npi;
	}

    /**
     * Changing the location changes hashCode, so avoid calling this while the object sits in a
     * hash-based collection.
     */
    public void setServiceLocation(int serviceLocation)
    {
        _servicelocation = serviceLocation;
    }


	public Object validate()
	{
		// Dates are null-checked before the compareTo below; equal dates pass, while an effective
		// date one day after expires fails.
		if (_effective == null) return "Effective must not be blank";

        if (_expires == null) return "Expires must not be blank";

        if (_npi.length() == 0) return "NPI must not be blank";

		if (_client == 0) return "Client must not be zero";

		//									//verifying effective is not after expire
		if (_effective.compareTo(_expires) > 0) return "Effective Date cannot be after Expire Date";

		return null;
	}

	@Override
	public boolean equals(Object o)
	{
		// instanceof is false for null and other types, so the typed overload below is reached
		// only with a real instance.
		return o instanceof ServiceLocationPayorSet && equals((ServiceLocationPayorSet) o);
	}

	public boolean equals(ServiceLocationPayorSet l)
	{
		if (_servicelocation != l._servicelocation) return false;

		if (_client != l._client) return false;

		if (_set != l._set) return false;

		if (_effective.compareTo(l._effective) != 0) return false;

		if (_expires.compareTo(l._expires) != 0) return false;

		if (!_npi.equals(l._npi)) return false;

		return true;
	}
    

	public int hashCode()
	{
		// XOR of two fields equals() also compares; location 5 and client 3 give 6.
		return _servicelocation ^ _client;
	}

	public int compareTo(ServiceLocationPayorSet o)
	{
		// Orders by NPI alone, so entries sharing an NPI rank as equal here even when equals
		// differs.
		return _npi.compareTo(o.getNPI());
	}


	/**
	 * Writes regardless of the sync flag; the reply's detail code becomes the set number.
	 */
	public void send(int payorId, HTTPComm comm) throws Exception
	{
		Transaction.log("Milan_PutServiceLocationPayorSet", 1, "Send");

		DataOutput os = comm.getOutput("Milan_PutServiceLocationPayorSet", 1);

		os.writeInt(payorId);
		os.writeInt(_servicelocation);
		os.writeInt(_client);
		os.writeUTF(_npi);
		os.writeUTF(DateUtils.formatSQLDate(_effective));
		os.writeUTF(DateUtils.formatSQLDate(_expires));

		_set = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;

		_needSync = false;
	}
}
