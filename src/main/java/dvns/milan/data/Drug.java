/*
 * Holds one substance-use record: a drug lookup plus a free-text name, dose, frequency and first
 * and last use. validate() checks the record and returns the first problem as a message, or null
 * when it passes. send() writes it to a DataOutput in a fixed field order, and the static and
 * instance table methods render it as six string columns. The two TimeUseType values decide how
 * the first and last use strings are read: as a date, as an age, or as free text.
 */
package dvns.milan.data;

import dvns.gui.table.TableObject;
import dvns.milan.data.lookups.DrugFreq;
import dvns.milan.data.lookups.DrugMethod;
import dvns.milan.data.lookups.DrugUsed;
import dvns.util.DateUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.joda.time.LocalDate;

public class Drug implements Serializable, TableObject
{
	/**
	 * The argument order differs from the fields: amount becomes the dose, frequency is the
	 * DrugFreq lookup, and frequency2 is the free-text frequency shown beside it.
	 */
	public Drug(DrugUsed drugType, DrugMethod adminRoute, DrugFreq frequency, String drug, String amount, String frequency2, String firstUse, String lastUse, TimeUseType firstUseType, TimeUseType lastUseType)
	{
		_drugType = drugType;
		_drug = drug;
		_dose = amount;
		_frequency = frequency2;
		_firstUse = firstUse;
		_lastUse = lastUse;
		_drugAdminRoute = adminRoute;
		_drugFrequency = frequency;
		_drugFirstUse = firstUseType;
		_drugLastUse = lastUseType;
	}
	
	/**
	 * Builds a blank record with empty strings, the first entry of each session lookup list and
	 * OTHER for both use types. Each of the three session lists must hold at least one entry, or
	 * get(0) throws.
	 */
	public Drug(Session session)
	{
		_lastUse = "";
		_firstUse = "";
		_frequency = "";
		_dose = "";
		_drug = "";
		_drugType = session.getDrugsUsed().get(0);
		_drugAdminRoute = session.getDrugMethods().get(0);
		_drugFrequency = session.getDrugFreqs().get(0);
	
		_drugFirstUse = TimeUseType.OTHER;
		_drugLastUse = TimeUseType.OTHER;
	}
	
	public String getDrug()
	{
		return _drug;
	}
	
	public String getDose()
	{
		return _dose;
	}
	
	public String getFrequency()
	{
		return _frequency;
	}
	
	public String getFirstUse()
	{
		return _firstUse;
	}
	
	public String getLastUse()
	{
		return _lastUse;
	}
	
	public DrugUsed getDrugType()
	{
		return _drugType;
	}
	
	public DrugMethod getDrugAdminRoute()
	{
		return _drugAdminRoute;
	}
	
	public DrugFreq getDrugFrequency()
	{
		return _drugFrequency;
	}
	
	public TimeUseType getDrugFirstUse()
	{
		return _drugFirstUse;
	}

	public TimeUseType getDrugLastUse()
	{
		return _drugLastUse;
	}
	
	/**
	 * Writes three lookup ids as ints, in the order type, admin route, frequency, then seven UTF
	 * strings. The use types go out as their display text, which TimeUseType.findEnum(String) maps
	 * back; any unmatched text reads as OTHER.
	 */
	public void send(DataOutput output) throws IOException
	{
		output.writeInt(_drugType.getId());
		output.writeInt(_drugAdminRoute.getId());
		output.writeInt(_drugFrequency.getId());
		
		output.writeUTF(_drug);
		output.writeUTF(_dose);
		output.writeUTF(_frequency);
		
		output.writeUTF(_firstUse);
		output.writeUTF(_lastUse);
		output.writeUTF(_drugFirstUse.toString());
		output.writeUTF(_drugLastUse.toString());
	}
	
