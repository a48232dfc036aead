/*
 * Appends the events of one service to a list the caller supplies rather than returning a new one.
 * Entries already in that list are kept and sorted together with the new rows. Each row is read in
 * a fixed field order; its two status codes go through type, while payor and code become session
 * objects.
 */
package dvns.milan.io;

import dvns.milan.data.ServiceEvent;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Milan_GetServiceEvents, version 1: the events of one service, in ServiceEvent order.
 */
public class ServiceEventsTransaction extends Transaction {

    public static void get(int serviceId, List<ServiceEvent> events, HTTPComm comm, Session session) throws Exception {
        log("Milan_GetServiceEvents", 1);
        DataOutput out = comm.getOutput("Milan_GetServiceEvents", 1);
        out.writeInt(serviceId);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        int id;
        while ((id = in.readInt()) != 0) {
            int seq = in.readInt();
            // The date text is read in the JVM's default time zone, so the same answer can give
            // different instants on machines set to different zones.
            DateTime date = DateUtils.UTF2DateTime(in.readUTF(), DateTimeZone.getDefault());
            String source = in.readUTF();
            ServiceEvent.Type type = type(in.readInt());
            String descr = in.readUTF();
            String claimType = in.readUTF();
            ServiceEvent.Type claimStatus = type(in.readInt());
            String payorId = in.readUTF();
            LocalDate resultDate = DateUtils.UTF2LocalDate(in.readUTF());
            int payor = in.readInt();
            int code = in.readInt();
            int mileage = in.readInt();
            // amount, units and duration are read as three consecutive floats and boxed for the
            // constructor.
            Float amount = new Float(in.readFloat());
            Float units = new Float(in.readFloat());
            Float duration = new Float(in.readFloat());
            events.add(new ServiceEvent(id, seq, date, source, type, descr, claimType, claimStatus, payorId, resultDate,
                    session.getPayor(payor), session.getCode(code), mileage, amount, units, duration));
        }
        // The whole list is sorted, not just the new rows, using ServiceEvent's natural ordering.
        Collections.sort(events);
    }

    /**
     * Types go by their id, as ServiceEvent.save sends them; 0 is none.
     */
    private static ServiceEvent.Type type(int id) {
        // A linear scan over the constants; any id with no match gives null, so type and
        // claimStatus may be null on the built event.
        for (ServiceEvent.Type t : ServiceEvent.Type.values()) {
            if (t.getId() == id)
                return t;
        }
        return null;
    }
}
