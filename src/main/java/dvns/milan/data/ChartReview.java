package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.IdUtils;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * One therapist's review (or the final QA) of a prior authorization's chart.
 */
public class ChartReview implements Serializable
{
    /**
     * Sent by ordinal.
     */
    public static enum Role
    {
        REVIEW, QA
    }

    /**
     * The reviews of a chart by prior authorization, and those still open on the one under
     * review: the reviewers' by therapist, then the QA once every reviewer is done.
     */
    public static class Info implements Serializable
    {
        /** Keyed by the request object itself, whose value and id change as it is edited and saved. */
        public Map<PriorAuth, List<ChartReview>> _map = new IdentityHashMap<PriorAuth, List<ChartReview>>();
        /**
         * One open review per therapist; a second open review by the same therapist replaces the
         * first.
         */
        public Map<Therapist, ChartReview> _uncompletedReviews = new HashMap<Therapist, ChartReview>();
        /**
         * Null while no QA is open.
         */
        public ChartReview _uncompletedQA;
        private PriorAuth _priorAuth;

        public PriorAuth getPriorAuth()
        {
            return _priorAuth;
        }

        public void setPriorAuth(PriorAuth priorAuth)
        {
            _priorAuth = priorAuth;
        }
    }

    private int _id;
    private Therapist _therapist;
    private Role _role;
    private DateTime _completed;
    private boolean _needSync;

    public ChartReview(Therapist therapist, Role role)
    {
        // Id 0 marks a review the server has not stored yet.
        this(0, therapist, role, null);
        // Set here and not in the private constructor, so loaded reviews start unchanged and new
        // ones are sent.
        _needSync = true;
    }

    private ChartReview(int id, Therapist therapist, Role role, DateTime completed)
    {
        _id = id;
        _therapist = therapist;
        _role = role;
        _completed = completed;
    }

    public Therapist getTherapist()
    {
        return _therapist;
    }

    public void complete()
    {
        _completed = new DateTime();
        _needSync = true;
    }

    /**
     * Stores a new or completed review of the prior authorization; unchanged reviews are skipped.
     */
    public void send(int patientId, PriorAuth pa, HTTPComm comm) throws Exception
    {
        // Loaded or already sent reviews make no request.
        if (!_needSync) return;
        Transaction.log("Milan_PutChartReview", 1, "Send");
        DataOutput out = comm.getOutput("Milan_PutChartReview", 1);
        out.writeInt(_id);
        out.writeInt(patientId);
        out.writeInt(pa.getId());
        out.writeInt(_therapist.getId());
        out.writeInt(_role.ordinal());
        // _completed is null while the review is open.
        out.writeUTF(DateUtils.formatSQLDateTime(_completed));
        // The server answers the review's id in detailCode; a new review keeps it, so a later send
        // carries it.
        _id = Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
        // Cleared only after the answer is read; an exception before here leaves the review to be
        // sent again.
        _needSync = false;
    }

    /**
     * Reads the patient's reviews and files them under their prior authorizations; a review of a
     * PA not in the list is dropped. An open review makes its PA the one under review.
     */
    public static Info load(int patientId, Session session, List<PriorAuth> priorAuths, HTTPComm comm) throws Exception
    {
        Transaction.log("Milan_GetChartReviews", 1);
        DataOutput out = comm.getOutput("Milan_GetChartReviews", 1);
        out.writeInt(patientId);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);

        Info info = new Info();
        int id;
        // An id of 0 ends the list.
        while ((id = in.readInt()) != 0)
        {
            PriorAuth pa = IdUtils.find(priorAuths, in.readInt());
            Therapist therapist = session.getTherapist(in.readInt());
            // The ordinal must match the server's order, so Role's constants must not be
            // reordered.
            Role role = Role.values()[in.readInt()];
            DateTime completed = DateUtils.UTF2DateTime(in.readUTF(), DateTimeZone.getDefault());
            // Skipped only after the whole row is read, so the next row starts at the right place.
            if (pa == null) continue;

            ChartReview review = new ChartReview(id, therapist, role, completed);
            List<ChartReview> reviews = info._map.get(pa);
            if (reviews == null)
            {
                reviews = new ArrayList<ChartReview>();
                info._map.put(pa, reviews);
            }
            reviews.add(review);
            if (completed == null)
            {
                // If open reviews span several PAs, the last one read becomes the one under
                // review.
                info.setPriorAuth(pa);
                if (role == Role.QA)
                    info._uncompletedQA = review;
                else
                    info._uncompletedReviews.put(therapist, review);
            }
        }
        return info;
    }
}
