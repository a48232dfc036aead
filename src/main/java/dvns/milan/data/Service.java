/*
 * Holds one service of a chart as an unmodifiable list of revisions (ServiceSequence), the last
 * being the current one, and presents it as a table row. Each constructor links the non-null
 * revisions back to this service. An ID of zero marks a service not yet saved: events are then
 * kept only in memory, while a saved service loads its events from the server on the first
 * getEvents call. send pushes every revision in order and takes the ID the server returns, so the
 * ID set by one response is sent with the revisions after it.
 */
package dvns.milan.data;

import dvns.data.Id;
import dvns.gui.table.RenderReportDateTime;
import dvns.gui.table.TableObject;
import dvns.milan.io.MilanIO;
import dvns.milan.io.ServiceEventsTransaction;
import dvns.util.HTTPComm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Service implements TableObject, Serializable, Id {
    private int _id;
    private Chart _chart;
    private List<ServiceSequence> _sequences;
    private List<ServiceEvent> _events;

    public Service(Chart chart, int id, List<ServiceSequence> sequences) {
        _events = null;
        _chart = chart;
        _id = id;
        // The list is wrapped, not copied, so later changes to the caller's list still show
        // through this view.
        _sequences = Collections.unmodifiableList(sequences);

        for(ServiceSequence ss : _sequences) {

            if(ss != null) {

                ss.setParentService(this);

            }

        }

    }

    /**
     * A service built this way starts unsaved, with ID zero.
     */
    public Service(Chart chart, ServiceSequence sequence) {

        this(chart, 0, sequence);

    }

    public Service(Chart chart, int id, ServiceSequence sequence) {

        _events = null;

        _chart = chart;
        _id = id;

        List<ServiceSequence> seql = new ArrayList<>(1);
        seql.add(sequence);

        _sequences = Collections.unmodifiableList(seql);

        for(ServiceSequence s : _sequences) {

            if(s != null) {

                sequence.setParentService(this);

            }

        }

    }

    /**
     * Only the current revision of the source is copied, so the new service has a single revision
     * and its Rev column reads 1.
     */
    public Service(Chart chart, int id, Service from, Session session) {

        this(chart, id, from.getCurrent().copy(session));

    }

    public void setChart(Chart chart) {

        _chart = chart;

    }

    public Chart getChart() {

        return _chart;

    }

    public int getId() {

        return _id;

    }

    public Service clone(Session session) {

        return new Service(_chart, _id, this, session);

    }

    public List<ServiceSequence> getSequences() {

        return _sequences;

    }

    /**
     * The last revision is the current one; an empty list throws here.
     */
    public ServiceSequence getCurrent() {

        List<ServiceSequence> ss = getSequences();

        return ss.get(ss.size() - 1);

    }

    /**
     * Loads once: later calls return the same list, including events added through addEvent. With
     * ID zero nothing is fetched and the list starts empty.
     */
    public List<ServiceEvent> getEvents(HTTPComm comm, Session session) throws Exception {

        if(_events == null) {

            _events = new ArrayList<>();

            if(_id != 0) {

                ServiceEventsTransaction.get(_id, _events, comm, session);

            }

        }

        return _events;
    }

    public void addEvent(ServiceEvent se) {

        // A saved service's events not yet loaded come from the server, the saved one among them.
        if(_events == null && _id != 0) return;
        if(_events == null) _events = new ArrayList<>();
        _events.add(se);

        Collections.sort(_events);

    }

    public List<String> send(MilanIO io, Session session) throws Exception {

        List<String> errors = new ArrayList<>();

        // Counts every slot, null ones included, so the index sent matches the revision's position
        // in the list.
        int seq = 0;		
        for(ServiceSequence ss : getSequences()) {

            if(ss != null) {

                List<Object> list = null;

                // If the send throws, list stays null, so the finally block processes nothing and
                // the exception reaches the caller.
                try {

                    // send the sequence
                    list = ss.send(_chart.getPatient().getId(), _id, seq, io, session);

                } finally {

                    // process the response data
                    if(list != null) {


                        // The response holds the service ID at index 0 and error messages after
                        // it, e.g. [42, "msg"] sets the ID to 42 and returns ["msg"].
                        int count = list.size();
                        for(int i = 0; i < count; i++) {

                            if(i == 0) {

                                // Get the service ID

                                _id = ((Integer)list.get(i)).intValue();

                            } else {

                                errors.add((String)list.get(i));

                            }

                        }

                    }

                }

            }

            seq++;

        }
        return errors;
    }

    /**
     * Dirty as soon as any non-null revision is dirty; an empty list or all-null slots give false.
     */
    public boolean isDirty() {

        for(ServiceSequence ss : getSequences()) {

            if(ss != null && ss.isDirty()) return true;

        }

        return false;
    }

    public String toString() {

        return getId() + ", " + getCurrent().toString();

    }

    /**
     * Column order here must match the cases in getClass, getWidth and getTableField.
     */
    private static final String[] _headers = { "Id", "Rev", "Facility", "Therapist", "Code", "Start", "Status", "Minutes" };

    public static TableObject.Cols getCols() {

        return new TableObject.Cols() {
            public int getCount() {
                return _headers.length;

            }

            public Class getClass(int col) {

                switch(col) {
                case 0: return Integer.class;
                case 1: return Integer.class;
                case 2: return String.class;
                case 3: return String.class;
                case 4: return String.class;
                case 5: return RenderReportDateTime.class;
                case 6: return String.class;
                case 7: return Integer.class;
                }

                return null;
            }

            public String getName(int col) {

                // Indexes outside 0 to 7 throw here, while getClass and getWidth return null and 0
                // for them.
                return _headers[col];

            }

            public int getWidth(int col) {

                switch(col) {
                case 0: return 60;
                case 1: return 10;
                case 2: return 120;
                case 3: return 120;
                case 4: return 260;
                case 5: return 140;
                case 6: return 80;
                case 7: return 15;
                }

                return 0;
            }
        };

    }

    public Object getTableField(int col) {
        switch(col) {
        case 0: return new Integer(_id);
        case 1: return new Integer(getSequences().size());
        case 2: return getCurrent().getFacility();
        case 3: return getCurrent().getTherapist();
        case 4: return getCurrent().getCodeGroup();
        case 5: return getCurrent().getStartDate();
        case 6: return getCurrent().getStatus();
        // Integer division: 5400 gives 90, and anything under 60 gives 0.
        case 7: return new Integer(getCurrent().getBillDuration() / 60);
        }

        return null;
    }
}
