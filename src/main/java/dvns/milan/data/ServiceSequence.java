package dvns.milan.data;

import dvns.data.CustomTimeZone;
import dvns.data.VBitSet;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * One revision of a progress note. A Service holds its revisions in order; the server keeps each
 * one under the service id and its position (seq). Durations are in seconds.
 */
public class ServiceSequence implements Serializable {

    /**
     * Bit i of a note's flags is the flag with id i; LABELS holds their labels in id order.
     */
    public enum Flags {
        SIGNED(0, "Signed"),
        RCVD(1, "Received"),
        FORCE(2, "Force"),
        NOBILL(3, "No Bill"),
        VOID(4, "Void"),
        MustRead(5, "Must Read");

        /**
         * LABELS must stay in step with the constants. Its length sizes every flag set made or
         * read here, so a new flag needs a new label.
         */
        public static final String[] LABELS = { "Signed", "Received", "Force", "No Bill", "Void", "Must Read" };

        private int _id;
        private String _label;

        private Flags(int id, String label) { _id = id; _label = label; }

        public int getId() { return _id; }

        public String toString() { return _label; }
    }

    /**
     * A note's status; the id is the ordinal. ANY stands for every status in report queries and
     * is never a note's own.
     */
    public enum Status {
        /**
         * A status is written as its ordinal and read back through values(), so the order of the
         * constants is the wire format. Each id equals its ordinal.
         */
        ANY(0, "*ANY*"),
        DRAFT(1, "Draft"),
        SIGNED(2, "Signed"),
        REJECTED(3, "Rejected"),
        DELETED(4, "Deleted"),
        APPROVED(5, "Approved"),
        BILLED(6, "Billed"),
        FINAL(7, "Final"),
        DEFUNCT(8, "Defunct");

        private int _id;
        private String _label;

        private Status(int id, String label) { _id = id; _label = label; }

        public int getId() { return _id; }

        public String toString() { return _label; }
    }

    /**
     * The client's progress since the last note.
     */
    public enum Progress {
        /**
         * Sent as the ordinal, or -1 when there is no progress, so the order of the constants is
         * part of the wire format.
         */
        IMPROVED("Improved"),
        NOCHANGE("No Change"),
        REGRESSED("Regressed");

        private String _label;

        private Progress(String label) { _label = label; }

        public String toString() { return _label; }
    }

    private Service _parent;
    private List<byte[]> _images;
    private int _duration, _billDuration;
    private DiagCode _diagCode;
    private int _clients;
    private String _assessment;
    private String _note;
    private DateTime _startDate, _nextAppt;
    private CustomTimeZone _startTZ;
    private Status _status;
    private Therapist _therapist;
    private Facility _facility;
    private Lookup _codeGroup;
    private Progress _progress;
    private TxPlan _txPlan;
    private ServiceField[] _fields;
    private VBitSet _flags;
    private boolean _dirty;
    private boolean _attended;
    private int _mileage, _travelTime, _units, _payDuration, _payUnits, _payAmount, _payroll;
    private int _txApproach, _problem, _goal, _objective;
    private String _signature;
    private DateTime _signedDate;
    private Lookup _location;

