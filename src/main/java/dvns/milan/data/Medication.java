/*
 * Holds one medication entry of four text fields and serves it three ways: send writes the fields
 * to a binary stream, validate reports the first missing required field, and the static column
 * methods with getTableField present it as a four-column table row. Equality is by the content of
 * all four fields, while the hash comes from the drug name alone.
 */
package dvns.milan.data;

import dvns.gui.table.TableObject;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A medication the patient takes, as listed on the CAR.
 */
public class Medication implements Serializable, TableObject
{
    private String _drug;
    private String _dose;
    private String _frequency;
    private String _reason;

    public Medication(String drug, String dose, String frequency, String reason)
    {
        _drug = drug;
        _dose = dose;
        _frequency = frequency;
        _reason = reason;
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

    public String getReason()
    {
        return _reason;
    }

    /**
     * Same order as CARTransaction reads them.
     */
    public void send(DataOutput output) throws IOException
    {
        output.writeUTF(_drug);
        output.writeUTF(_dose);
        output.writeUTF(_frequency);
        output.writeUTF(_reason);
    }

    /**
     * Checks name, dose and frequency in that order and returns the message for the first one that
     * is null or empty, or null when all three are filled; the reason is never checked.
     */
    public Object validate()
    {
        if (_drug == null || _drug.length() == 0) return "Medication name required";
        if (_dose == null || _dose.length() == 0) return "Medication dose required";
        if (_frequency == null || _frequency.length() == 0) return "Medication frequency required";
        return null;
    }

    /**
     * By content, so CAR.equals can compare medication lists.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Medication)) return false;
        Medication m = (Medication) obj;
        return same(_drug, m._drug) && same(_dose, m._dose) && same(_frequency, m._frequency) && same(_reason, m._reason);
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // Hashes the drug name only; medications equal under equals share that name, so they also
        // share the hash.
        return _drug == null ? 0 : _drug.hashCode();
    }

    /**
     * Parallel to _widths and to the cases of getTableField: index 0 is the drug and index 3 the
     * reason.
     */
    private static final String[] _headers = { "Medication", "Dose", "Frequency", "Reason" };
    private static final int[] _widths = { 160, 100, 100, 200 };

    public static int getTableColumnCount()
    {
        return _headers.length;
    }

    public static Class getTableColumnClass(int col)
    {
        return String.class;
    }

    public static String getTableColumnName(int col)
    {
        return _headers[col];
    }

    public static int getTableColumnWidth(int col)
    {
        return _widths[col];
    }

    /**
     * Column numbers outside 0 to 3 give null here, while the static header and width getters
     * index their arrays directly.
     */
    public Object getTableField(int col)
    {
        switch (col)
        {
        case 0: return _drug;
        case 1: return _dose;
        case 2: return _frequency;
        case 3: return _reason;
        }
        return null;
    }
}
