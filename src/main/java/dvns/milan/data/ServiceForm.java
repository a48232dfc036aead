package dvns.milan.data;

import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * A FaxNote: a printed note form, known by the id its pages carry, that comes back faxed and
 * signed to be posted to its note.
 */
public class ServiceForm implements dvns.data.Id {
    private int _id;
    private int _serviceId;
    private Patient _patient;
    private LocalDate _date;

    /**
     * Milan_GetServiceForm, version 1: the form's note (service id), client and date of service.
     */
    public ServiceForm(int id, Session session, HTTPComm comm) throws Exception {
        Transaction.log("Milan_GetServiceForm", 1);
        DataOutput out = comm.getOutput("Milan_GetServiceForm", 1);
        out.writeInt(id);
        DataInput in = comm.getInput();
        // The reply fields follow the header in this order: service id, patient id, then the date
        // of service.
        Transaction.processReturnHeader(in, 1);
        _id = id;
        _serviceId = in.readInt();
        int patientId = in.readInt();
        // Patient id 0 means no client. toString then leaves the client out.
        _patient = patientId == 0 ? null : session.getPatient(patientId);
        _date = DateUtils.UTF2LocalDate(in.readUTF());
    }

    public int getId() {
        return _id;
    }

    /**
     * Milan_GetQuestionableServiceForms, version 1: the ids of the forms received and not yet
     * posted, ended by a zero.
     */
    public static List<Integer> getQuestionable(HTTPComm comm) throws Exception {
        Transaction.log("Milan_GetQuestionableServiceForms", 1);
        comm.getOutput("Milan_GetQuestionableServiceForms", 1);
        DataInput in = comm.getInput();
        Transaction.processReturnHeader(in, 1);
        List<Integer> ids = new ArrayList<Integer>();
        int id;
        // A zero ends the list, so form id 0 is never listed.
        while ((id = in.readInt()) != 0)
            ids.add(new Integer(id));
        return ids;
    }

    /**
     * Milan_PutServiceForm, version 1: registers a new printed form for the client's session
     * with the therapist at the facility, of the code group under the prior authorization, from
     * the date given. Returns the form id the server gave it.
     */
    public static int send(int patientId, int therapistId, int facilityId, int codeGroupId, int priorAuthId,
            LocalDate date, HTTPComm comm) throws Exception {
        Transaction.log("Milan_PutServiceForm", 1);
        DataOutput out = comm.getOutput("Milan_PutServiceForm", 1);
        // Form id 0 marks the form as new. Its id comes back in detailCode.
        out.writeInt(0);
        out.writeInt(patientId);
        out.writeInt(therapistId);
        out.writeInt(facilityId);
        out.writeInt(codeGroupId);
        out.writeInt(priorAuthId);
        out.writeUTF(DateUtils.formatSQLDate(date));
        // The header's detailCode carries the new form id, which is the return value.
        return Transaction.processReturnHeader(comm.getInput(), 1).detailCode;
    }

    public String toString() {
        return "FaxNote #" + _id + " for note " + _serviceId + (_patient == null ? "" : ", " + _patient)
                + (_date == null ? "" : ", " + DateUtils.formatJodaLocalDate(_date));
    }
}