	/**
	 * Returns a String message for the first failed check, in field order, or null when every
	 * check passes. For AGE, "abc" fails parseInt, so intA stays null and the result is "not a
	 * valid age". "124" parses but is above 123 and is rejected.
	 */
	public Object validate()
	{
		if (_drugType == null) return "Drug type Required";
		// Lookup id 22 is rejected outright, as the message states.
		if (_drugType.getId() == 22) return "'Tobacco' is no longer accepted by DMHSAS. Use Tobacco per day (BasicCDC tab).";
		// Id 16 is the 'Other' drug type named in the message, so it needs a typed name.
		if (_drugType.getId() == 16 && _drug.isEmpty()) return "'Other' drug name is selected but drug name is missing";
		if (_drug.length() > 20) return "Drug name too long (limit 20)";
		
		if (_dose == null || _dose.length() == 0) return "Drug dose required";
		if (_dose.length() > 10) return "Dose too long (limit 10)";
		
		if (_drugFrequency == null) return "Drug frequency Required";
		// Frequency id 6 is the 'Other' choice, which needs the free-text frequency.
		if (_drugFrequency.getId() == 6 && _frequency.isEmpty()) return "'Other' drug frequency is selected but drug frequency is missing";
		if (_frequency.length() > 10) return "Drug frequency too long (limit 10)";
		
		if (_firstUse == null || _firstUse.length() == 0) return "Drug first use required";
		if (_firstUse.length() > 20) return "Drug first use too long (limit 20)";
		// DATE text must parse with the shared Joda formatter, and AGE text must be an integer
		// from 0 to 123. OTHER is only length-checked.
		switch (_drugFirstUse)
		{
		case DATE:
			LocalDate date = null;
			// A parse failure is swallowed and leaves date null, which the next check reports as a
			// message rather than an exception.
			try { date = DateUtils.JODA_LOCALDATE.parseLocalDate(_firstUse); } catch (Exception e) {}
			if (date == null)
			{
				return "Drug first use is not a date.";
			}
			break;
		case AGE:
			Integer intA = null;
			try { intA = Integer.parseInt(_firstUse); } catch (Exception e) {}
			if (intA == null)
			{
				return "Drug first use is not a valid age";
			}
			if (intA.intValue() < 0)
			{
				return "Drug first use age cannot be negative";
			}
			if (intA.intValue() > 123)
			{
				return "Drug first use age cannot be that high";
			}
			break;
		default: break;
		}
		
		if (_lastUse == null || _lastUse.length() == 0) return "Drug last use required";
		if (_lastUse.length() > 20) return "Drug last use too long (limit 20)";
		switch (_drugLastUse)
		{
		case DATE:
			LocalDate date = null;
			try { date = DateUtils.JODA_LOCALDATE.parseLocalDate(_lastUse); } catch (Exception e) {}
			if (date == null)
			{
				return "Drug last use is not a date.";
			}
			break;
		case AGE:
			Integer intA = null;
			try { intA = Integer.parseInt(_lastUse); } catch (Exception e) {}
			if (intA == null)
			{
				return "Drug last use is not a valid age";
			}
			if (intA.intValue() < 0)
			{
				return "Drug last use age cannot be negative";
			}
			if (intA.intValue() > 123)
			{
				return "Drug last use age cannot be that high";
			}
			break;
		default: break;
		}
		
		if (_drugAdminRoute == null) return "Drug Admin Route Required";
		
		return null;
	}
	
