/*
 * Holds one objective's text, dates, service, method and retroactive flag, and moves it over a
 * binary stream: the DataInput constructor reads exactly the field order that send writes, which
 * is service id, method id, retroactive byte, two dates and then three texts. clone copies every
 * field except the flag, which the caller chooses. Equality compares all eight fields, hashing
 * uses the name alone, and the column methods with getTableField show each objective as a
 * five-column table row.
 */
package dvns.milan.data;

import dvns.gui.table.RenderLocalDate;
import dvns.gui.table.TableObject;
import dvns.util.DateUtils;
import dvns.util.IdUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * One objective of a treatment plan problem: what is to be reached, by which service and method,
 * between its initiated and target dates. A retroactive objective keeps its place on the printed
 * plan but shows no text.
 */
public class Objective implements Serializable, TableObject
{
    private String _name;
    private String _intervention;
    private String _progress;
    private LocalDate _initiated;
    private LocalDate _target;
    private TxService _txService;
    private Lookup _txMethod;
    private boolean _retroactive;

    public Objective(String name, String intervention, String progress, LocalDate initiated, LocalDate target,
                     TxService txService, Lookup txMethod, boolean retroactive)
    {
        _name = name;
        _intervention = intervention;
        _progress = progress;
        _initiated = initiated;
        _target = target;
        _txService = txService;
        _txMethod = txMethod;
        _retroactive = retroactive;
    }

    /**
     * Reads what send writes; the service and method ids are resolved against the given lists.
     */
    public Objective(DataInput in, List<TxService> services, List<Lookup> methods) throws IOException
    {
        // The reads must match send field for field; a single swapped read would shift every later
        // field onto the wrong value.
        _txService = IdUtils.find(services, in.readInt());
        _txMethod = IdUtils.find(methods, in.readInt());
        // Only a byte of exactly 1 means retroactive; any other value reads as false.
        _retroactive = in.readByte() == 1;
        _initiated = DateUtils.UTF2LocalDate(in.readUTF());
        _target = DateUtils.UTF2LocalDate(in.readUTF());
        _name = in.readUTF();
        _intervention = in.readUTF();
        _progress = in.readUTF();
    }

    public void send(DataOutput out) throws IOException
    {
        // An unset service or method is written as id 0.
        out.writeInt(_txService == null ? 0 : _txService.getId());
        out.writeInt(_txMethod == null ? 0 : _txMethod.getId());
        out.writeByte(_retroactive ? 1 : 0);
        out.writeUTF(DateUtils.formatSQLDate(_initiated));
        out.writeUTF(DateUtils.formatSQLDate(_target));
        out.writeUTF(_name);
        out.writeUTF(_intervention);
        out.writeUTF(_progress);
    }

    /**
     * A new objective seeded with another's values, retroactive as asked.
     */
    public static Objective clone(Objective obj, boolean isRetro)
    {
        // The copy shares the original's dates, service and method objects; Joda dates and strings
        // are immutable and the setters replace a date rather than change it, so editing the
        // copy's dates leaves the original alone.
        return new Objective(obj._name, obj._intervention, obj._progress, obj._initiated, obj._target,
                obj._txService, obj._txMethod, isRetro);
    }

    public String getName() { return _name; }
    public String getIntervention() { return _intervention; }
    public String getProgress() { return _progress; }
    public LocalDate getInitiated() { return _initiated; }
    public LocalDate getTarget() { return _target; }
    public TxService getTxService() { return _txService; }
    public Lookup getTxMethod() { return _txMethod; }
    public boolean isRetroactive() { return _retroactive; }

    public void setInitiated(LocalDate initiated)
    {
        _initiated = initiated;
    }

    public void setTarget(LocalDate target)
    {
        _target = target;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof Objective)) return false;
        Objective o = (Objective) obj;
        // The retroactive flag takes part, so a clone made with the opposite flag is not equal to
        // its source.
        return same(_name, o._name) && same(_intervention, o._intervention) && same(_progress, o._progress)
                && same(_initiated, o._initiated) && same(_target, o._target) && same(_txService, o._txService)
                && same(_txMethod, o._txMethod) && _retroactive == o._retroactive;
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // Only the name is hashed, which stays consistent with equals because equal objectives
        // have equal names.
        return _name == null ? 0 : _name.hashCode();
    }

    private static final String[] _headers = { "Objective", "Service", "Method", "Initiated", "Target" };
    private static final int[] _widths = { 300, 150, 150, 80, 80 };

    public static int getTableColumnCount()
    {
        return _headers.length;
    }

    public static Class getTableColumnClass(int col)
    {
        // Columns 3 and 4, initiated and target, use the date renderer; columns 0 to 2 are text.
        return col >= 3 ? RenderLocalDate.class : String.class;
    }

    public static String getTableColumnName(int col)
    {
        return _headers[col];
    }

    public static int getTableColumnWidth(int col)
    {
        return _widths[col];
    }

    public Object getTableField(int col)
    {
        switch (col)
        {
        case 0: return _name;
        // A missing service or method shows as an empty string rather than null.
        case 1: return _txService == null ? "" : _txService.toString();
        case 2: return _txMethod == null ? "" : _txMethod.toString();
        case 3: return _initiated;
        case 4: return _target;
        }
        return null;
    }
}
