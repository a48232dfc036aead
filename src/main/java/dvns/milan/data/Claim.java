package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * A claim to a payor for a patient's services at a facility over a date span, made of claim
 * items. The sequence counts the claim's rebills to the current payor.
 */
public class Claim implements Serializable
{
    /**
     * Ids are 1-based on the wire: values()[id - 1].
     */
    public static enum ClaimStatus
    {
        USERWAIT(1, "UserWait"),
        APPROVED(2, "Approved"),
        BILLED(3, "Billed"),
        FINAL(4, "Final"),
        DEFUNCT(5, "Defunct");

        private int _id;
        private String _desc;
        /**
         * _id is the value on the wire, one more than the ordinal.
         */
        private ClaimStatus(int id, String desc) { _id = id; _desc = desc; }
        public int getId() { return _id; }
        @Override
        public String toString() { return _desc; }
    }

    private int _claim;
    private int _claimSeq;
    private Payor _currPayor;
    private ClaimStatus _claimStatus;
    private Patient _patient;
    private Facility _facility;
    private int _priorAuth;
    private int _pps;
    private int _fps;
    private DiagCode _diagCode;
    private LocalDate _start;
    private LocalDate _stop;
    private List<ClaimItem> _items;

    /**
     * Loads the claim, then each of its items with a request of its own once this answer has been
     * read to its end.
     */
    public Claim(int id, Session session, HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_GetClaim", 1);
        DataOutput out = comm.getOutput("Milan_GetClaim", 1);
        out.writeInt(id);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);

        _claim = id;
        // 0 means the claim has not been rebilled to the current payor.
        _claimSeq = in.readInt();
        _currPayor = session.getPayor(in.readInt());
        // Status byte 3 gives values()[2], BILLED; a byte of 0 or above 5 throws
        // ArrayIndexOutOfBoundsException.
        _claimStatus = ClaimStatus.values()[in.readByte() - 1];
        _patient = session.getPatient(in.readInt());
        _facility = session.getFacility(in.readInt());
        _priorAuth = in.readInt();
        _pps = in.readInt();
        _fps = in.readInt();
        _diagCode = IdUtils.find(session.getDiagCodes(), in.readInt());
        _start = DateUtils.UTF2LocalDate(in.readUTF());
        _stop = DateUtils.UTF2LocalDate(in.readUTF());
        // Only ids are collected here; each ClaimItem sends its own request on the same comm, so
        // none may start mid-answer.
        List<Integer> itemIds = new ArrayList<Integer>();
        int itemId;
        // An id of 0 ends the list.
        while ((itemId = in.readInt()) != 0)
            itemIds.add(itemId);

        // Items keep the order of their ids on the wire.
        _items = new ArrayList<ClaimItem>(itemIds.size());
        for (Integer item : itemIds)
            _items.add(new ClaimItem(item, session, comm));
    }

    /**
     * The claim's id.
     */
    public int getClaim() { return _claim; }
    public int getClaimSeq() { return _claimSeq; }
    public Payor getCurrPayor() { return _currPayor; }
    public ClaimStatus getClaimStatus() { return _claimStatus; }
    public Patient getPatient() { return _patient; }
    public Facility getFacility() { return _facility; }
    /** The prior authorization's id, 0 for none. */
    public int getPriorAuth() { return _priorAuth; }
    /** The patient payor set's number. */
    public int getPPS() { return _pps; }
    /** The facility payor set's number. */
    public int getFPS() { return _fps; }
    public DiagCode getDiagCode() { return _diagCode; }
    public LocalDate getStart() { return _start; }
    public LocalDate getStop() { return _stop; }
    public List<ClaimItem> getItems() { return _items; }

    /**
     * The service rows of all the claim's items, in the columns of getServiceStruct.
     */
    public List<List<Object>> getServices()
    {
        // Rows come item by item, in item order.
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (ClaimItem item : _items)
            rows.addAll(item.getServices());
        return rows;
    }

    /**
     * Every row comes from a ClaimItem, so the columns are ClaimItem's.
     */
    public static List<String[]> getServiceStruct()
    {
        return ClaimItem.getServiceStruct();
    }
}
