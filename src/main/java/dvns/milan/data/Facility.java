/*
 * Extends LinkItem with a facility's client, type lookup, region, contact user, address, phone,
 * fax and time zone. validate() runs the LinkItem checks first, then returns the first missing or
 * invalid field as a message. send() posts the record through the Milan_PutFacility call only
 * while the needSync flag is set. It then replaces the id with the one the server returns and
 * clears the flag, so a second call writes nothing.
 */
package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.LinkItem;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataOutput;

import org.joda.time.LocalDate;

public class Facility extends LinkItem
{

	public Facility(int id, Client client, Lookup type, Region region, User user, String name, String addr1,
			String addr2, String city, String state, String zipCode, String phone, String fax, LocalDate effective,
			LocalDate expires, CustomTimeZone tz, boolean needSync)
	{
		// The name goes both to LinkItem and to _name. getLabel and send read _name.
		super(id, name, effective, expires);
		
		_client = client;
		_name = name;
		_addr1 = addr1;
		_addr2 = addr2;
		_city = city;
		_state = state;
		_zipCode = zipCode;
		_phone = phone;
		_fax = fax;
		_type = type;
		_user = user;
		_region = region;
		_timeZone = tz;
		_needSync = needSync;
	}

	public Client getClient()
	{
		return _client;
	}
	
	public Lookup getType()
	{
		return _type;
	}
	
	public Region getRegion()
	{
		return _region;
	}
	
	public User getUser()
	{
		return _user;
	}
	
	public String getLabel()
	{
		return _name;
	}
	
	public String getAddr1()
	{
		return _addr1;
	}
	
	public String getAddr2()
	{
		return _addr2;
	}
	
	public String getCity()
	{
		return _city;
	}
	
	public String getState()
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
	
	/**
	 * Builds a placeholder with id 0, the name " *ANY*", a null type, null dates and a null time
	 * zone. needSync is false, so send() on it returns without writing.
	 */
	public static Facility getBogus()
	{
		return new Facility(0, Client.getBogus(), null, Region.getBogusN(), User.getBogus(), " *ANY*", "", "", "", "", "", "", "", null, null, null, false);
	}
	
	/**
	 * Returns the first failing check as a message, or null. LinkItem's own checks run before the
	 * facility fields.
	 */
	public Object validate()
	{
		Object res = null;
		
		if ((res = super.validate()) != null) { return res; }
		
		if (_name.length() == 0)
		{
			return "Name may not be blank";
		}
		
		if (_user == null)
		{
			return "Contact may not be blank";
		}
		
		if (_addr1.length() == 0)
		{
			return "Address may not be blank";
		}
		
		if (_phone.length() == 0)
		{
			return "Phone may not be blank";
		}
		
		if (_city.length() == 0)
		{
			return "City may not be blank";
		}
		
		if (_state.length() == 0)
		{
			return "State may not be blank";
		}
		
		// Only for state "ok", in any letter case, the city must exactly match the name of one
		// entry in Address.getCities(). Other states accept any non-blank city.
		if (_state.equalsIgnoreCase("ok"))
		{
			boolean found = false;
			for (LinkItem city : Address.getCities())
			{
				if (city.getName().equals(_city))
				{
					found = true;
				}
			}
			if (!found)
			{
				return "Please choose a valid city name from the list provided.";
			}
		}
		
		if (_zipCode.length() == 0)
		{
			return "Zip Code may not be blank";
		}
		
		if (_region == null)
		{
			return "Region may not be blank";
		}
		
		if (_type == null)
		{
			return "Type may not be blank";
		}
		
		if (_timeZone == null)
		{
			return "Must select a time zone";
		}
		
		return null;
	}
	
	/**
	 * Compares the id, both dates and every field except the client. Each field is dereferenced
	 * directly, so every field of this object must be non-null.
	 */
	public boolean equals(Facility fac)
	{
		if (fac == null) return false;
		if (_id != fac._id) return false;
		if (!_effective.equals(fac._effective)) return false;
		if (!_expires.equals(fac._expires)) return false;
		
		if (!_type.equals(fac._type)) return false;
		if (!_region.equals(fac._region)) return false;
		if (!_user.equals(fac._user)) return false;
		if (!_name.equals(fac._name)) return false;
		if (!_addr1.equals(fac._addr1)) return false;
		if (!_addr2.equals(fac._addr2)) return false;
		if (!_city.equals(fac._city)) return false;
		if (!_state.equals(fac._state)) return false;
		if (!_zipCode.equals(fac._zipCode)) return false;
		if (!_phone.equals(fac._phone)) return false;
		if (!_fax.equals(fac._fax)) return false;
		if (!_timeZone.equals(fac._timeZone)) return false;
		
		return true;
	}
	
	/**
	 * The write order below must match what the Milan_PutFacility reader expects. The name comes
	 * after the address and phone fields, and the dates go out as SQL date strings.
	 */
	public void send(HTTPComm comm) throws Exception
	{
		if (!_needSync) return;
		
		int spid = 1;
		
		Transaction.log("Milan_PutFacility", spid, "Send");
		DataOutput output = comm.getOutput("Milan_PutFacility", spid);
		
		output.writeInt(_id);
		
		output.writeInt(_client.getId());
		output.writeInt(_type.getId());
		output.writeInt(_region.getId());
		output.writeInt(_user.getId());
		output.writeInt(_timeZone.getId());
		
		output.writeUTF(_addr1);
		output.writeUTF(_addr2);
		output.writeUTF(_city);
		output.writeUTF(_state);
		output.writeUTF(_zipCode);
		output.writeUTF(_phone);
		output.writeUTF(_fax);
		
		output.writeUTF(_name);
		
		output.writeUTF(DateUtils.formatSQLDate(_effective));
		output.writeUTF(DateUtils.formatSQLDate(_expires));
		
		// The detail code in the server reply becomes the facility id, so a new record picks up
		// its assigned id here.
		_id = Transaction.processReturnHeader(comm.getInput(), spid).detailCode;
		
		_needSync = false;
	}
	
	/**
	 * Set through the constructor. send() clears it after a successful round trip.
	 */
	private boolean _needSync = false;
	private User _user;
	private Lookup _type;
	private Region _region;
	private Client _client;
	private String _addr1, _addr2, _city, _state, _zipCode, _phone, _fax;
	private CustomTimeZone _timeZone;
}