    public ServiceSequence(List<byte[]> images, int duration, int billDuration, DiagCode diagCode, int clients,
            String assessment, String note, DateTime startDate, DateTime nextAppt, Status status,
            Therapist therapist, Facility facility, Lookup codeGroup, Progress progress, TxPlan txPlan,
            ServiceField[] fields, VBitSet flags, boolean dirty, boolean attended, int mileage, int travelTime,
            int units, int payDuration, int payUnits, int payAmount, int payroll, int txApproach, int problem,
            int goal, int objective, String signature, DateTime signedDate, Lookup location) {

        // Null images and null text become empty values, so write and getNumberImages need no null
        // checks.
        _images = images == null ? new ArrayList<byte[]>() : images;
        _duration = duration;
        _billDuration = billDuration;
        _diagCode = diagCode;
        _clients = clients;
        _assessment = assessment == null ? "" : assessment;
        _note = note == null ? "" : note;
        _startDate = startDate;
        _nextAppt = nextAppt;
        _status = status;
        _therapist = therapist;
        _facility = facility;
        _codeGroup = codeGroup;
        _progress = progress;
        _txPlan = txPlan;
        _fields = fields == null ? new ServiceField[0] : fields;
        // Without flags the note starts with every flag clear, sized for all labels.
        _flags = flags == null ? new VBitSet(0, Flags.LABELS.length) : flags;
        _dirty = dirty;
        _attended = attended;
        _mileage = mileage;
        _travelTime = travelTime;
        _units = units;
        _payDuration = payDuration;
        _payUnits = payUnits;
        _payAmount = payAmount;
        _payroll = payroll;
        _txApproach = txApproach;
        _problem = problem;
        _goal = goal;
        _objective = objective;
        _signature = signature == null ? "" : signature;
        _signedDate = signedDate;
        _location = location;
    }

    /**
     * A new, unsaved draft for one client, to be filled in by the note dialog.
     */
    public ServiceSequence(Therapist therapist, Facility facility, Lookup codeGroup) {
        // A new draft has one client, no progress change, and is attended. It starts dirty, so the
        // first send stores it.
        this(null, 0, 0, null, 1, "", "", null, null, Status.DRAFT, therapist, facility, codeGroup,
             Progress.NOCHANGE, null, null, null, true, true, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null);
    }

    /**
     * A new draft from this one, for the same client and service: the note, its fields (laid out
     * as the code group's fields in effect today; a field that changed starts empty), times and
     * setting are kept, dated today. Status, flags, signature, images and pay start over.
     */
    public ServiceSequence copy(Session session) {
        LocalDate today = new LocalDate();
        ServiceField[] fields = _fields;
        // With no code group, or no layout for today, the old fields are copied as they are.
        List<CodeField> layout = _codeGroup == null ? null : session.getCodeFields(_codeGroup, today);
        if (layout != null) {
            fields = new ServiceField[layout.size()];
            for (int i = 0; i < fields.length; i++) {
                CodeField cf = layout.get(i);
                ServiceField old = i < _fields.length ? _fields[i] : null;
                // An old field is kept only when its position has the same type and params today.
                // Otherwise its value might point at a different choice, so it starts empty. Null
                // params compare as "", as the fields store them.
                if (old != null && old.getType() == cf.getType() && old.getParams().equals(cf.getParams() == null ? "" : cf.getParams()))
                    fields[i] = old.copy();
                else
                    fields[i] = ServiceField.create(cf.getType(), cf.getParams());
            }
        } else {
            fields = new ServiceField[_fields.length];
            for (int i = 0; i < fields.length; i++)
                fields[i] = _fields[i] == null ? null : _fields[i].copy();
        }
        // The start keeps its time of day but moves to today's date. The next appointment is
        // cleared and pay starts at zero.
        ServiceSequence ss = new ServiceSequence(null, _duration, _billDuration, _diagCode, _clients, _assessment, _note,
                _startDate == null ? null : _startDate.withDate(today.getYear(), today.getMonthOfYear(), today.getDayOfMonth()),
                null, Status.DRAFT, _therapist, _facility, _codeGroup, _progress, _txPlan, fields,
                new VBitSet(0, Flags.LABELS.length), true, _attended, _mileage, _travelTime, _units, 0, 0, 0, 0,
                _txApproach, _problem, _goal, _objective, null, null, _location);
        // The start zone is no constructor argument, so it is set after the copy is built.
        ss._startTZ = _startTZ;
        return ss;
    }

    public void setParentService(Service parent) {
        _parent = parent;
    }

    /**
     * Returns the list itself, so changes to it change this revision.
     */
    public List<byte[]> getAllImages() {
        return _images;
    }

