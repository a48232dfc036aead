package dvns.milan.io;

import dvns.milan.data.DiagCode;
import dvns.util.DateUtils;
import dvns.util.IdUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The diagnosis code table ships with the program rather than coming from the server.
 */
public class DiagCodeTransaction
{
    private static final String RESOURCE = "dvns/milan/io/diagcodes.txt";

    /**
     * Reads one code per line, tab separated: id, parent id, level, effective, expires, code,
     * label, name and the flags as a string of 0 and 1. Blank lines and lines starting with # are
     * skipped.
     */
    public static List<DiagCode> get() throws Exception
    {
        // The class loader resolves the path from the classpath root, so it has no leading slash.
        InputStream is = DiagCodeTransaction.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (is == null)
            throw new Exception("Diagnosis code table " + RESOURCE + " is missing");

        List<DiagCode> list = new ArrayList<DiagCode>();
        // The file is decoded as UTF-8 whatever the platform's default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // A line of only spaces counts as blank. The # must be the first character, so an
                // indented # line is parsed as data.
                if (line.trim().length() == 0 || line.startsWith("#"))
                    continue;
                // Limit -1 keeps trailing empty fields, so an empty flags column still gives nine
                // fields. A line with fewer than nine fields throws.
                String[] f = line.split("\t", -1);
                // One flag per character: "0110" gives false, true, true, false.
                boolean[] flags = new boolean[f[8].length()];
                for (int i = 0; i < flags.length; i++)
                    flags[i] = f[8].charAt(i) == '1';
                list.add(new DiagCode(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        DateUtils.UTF2LocalDate(f[3]), DateUtils.UTF2LocalDate(f[4]), f[5], f[6], f[7], flags));
            }
        }
        finally
        {
            // Closing the reader also closes the resource stream, even when a line fails to parse.
            reader.close();
        }
        Collections.sort(list, new IdUtils.OrderById());
        return list;
    }
}
