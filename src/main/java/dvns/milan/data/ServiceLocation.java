/*
 * Holds one client service site (name, type, address, phone, fax, time zone) on top of the id and
 * effective/expires dates kept by LinkItem. validate runs its checks in a fixed order and returns
 * the first error message, or null when all pass; an error from the superclass check wins. send
 * writes the record to the "Milan_PutServiceLocation" transaction only while it is flagged as
 * needing sync, then takes the id from the reply header and clears the flag.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.LinkItem;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;

import org.joda.time.LocalDate;

public class ServiceLocation extends LinkItem
{
	private Client _client;
	private String _name;
	private Lookup _type;
	private String _addr1;
	private String _city;
	private State _state;
	private String _zipCode;
	private String _phone;
	private String _fax;
	private CustomTimeZone _timeZone;

	/**
	 * Gates send; it is set only through the constructor and cleared after a reply has been
	 * processed.
	 */
	private boolean _needSync = false;
	
    public ServiceLocation(int id, Client client, Lookup type, String name, String addr1, String city, State state,
                           String zipCode, String phone, String fax, LocalDate effective, LocalDate expires,
                           CustomTimeZone timeZone, boolean needSync)
	{
		super(id, name, effective, expires);
		_client = client;
		_name = name;
		_type = type;
		_addr1 = addr1;
		_city = city;
		_state = state;
		_zipCode = zipCode;
		_phone = phone;
		_fax = fax;
		_timeZone = timeZone;
		_needSync = needSync;
	}

	public Client getClient()
	{
		return _client;
	}

	public String getName()
	{
		return _name;
	}

	public Lookup getType()
	{
		return _type;
	}

	public String getAddr1()
	{
		return _addr1;
	}

	public String getCity()
	{
		return _city;
	}

	public State getState()
	{
		return _state;
	}

	public String getZipCode()
	{
		return _zipCode;
	}

	public String getPhone()
	{
		return _phone;
	}

	public String getFax()
	{
		return _fax;
	}

	public CustomTimeZone getTimeZone()
	{
		return _timeZone;
	}

    public static ServiceLocation getBogus()
    {
        // Uses id 0, empty strings and null type, state, time zone and dates, so validate rejects
        // it at the blank-name check if not sooner.
        return new ServiceLocation( 0, Client.getBogus(), null, "", "","", null, "", "", "", null, null, null, false);
    }

	public Object validate()
	{
		Object s = super.validate();
        // Accepts either the empty string or exactly five digits, a hyphen and four digits:
        // "12345-6789" matches, "12345" does not; blank is rejected earlier, so only the full form
        // gets through.
        String regX = "^(?:\\d{5}[-]\\d{4})?$";

        if (s != null)
		{
			return s;
		}

		// Checks stop at the first failure, so the user sees one message at a time; these string
		// fields must be non-null or length() throws.
		if (_name.length() == 0) return "Name may not be blank";

		if (_addr1.length() == 0) return "Address may not be blank";

		if (_phone.length() == 0) return "Phone may not be blank";

		if (_city.length() == 0) return "City may not be blank";

		if (_type == null) return "A type must be selected";

		// Must precede the getId call below, which would throw on a null state.
		if (_state == null) return "You must select a state from the list.";

        // Only for state id 38, the city must exactly match (case-sensitive) the name of one entry
        // from Address.getCities().
        if (_state.getId() == 38)
        {
            boolean validCity = false;
            
           for (LinkItem l : Address.getCities())
            {
                if(l.getName().equals(_city))
                {
                    validCity = true;
                }
            }
            if(!validCity)
            {
                return "Please choose a valid city name from the list provided.";
            }
        }

		if (_zipCode.length() == 0) return "Zip Code may not be blank";

        if(!_zipCode.matches(regX))
        {
            return "Zip code must be in this format; 00000-0000.\n" +
                   "If the last four digits are blank, add zeros.";
        }

        if(_timeZone == null) return "Must select a time zone";
		
		return null;
	}

	public boolean equals(ServiceLocation l)
	{
		super.equals(l);

		// Compares id, dates and every field except the client and the sync flag; fields on this
		// object must be non-null or the equals calls throw.
		if (l == null) return false;

		if (_id != l._id) return false;

		if (!_effective.equals(l._effective)) return false;

		if (!_expires.equals(l._expires)) return false;

		if (!_name.equals(l._name)) return false;

		if (!_type.equals(l._type)) return false;

		if (!_addr1.equals(l._addr1)) return false;

		if (!_city.equals(l._city)) return false;

		if (!_state.equals(l._state)) return false;

		if (!_zipCode.equals(l._zipCode)) return false;

		if (!_phone.equals(l._phone)) return false;

		if (!_fax.equals(l._fax)) return false;

        if (!_timeZone.equals(l._timeZone)) return false;

		return true;
	}

	public void send(HTTPComm comm) throws Exception
	{
		// Nothing is written when the record is unchanged, so repeated calls cost no round trip.
		if (!_needSync) return;

		Transaction.log("Milan_PutServiceLocation", 1, "Send");

		DataOutput os = comm.getOutput("Milan_PutServiceLocation", 1);

		// The server reads fields in this order, ints first, then strings, with dates as SQL date
		// text; client, type, time zone and state must be non-null here.
		os.writeInt(_id);
		os.writeInt(_client.getId());
		os.writeInt(_type.getId());
        os.writeInt(_timeZone.getId());
		os.writeUTF(_addr1);
		os.writeUTF(_city);
		os.writeUTF(_state.getCode());
		os.writeUTF(_zipCode);
		os.writeUTF(_phone);
		os.writeUTF(_fax);
		os.writeUTF(_name);
		os.writeUTF(DateUtils.formatSQLDate(_effective));
		os.writeUTF(DateUtils.formatSQLDate(_expires));

		// The reply header's detail code replaces _id, so a record sent with id 0 takes the
		// server's id; an exception before this line leaves the flag set.
		_id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;

		_needSync = false;
	}
}
