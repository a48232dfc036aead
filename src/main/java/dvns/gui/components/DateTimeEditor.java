package dvns.gui.components;

import java.awt.FlowLayout;
import java.util.Set;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import dvns.data.CustomTimeZone;
import dvns.gui.MsgDlg;

/**
 * Editor of a date (MM/dd/yyyy), optionally with a time (hh:mm AM) and a choice of time zone.
 * A blank editor reads as null; text that is not a date reads as an IllegalArgumentException
 * naming the editor. Times are read and shown in the editor's time zone, the default zone when
 * it has none.
 */
public class DateTimeEditor extends JPanel {
    private static final DateTimeFormatter DATE = DateTimeFormat.forPattern("MM/dd/yyyy");
    /**
     * "hh" is the 12-hour clock and "a" the AM/PM marker. Input is upper-cased before parsing.
     */
    private static final DateTimeFormatter TIME = DateTimeFormat.forPattern("hh:mm a");

    private final String _name;
    private final JTextField _date = new JTextField(10);
    private final JTextField _time;
    private final JComboBox<CustomTimeZone> _zones;
    private final CustomTimeZone _zone;
    private final DateTime _earliest;
    private final DateTime _latest;

    public DateTimeEditor(boolean verify, String name) {
        this((LocalDate) null, verify, name);
    }

    public DateTimeEditor(LocalDate date, boolean verify, String name) {
        // A date-only editor with no zone, so times fall in the default zone.
        this(verify, false, name);
        // The value set by the delegated constructor is null, so only this date applies.
        setLocalDate(date);
    }

    public DateTimeEditor(boolean verify, boolean showTime, String name) {
        this(null, null, null, verify, showTime, false, false, name, null, null);
    }

    /**
     * @param earliest, latest - limits of the value that verify accepts; null for none
     * @param verify - keep the focus in the editor, with a message, until its text is blank or
     *            a valid value
     * @param showZone, differentZones - offer the zones to choose from when both are set
     * @param zone - the editor's time zone, added to zones when they lack it
     */
    public DateTimeEditor(DateTime value, DateTime earliest, DateTime latest, boolean verify,
            boolean showTime, boolean showZone, boolean differentZones, String name,
            CustomTimeZone zone, Set<CustomTimeZone> zones) {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        _name = name;
        _earliest = earliest;
        _latest = latest;
        _zone = zone;
        add(_date);
        // A null _time means a date-only editor; every use of the time field checks for it.
        _time = showTime ? new JTextField(7) : null;
        if (_time != null) {
            add(_time);
        }
        // Without the combo, the zone is fixed at the one given, or the default when that is null.
        if (showZone && differentZones && zones != null) {
            _zones = new JComboBox<CustomTimeZone>(zones.toArray(new CustomTimeZone[0]));
            // A zone missing from zones is appended so it can still be selected.
            if (zone != null && !zones.contains(zone)) {
                _zones.addItem(zone);
            }
            _zones.setSelectedItem(zone);
            add(_zones);
        } else {
            _zones = null;
        }
        if (verify) {
            // One verifier serves both fields and checks the whole value whenever either field
            // loses focus. The limits are inclusive.
            InputVerifier verifier = new InputVerifier() {
                public boolean verify(JComponent input) {
                    try {
                        DateTime dt = getDateTime();
                        if (dt != null && ((_earliest != null && dt.isBefore(_earliest))
                                || (_latest != null && dt.isAfter(_latest)))) {
                            // Limits are shown as dates in the editor's zone; a missing limit
                            // reads "any date".
                            MsgDlg.showError(input, _name + " must be between "
                                    + format(_earliest) + " and " + format(_latest) + ".");
                            return false;
                        }
                        return true;
                    } catch (IllegalArgumentException e) {
                        MsgDlg.showError(input, e.getMessage());
                        return false;
                    }
                }
            };
            _date.setInputVerifier(verifier);
            if (_time != null) {
                _time.setInputVerifier(verifier);
            }
        }
        // The value is set last because getZone reads _zones, which must exist first.
        setDateTime(value);
    }

    public LocalDate getDate() {
        String text = _date.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return DATE.parseLocalDate(text);
        } catch (IllegalArgumentException e) {
            // Joda's parse message is replaced by one naming the editor and the expected format.
            throw new IllegalArgumentException(_name + ": \"" + text
                    + "\" is not a date; enter it as MM/DD/YYYY.");
        }
    }

    public void setLocalDate(LocalDate date) {
        _date.setText(date == null ? "" : DATE.print(date));
        if (_time != null) {
            // Setting a date clears the time, so getDateTime then reads the start of the day.
            _time.setText("");
        }
    }

    public void setDate(LocalDate date) {
        setLocalDate(date);
    }

    /**
     * The date at the time shown (the start of the day when there is none) in the editor's time
     * zone.
     */
    public DateTime getDateTime() {
        LocalDate date = getDate();
        if (date == null) {
            return null;
        }
        DateTimeZone zone = getZone();
        String text = _time == null ? "" : _time.getText().trim();
        if (text.isEmpty()) {
            // The start of the day, not midnight, is used because midnight can be skipped on
            // daylight-saving days.
            return date.toDateTimeAtStartOfDay(zone);
        }
        try {
            // Upper-casing lets "pm" parse as "PM".
            LocalTime time = TIME.parseLocalTime(text.toUpperCase());
            // A time skipped by a daylight-saving change also fails here and is reported as not a
            // time.
            return date.toDateTime(time, zone);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(_name + ": \"" + text
                    + "\" is not a time; enter it as HH:MM AM or PM.");
        }
    }

    public void setDateTime(DateTime dt) {
        if (dt == null) {
            setLocalDate(null);
            return;
        }
        // The instant is converted before printing, so it shows in the editor's zone. For example,
        // 17:00 UTC shows as 12:00 PM in a zone five hours behind.
        DateTime local = dt.withZone(getZone());
        _date.setText(DATE.print(local));
        if (_time != null) {
            _time.setText(TIME.print(local));
        }
    }

    /**
     * The zone chosen in the editor, else the one it was given.
     */
    public CustomTimeZone getEditorTimeZone() {
        return _zones == null ? _zone : (CustomTimeZone) _zones.getSelectedItem();
    }

    /**
     * Listens to edits of the date and time text.
     */
    public void addDocumentListener(DocumentListener l) {
        // Only the date and time text is listened to; changing the zone choice fires nothing here.
        _date.getDocument().addDocumentListener(l);
        if (_time != null) {
            _time.getDocument().addDocumentListener(l);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the panel does not disable its children, so each one is set.
        super.setEnabled(enabled);
        _date.setEnabled(enabled);
        if (_time != null) {
            _time.setEnabled(enabled);
        }
        if (_zones != null) {
            _zones.setEnabled(enabled);
        }
    }

    private DateTimeZone getZone() {
        CustomTimeZone zone = getEditorTimeZone();
        return zone == null ? DateTimeZone.getDefault() : zone.getZone();
    }

    private String format(DateTime dt) {
        return dt == null ? "any date" : DATE.print(dt.withZone(getZone()));
    }
}