	/**
	 * Compares all ten fields, treating two nulls as equal. Lookups use equals(), while the enum
	 * use types are compared by identity.
	 */
	public boolean equals(Object obj)
	{
		Drug drug = (Drug) obj;
		
		if (_drugType == null && drug._drugType != null ||
			_drugType != null && !_drugType.equals(drug._drugType)) return false;
		
		if (_drug == null && drug._drug != null ||
			_drug != null && !_drug.equals(drug._drug)) return false;
		
		if (_dose == null && drug._dose != null ||
			_dose != null && !_dose.equals(drug._dose)) return false;
		
		if (_frequency == null && drug._frequency != null ||
			_frequency != null && !_frequency.equals(drug._frequency)) return false;
		
		if (_firstUse == null && drug._firstUse != null ||
			_firstUse != null && !_firstUse.equals(drug._firstUse)) return false;
		
		if (_lastUse == null && drug._lastUse != null ||
			_lastUse != null && !_lastUse.equals(drug._lastUse)) return false;
		
		if (_drugFirstUse == null && drug._drugFirstUse != null ||
			_drugFirstUse != null && (_drugFirstUse != drug._drugFirstUse)) return false;
		
		if (_drugLastUse == null && drug._drugLastUse != null ||
			_drugLastUse != null && (_drugLastUse != drug._drugLastUse)) return false;
		
		if (_drugAdminRoute == null && drug._drugAdminRoute != null ||
			_drugAdminRoute != null && !_drugAdminRoute.equals(drug._drugAdminRoute)) return false;
		
		if (_drugFrequency == null && drug._drugFrequency != null ||
			_drugFrequency != null && !_drugFrequency.equals(drug._drugFrequency)) return false;
		
		return true;
	}

	/**
	 * Uses only the type id and the drug name. Both are compared in equals, so equal drugs get
	 * equal hashes.
	 */
	public int hashCode()
	{
		return _drugType.getId() ^ _drug.hashCode();
	}
	
	
	/**
	 * Six headers whose positions match cases 0 to 5 of getTableField.
	 */
	private static final String[] _headers = new String[] { "Drug", "Dose", "Frequency", "First Use", "Last Use", "Admin Route" };
	
	public static int getTableColumnCount()
	{
		return _headers.length;
	}
	
	public static Class getTableColumnClass(int column)
	{
		return String.class;
	}
	
	public static String getTableColumnName(int column)
	{
		return _headers[column];
	}
	
	/**
	 * Column 0 joins the lookup text and the name, then trims. With a lookup shown as "Other" and
	 * an empty name, "Other " trims to "Other". Any column outside 0 to 5 returns null.
	 */
	public Object getTableField(int column)
	{
		switch (column)
		{
		case 0: return (_drugType.toString()+" "+_drug).trim();
		case 1: return _dose;
		case 2: return (_drugFrequency.toString()+" "+_frequency).trim();
		// Every branch of the inner switch returns, so case 3 never falls through into case 4. AGE
		// values display as, for example, "Age 14".
		case 3: switch (_drugFirstUse)
		{
		case AGE: return "Age "+_firstUse;
		case DATE:
		case OTHER:
		default: return _firstUse;
		}
		case 4: switch (_drugLastUse)
		{
		case AGE: return "Age "+_lastUse;
		case DATE:
		case OTHER:
		default: return _lastUse;
		}
		case 5: return _drugAdminRoute.toString();
		}
		
		return null;
	}
	
	private DrugUsed _drugType;
	private DrugMethod _drugAdminRoute;
	private DrugFreq _drugFrequency;
	private TimeUseType _drugFirstUse, _drugLastUse;
	private String _drug, _dose, _frequency, _firstUse, _lastUse;
	
	/**
	 * Each constant pairs a numeric id with its display text. Both findEnum lookups fall back to
	 * OTHER when nothing matches.
	 */
	public enum TimeUseType
	{
		DATE(1, "Date"),
		AGE(2, "Age"),
		OTHER(3, "Other");
		
		private TimeUseType(int id, String toString)
		{
			_enumid = id;
			_toString = toString;
		}
		
		public String toString()
		{
			return _toString;
		}
		
		public int getEnumId()
		{
			return _enumid;
		}
		
		public static TimeUseType findEnum(String key)
		{
			for (TimeUseType utype : TimeUseType.values())
			{
				if (utype.toString().equals(key))
				{
					return utype;
				}
			}
			
			return TimeUseType.OTHER;
		}

		public static TimeUseType findEnum(int key)
		{
			for (TimeUseType utype : TimeUseType.values())
			{
				if (utype.getEnumId() == key)
				{
					return utype;
				}
			}
			
			return TimeUseType.OTHER;
		}
		
		private int _enumid;
		private String _toString;
	}
}
