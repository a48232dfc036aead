/*
 * Gives report screens one place to load, edit, print, save and delete services through the
 * session's chart cache and the I/O layer. Loads go through the session, which returns a patient's
 * chart; services are then found in that chart by id. After an edit dialog, the edited service
 * replaces the original in the chart's list. save writes every chart the session holds.
 */
package dvns.milan.reports;

import dvns.milan.data.Chart;
import dvns.milan.data.Claim;
import dvns.milan.data.Patient;
import dvns.milan.data.Service;
import dvns.milan.data.Session;
import dvns.milan.editors.ServiceDialog;
import dvns.milan.io.MilanIO;
import dvns.milan.io.ServiceDeleteTransaction;
import dvns.milan.io.ServicePatientTransaction;
import dvns.util.IdUtils;

import java.awt.Component;
import java.util.List;

public class ServiceIO {
  private Session _session;
  private MilanIO _io;
  
  public ServiceIO(Session session, MilanIO io) {
    _session = session;
    _io = io;
    return;
  }
  public MilanIO getIO() throws Exception {
    return _io;
  }
  public Service loadService(int serviceId) throws Exception {
    Chart chart = _session.getChartForService(_io, serviceId); 
    return chart == null ? null : IdUtils.find(chart.getServices(), serviceId);
  }
  /**
   * IdUtils.find is tried first; if it returns nothing, a linear scan by id follows, where the
   * last matching service wins. A missing chart yields null.
   */
  public Service loadService(Patient patient, int serviceId) throws Exception {
    Chart chart = _session.getChart(_io, patient.getId());
    if (chart == null) {
      return null;
    }
    Service service = IdUtils.find(chart.getServices(), serviceId);
    if (service == null) {
      for (Service s : chart.getServices()) {
        if (s.getId() == serviceId) {
          service = s;
        }
      }
    }
    return service;
  }
  /**
   * Asks the server for the service's patient id. An id of 0 or less returns null, and any failure
   * is rethrown with the message prefixed.
   */
  public Patient loadPatient(int serviceId) throws Exception {
    Patient patient = null;
    try {
      int pid = ServicePatientTransaction.get(serviceId, _io.getComm());
      if (pid > 0) {
        patient = _session.getPatient(pid);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new Exception("Unable to load service: " + ex.getMessage());
    }
    return patient;
  }
  /**
   * Returns the edited service, or null if the dialog returned null. With the note-edit
   * permission, the note is marked read in both cases.
   */
  public Service edit(Component parent, Service service) {
    Chart chart = null;
    try {
      // If the chart load fails, the service's own chart takes its place, as in ServiceDialog.
      chart = _session.getChart(_io, service.getChart().getPatient(), true);
    } catch (Exception ex) {
      ex.printStackTrace();
      chart = service.getChart();
    }
    Service serv = ServiceDialog.show(parent, _session, chart, service, _io);
    boolean perm = _session.hasPerm(Session.Perm.NOTEEDIT);
    if (serv == null) {
      if (perm) {
        service.getCurrent().noteRead(_io, service.getId(), service.getChart()
          .getPatient().getId());
      }
      return null;
    } else {
      if (perm) {
        serv.getCurrent().noteRead(_io, serv.getId(), service.getChart()
          .getPatient().getId());
      }
    }
    List<Service> services = chart.getServices();
    // Matches by identity, so only the exact object that was passed in gets replaced. If it is not
    // in the chart's list, nothing changes.
    for (int idx = 0; idx < services.size(); idx++) {
      if (services.get(idx) == service) {
        services.set(idx, serv);
        break;
      }
    }
    return serv;
  }
  public PrintClaim getPrintClaim(String background, List<Claim> claims) {
    return new PrintClaim(_session, _io, this, background, claims);
  }
  public PrintService getPrintService(Service service) throws Exception {
    Chart chart = _session.getChart(_io, service.getChart().getPatient(), true);
    return new PrintService(_session, chart, service);
  }
  public PrintService getPrintService(Service service, int seqno) 
  throws Exception {
    Chart chart = _session.getChart(_io, service.getChart().getPatient(), true);
    return new PrintService(_session, chart, service, seqno);
  }
  /**
   * Each chart's save overwrites msg, so only the last chart's message is returned. With no
   * charts, the result is null.
   */
  public String save(boolean force) throws Exception {
    String msg = null;
    for (Chart chart : _session.getCharts()) {
      msg = chart.save(_session, _io, force);
    }
    return msg;
  }
  public boolean delete(List<Service> l, String reason) throws Exception {
    return ServiceDeleteTransaction.perform(l, reason, _io.getComm());
  }
}
