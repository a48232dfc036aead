package dvns.milan.data;

import dvns.gui.table.TableObject;

import java.io.DataOutput;
import java.io.Serializable;

/**
 * A treatment detail row (code, duration, frequency) shown in a table; every field is expected to
 * be non-null.
 */
public class TxDetail implements Serializable, TableObject {

	public TxDetail(String code, String duration, String frequency) {
		_code = code;
		_duration = duration;
		_frequency = frequency;
	}
	
	public TxDetail() {
		this("", "", "");
	}

	public String getCode() { 
		return _code;
	}

	public String getDuration() { 
		return _duration; 
	}

	public String getFrequency() { 
		return _frequency; 
	}


	public String toString() {
		return _code +" for "+ _duration +" at "+ _frequency;
	}
	
	/**
	 * Put our data object to stream for migration across server connection
	 * 
	 * @param out - communication context
	 * 
	 * @throws Exception for any IO error
	 */
	public void send(DataOutput out) throws Exception {
		out.writeUTF(_code);
		out.writeUTF(_duration);
		out.writeUTF(_frequency);
	}

	/**
	 * Combined length of code and duration, xor 7
	 */
	public int hashCode() {
		int len = _code.length() + _duration.length();
		return len ^ 7;
	}

	/**
	 * Compare two TxDetails
	 */
	public boolean equals(Object obj) {

		if (obj == this)
			return true;

		if (obj == null)
			return false;

		if (!(obj instanceof TxDetail))
			return false;

		TxDetail txDetail = (TxDetail)obj;

		if (!_code.equals(txDetail._code))
			return false;

		if (!_duration.equals(txDetail._duration))
			return false;

		if (!_frequency.equals(txDetail._frequency))
			return false;

		return true;
	}

	/**
	 * Validate that this item is ready to be saved
	 * 
	 * @return null for success, String for validation error
	 */
	public Object validate() {
		
		if (_code.length() == 0)
			return "Code can not be blank.";
		
		if (_duration.length() == 0)
			return "Duration can not be blank.";
		
		if (_frequency.length() == 0)
			return "Frequency can not be blank.";
		
		if (_code.length() > 20)
			return "Code length exceeds 20 characters, please shorten.";
		
		if (_duration.length() > 25)
			return "Duration length exceeds 25 characters, please shorten.";
		
		if (_frequency.length() > 40)
			return "Frequency length exceeds 40 characters, please shorten.";
		
		return null;
	}

	/*---------------------------------------------------
	 * implement TableObject
	 ---------------------------------------------------*/

	private static final String[] _headers = new String[] { "Code", "Duration", "Frequency" };

	/**
	 * Return the number of columns in the table
	 */
	public static int getTableColumnCount() {	
		return _headers.length;
	}

	/**
	 * Return the class of the columns in the table
	 * 
	 * @param col - column number
	 * 
	 * @return column class
	 */
	public static Class getTableColumnClass(int col) {
		// Any column outside 0 to 2 gives null here and in getTableField, -1 for the width, and an
		// exception for the name.
		switch(col) {
		case 0: return String.class;
		case 1: return String.class;
		case 2: return String.class;
		}
		return null;
	}

	/**
	 * Return the name of the columns in the table
	 * 
	 * @param col - column number
	 * 
	 * @return column name
	 */
	public static String getTableColumnName(int col) {
		return _headers[col];
	}

	/**
	 * Return data appropriate to the passed column index
	 * 
	 * @param col - column number
	 * 
	 * @return a single data item from the appropriate field
	 */
	public Object getTableField(int col) {
		switch(col) {
		case 0: return _code;
		case 1: return _duration; 
		case 2: return _frequency;
		}
		return null;
	}

	/**
	 * Return the initial width for the column in the table
	 * 
	 * @param col - column number
	 * 
	 * @return column width
	 */
	public static int getTableColumnWidth(int col) {
		switch(col) {
		case 0: return 300;
		case 1: return 600;
		case 2: return 900;
		}
		return -1;
	}
	
	private String _code;
	private String _duration;
	private String _frequency;
}
