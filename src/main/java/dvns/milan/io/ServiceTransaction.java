package dvns.milan.io;

import dvns.milan.data.Chart;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Loads a chart's progress notes. The server answers one row per revision: the service id, the
 * revision's position (seq) and the revision as ServiceSequence.read reads it, ended by a zero
 * service id.
 */
public class ServiceTransaction extends Transaction {

    /**
     * Milan_GetServices, version 1: the chart's services of the last range years (1, or 7 with
     * past services), in id order.
     */
    public static List<Service> get(Session session, Chart chart, HTTPComm comm, int range) throws Exception {
        log("Milan_GetServices", 1);
        DataOutput out = comm.getOutput("Milan_GetServices", 1);
        // The request carries the patient id and the year range, and the server reads them in this
        // order.
        out.writeInt(chart.getPatient().getId());
        out.writeInt(range);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);
        return read(in, session, chart);
    }

    /**
     * Milan_GetService, version 1: one service of the chart.
     */
    public static Service get(Session session, Chart chart, int serviceId, HTTPComm comm) throws Exception {
        log("Milan_GetService", 1);
        DataOutput out = comm.getOutput("Milan_GetService", 1);
        out.writeInt(serviceId);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);
        List<Service> services = read(in, session, chart);
        // read returns an empty list when the server sends the zero id at once.
        if (services.isEmpty())
            throw new Exception("Service " + serviceId + " not found");
        return services.get(0);
    }

    /**
     * Each revision goes at its seq in its service's list; a position the server did not send
     * stays null.
     */
    private static List<Service> read(DataInput in, Session session, Chart chart) throws Exception {
        // A TreeMap keeps the services in ascending id order, and the result list follows that
        // order.
        Map<Integer, List<ServiceSequence>> map = new TreeMap<Integer, List<ServiceSequence>>();
        int id;
        // A zero id ends the rows, so no service can have id 0.
        while ((id = in.readInt()) != 0) {
            int seq = in.readInt();
            ServiceSequence ss = ServiceSequence.read(in, session, chart);
            List<ServiceSequence> list = map.get(id);
            if (list == null) {
                list = new ArrayList<ServiceSequence>();
                map.put(id, list);
            }
            // This pads with nulls up to seq so that set can place the revision. For example, seq
            // 2 arriving first adds three nulls and then sets index 2.
            while (list.size() <= seq)
                list.add(null);
            list.set(seq, ss);
        }
        List<Service> result = new ArrayList<Service>();
        for (Map.Entry<Integer, List<ServiceSequence>> e : map.entrySet())
            result.add(new Service(chart, e.getKey().intValue(), e.getValue()));
        return result;
    }
}