    public int getNumberImages() {
        return _images.size();
    }

    public int getBillDuration() { return _billDuration; }

    public String getNote() { return _note; }

    public DateTime getStartDate() { return _startDate; }

    public CustomTimeZone getStartDateTZ() { return _startTZ; }

    public DateTime getNextAppt() { return _nextAppt; }

    public Therapist getTherapist() { return _therapist; }

    public Facility getFacility() { return _facility; }

    public Lookup getCodeGroup() { return _codeGroup; }

    /**
     * Returns the array itself, not a copy.
     */
    public ServiceField[] getFields() { return _fields; }

    public int getDuration() { return _duration; }

    public int getClients() { return _clients; }

    public String getAssessment() { return _assessment; }

    public Progress getProgress() { return _progress; }

    public TxPlan getTxPlan() { return _txPlan; }

    public boolean isAttended() { return _attended; }

    public int getMileage() { return _mileage; }

    public int getTravelTime() { return _travelTime; }

    public int getUnits() { return _units; }

    public int getTxApproach() { return _txApproach; }

    public int getProblem() { return _problem; }

    public int getGoal() { return _goal; }

    public int getObjective() { return _objective; }

    public Lookup getLocation() { return _location; }

    public Status getStatus() { return _status; }

    public void setStatus(Status status) {
        _status = status;
        _dirty = true;
    }

    /**
     * The flags themselves; a change through them is sent with the next change that marks the note
     * dirty.
     */
    public VBitSet getFlags() { return _flags; }

    public boolean getFlag(int id) {
        // The id is a Flags id, i.e. a bit position.
        return _flags.get(id);
    }

    /**
     * The first letter of each flag that is set, in id order, e.g. "SR" for signed and received.
     */
    public String getRptFlags() {
        StringBuilder sb = new StringBuilder();
        for (Flags flag : Flags.values()) {
            if (_flags.get(flag.getId()))
                sb.append(flag.toString().charAt(0));
        }
        return sb.toString();
    }

    public boolean isDirty() { return _dirty; }

    public void setDirty(boolean dirty) { _dirty = dirty; }

    /**
     * Marks the note signed: a draft or rejected note becomes SIGNED, and with autoApprove (the
     * NOTEAUTO permission) a draft, rejected or signed note is also received and APPROVED.
     */
    public void setSigned(boolean autoApprove) {
        _flags.set(Flags.SIGNED.getId(), true);
        // APPROVED, BILLED and later statuses stay as they are; only the SIGNED flag is set.
        if (_status == Status.DRAFT || _status == Status.REJECTED)
            _status = Status.SIGNED;
        // This also approves a note that was just changed from draft or rejected to SIGNED above.
        if (autoApprove && _status == Status.SIGNED) {
            _flags.set(Flags.RCVD.getId(), true);
            _status = Status.APPROVED;
        }
        _dirty = true;
    }

    /**
     * Signs a saved note of the given client with the signature the user typed, now, in the given
     * zone (the user's). The signature is sent with the next save.
     */
    public void sign(User user, String signature, boolean autoApprove, int patientId, int serviceId,
            CustomTimeZone tz) throws Exception {
        // A service id of 0 or less means the note was never saved.
        if (serviceId <= 0)
            throw new Exception("Please save the note before signing it.");
        // The client check is skipped when the note has no parent service or chart.
        if (_parent != null && _parent.getChart() != null && _parent.getChart().getPatient().getId() != patientId)
            throw new Exception("Note " + serviceId + " does not belong to client " + patientId + ".");
        // For example, "Signed" typed by login "u1" is stored as "Signed (u1)".
        _signature = signature + " (" + user.getLogin() + ")";
        // Without a zone, the time is taken in the default zone.
        _signedDate = tz == null ? new DateTime() : new DateTime(tz.getZone());
        setSigned(autoApprove);
    }

    /**
     * Tells the server that the user has read the note, and clears its MustRead flag. Offline or
     * for an unsaved note only the flag is cleared.
     */
    public void noteRead(MilanIO io, int serviceId, int patientId) {
        // The flag is cleared first, so it stays cleared even when the server call fails.
        _flags.set(Flags.MustRead.getId(), false);
        if (serviceId <= 0 || !io.isOnline())
            return;
        try {
            HTTPComm comm = io.getComm();
            Transaction.log("Milan_NoteRead", 1);
            DataOutput out = comm.getOutput("Milan_NoteRead", 1);
            out.writeInt(serviceId);
            out.writeInt(patientId);
            Transaction.processReturnHeader(comm.getInput(), 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends this revision when it changed, or when its service is new (0 or less), whose revisions
     * saved offline are marked clean, as revision seq of the service. Returns null when nothing was
     * sent, else the service id the server kept followed by the server's messages. The field order
     * is the one ServiceTransaction reads.
     */
    public List<Object> send(int patientId, int serviceId, int seq, MilanIO io, Session session) throws Exception {
        // Only a clean revision of a service already saved is skipped. A new service sends every
        // revision.
        if (!_dirty && serviceId > 0)
            return null;

        HTTPComm comm = io.getComm();
        Transaction.log("Milan_PutServiceSequence", 1);
        DataOutput out = comm.getOutput("Milan_PutServiceSequence", 1);
        // The header is service id, revision position, then client, followed by the body in
        // write's order.
        out.writeInt(serviceId);
        out.writeInt(seq);
        out.writeInt(patientId);
        write(out);

        DataInput in = comm.getInput();
        List<Object> result = new ArrayList<Object>();
        // detailCode is the service id the server kept. It is followed by a count and that many
        // message strings.
        result.add(new Integer(Transaction.processReturnHeader(in, 1).detailCode));
        int count = in.readInt();
        for (int i = 0; i < count; i++)
            result.add(in.readUTF());
        // Cleared only after the whole reply is read. A failure leaves the revision dirty for the
        // next send.
        _dirty = false;
        return result;
    }

    private void write(DataOutput out) throws Exception {
        out.writeUTF(DateUtils.formatSQLDateTime(_startDate));
        // The zone goes by id, 0 for none. read then parses the times in the default zone.
        out.writeInt(_startTZ == null ? 0 : _startTZ.getId());
        out.writeUTF(DateUtils.formatSQLDateTime(_nextAppt));
        out.writeInt(_duration);
        out.writeInt(_billDuration);
        out.writeInt(_diagCode == null ? 0 : _diagCode.getId());
        out.writeInt(_clients);
        // writeUTF throws when the modified UTF-8 form of a string exceeds 65535 bytes, so this
        // holds for the assessment, the note and the signature.
        out.writeUTF(_assessment);
        out.writeUTF(_note);
        out.writeInt(_status.ordinal());
        out.writeInt(_therapist == null ? 0 : _therapist.getId());
        out.writeInt(_facility == null ? 0 : _facility.getId());
        out.writeInt(_codeGroup == null ? 0 : _codeGroup.getId());
        // -1 for no progress, else the ordinal.
        out.writeInt(_progress == null ? -1 : _progress.ordinal());
        out.writeInt(_txPlan == null ? 0 : _txPlan.getId());
        // A field the layout has but the note left out goes as type -1.
        out.writeInt(_fields.length);
        for (ServiceField field : _fields) {
            out.writeInt(field == null ? -1 : field.getType().ordinal());
            out.writeUTF(field == null ? "" : field.getParams());
            out.writeUTF(field == null ? "" : field.getValue());
        }
        // The flags go as one int, bit i for flag id i.
        out.writeInt(_flags.intValue());
        out.writeBoolean(_attended);
        out.writeInt(_mileage);
        out.writeInt(_travelTime);
        out.writeInt(_units);
        // The eleven ints from mileage to objective are read back into n[0] through n[10] in this
        // order. Any change here must change read too.
        out.writeInt(_payDuration);
        out.writeInt(_payUnits);
        out.writeInt(_payAmount);
        out.writeInt(_payroll);
        out.writeInt(_txApproach);
        out.writeInt(_problem);
        out.writeInt(_goal);
        out.writeInt(_objective);
        out.writeUTF(_signature);
        out.writeUTF(DateUtils.formatSQLDateTime(_signedDate));
        out.writeInt(_location == null ? 0 : _location.getId());
    }

    /**
     * Reads a revision in the order write sends it, then its scanned images (a count, then each as
     * a length and its bytes).
     */
    public static ServiceSequence read(DataInput in, Session session, Chart chart) throws Exception {
        String startText = in.readUTF();
        int tz = in.readInt();
        // Zone id 0 means the default zone. All three date-times are parsed in the start zone.
        CustomTimeZone startTZ = tz == 0 ? null : session.getTimeZoneById(tz);
        DateTimeZone zone = startTZ == null ? DateTimeZone.getDefault() : startTZ.getZone();
        DateTime start = DateUtils.UTF2DateTime(startText, zone);
        DateTime nextAppt = DateUtils.UTF2DateTime(in.readUTF(), zone);
        int duration = in.readInt();
        int billDuration = in.readInt();
        DiagCode diagCode = session.getDiagCode(in.readInt());
        int clients = in.readInt();
        String assessment = in.readUTF();
        String note = in.readUTF();
        // An ordinal outside Status throws ArrayIndexOutOfBoundsException.
        Status status = Status.values()[in.readInt()];
        Therapist therapist = session.getTherapist(in.readInt());
        Facility facility = session.getFacility(in.readInt());
        Lookup codeGroup = session.getCodeGroup(in.readInt());
        int progress = in.readInt();
        // The treatment plan is looked up in the chart, not the session, so without a chart it is
        // null.
        int txPlan = in.readInt();
        ServiceField[] fields = new ServiceField[in.readInt()];
        for (int i = 0; i < fields.length; i++) {
            int type = in.readInt();
            String params = in.readUTF();
            String value = in.readUTF();
            // Type -1 leaves the slot null, as write sends a missing field.
            if (type >= 0) {
                fields[i] = ServiceField.create(CodeField.Type.values()[type], params);
                fields[i].setValue(value);
            }
        }
        VBitSet flags = new VBitSet(in, Flags.LABELS.length);
        boolean attended = in.readBoolean();
        // In order: mileage, travel time, units, pay duration, pay units, pay amount, payroll,
        // treatment approach, problem, goal, objective.
        int[] n = new int[11];
        for (int i = 0; i < n.length; i++)
            n[i] = in.readInt();
        String signature = in.readUTF();
        DateTime signedDate = DateUtils.UTF2DateTime(in.readUTF(), zone);
        // The location id is looked up as a facility type.
        Lookup location = session.getFacilityType(in.readInt());
        List<byte[]> images = new ArrayList<byte[]>();
        // write sends no images, so images only come in from the server.
        for (int i = in.readInt(); i > 0; i--) {
            byte[] image = new byte[in.readInt()];
            in.readFully(image);
            images.add(image);
        }

        // Not dirty, since it matches what the server holds.
        ServiceSequence ss = new ServiceSequence(images, duration, billDuration, diagCode, clients, assessment, note,
                start, nextAppt, status, therapist, facility, codeGroup, progress < 0 ? null : Progress.values()[progress],
                txPlan == 0 || chart == null ? null : chart.getTxPlan(txPlan), fields, flags, false, attended,
                n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8], n[9], n[10], signature, signedDate, location);
        ss._startTZ = startTZ;
        return ss;
    }

    public String toString() {
        return (_codeGroup == null ? "" : _codeGroup.toString()) + ", "
                + (_startDate == null ? "" : DateUtils.formatJodaDateTime(_startDate)) + ", " + _status;
    }
}
