package dvns.milan.reports;

import dvns.data.Query;
import dvns.gui.LinkBox;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Facility;
import dvns.milan.data.Lookup;
import dvns.milan.data.Patient;
import dvns.milan.data.Program;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.editors.ReportsPanel;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.OrderByToStringIgnoreCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.joda.time.DateTime;

/**
 * Notes against their bar codes: for each note, what is still to be done with its printed,
 * bar-coded pages. Open Chart, or a double click, opens the chart of the selected note (column 0).
 */
public class BarcodeReport extends TotalsReport
{
   /** The order int param of the query. */
   private int _order;

   private LinkBox _patient;
   private LinkBox _therapist;
   private LinkBox _facility;
   private JComboBox _activity;
   private JComboBox _program;
   protected JComboBox _status;
   private JComboBox _dateType;
   private DateTimeEditor _pStart;
   private DateTimeEditor _pStop;

   public BarcodeReport(ReportsPanel reditor, Session session, MilanIO milanIO)
   {
      // The note report uses query type NoteBarCode with order 0.
      this(reditor, session, milanIO, "NoteBarCode", "Open Chart", 0);
   }

   /**
    * The note filters of this report on the given query type, with the given open button and order.
    */
   protected BarcodeReport(ReportsPanel reditor, Session session, MilanIO milanIO, String type, String open, int order)
   {
      super(reditor, session, milanIO, type, open);
      _order = order;

      List<Object> patients = new ArrayList<Object>();
      patients.add(Patient.getBogus());
      patients.addAll(_session.getPatients());
      Collections.sort(patients, new OrderByToStringIgnoreCase());
      _patient = new LinkBox(patients, true);
      List<Object> therapists = new ArrayList<Object>();
      therapists.add(Therapist.getBogus());
      therapists.addAll(_session.getUserTherapists());
      Collections.sort(therapists, new OrderByToStringIgnoreCase());
      _therapist = new LinkBox(therapists, true);
      List<Object> facilities = new ArrayList<Object>();
      facilities.add(Facility.getBogus());
      facilities.addAll(_session.getUserFacilities());
      Collections.sort(facilities, new OrderByToStringIgnoreCase());
      _facility = new LinkBox(facilities, true);
      List<Object> activities = new ArrayList<Object>();
      activities.add(Lookup.getBogus());
      activities.addAll(_session.getCodeGroups());
      Collections.sort(activities, new OrderByToStringIgnoreCase());
      _activity = new JComboBox(activities.toArray());
      List<Object> programs = new ArrayList<Object>();
      programs.add(Program.getBogus());
      programs.addAll(_session.getPrograms());
      Collections.sort(programs, new OrderByToStringIgnoreCase());
      _program = new JComboBox(programs.toArray());
      _status = new JComboBox(ServiceSequence.Status.values());
      _dateType = new JComboBox(Report.DateType.values());
      _pStart = new DateTimeEditor(false, "Start");
      _pStop = new DateTimeEditor(false, "Stop");

      add(new JLabel("Therapist"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_therapist, new GBC(1, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Service"), new GBC(2, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_activity, new GBC(3, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Program"), new GBC(4, 0, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_program, new GBC(5, 0, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Facility"), new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_facility, new GBC(1, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Patient"), new GBC(2, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_patient, new GBC(3, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("DateType"), new GBC(4, 1, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_dateType, new GBC(5, 1, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Status"), new GBC(0, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_status, new GBC(1, 2, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Start"), new GBC(2, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_pStart, new GBC(3, 2, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      add(new JLabel("Stop"), new GBC(4, 2, 1, 1, 0, 0, GBC.WEST, GBC.BOTH));
      add(_pStop, new GBC(5, 2, 1, 1, 0.5, 0, GBC.WEST, GBC.BOTH));
      // The filters take rows 0 to 2, so the results start on row 3.
      addResults(3);

      // This runs last because clear and defaults touch every field built above.
      defaults();
   }

   /**
    * Puts the query's filters on the screen and runs it; a filter whose id matches nothing keeps
    * its cleared choice.
    */
   public boolean runQuery(Query q)
   {
      // Clearing first means any filter whose id is not found keeps its cleared choice.
      clear();
      select(_patient, q.getIntParam1());
      select(_therapist, q.getIntParam2());
      select(_activity, q.getIntParam3());
      select(_facility, q.getIntParam4());
      select(_program, q.getIntParam5());
      for (int i = 0; i < _status.getItemCount(); i++)
      {
         // Int param 6 is the status. The loop does not stop at a match, so the last matching
         // index wins.
         if (((ServiceSequence.Status) _status.getItemAt(i)).getId() == q.getIntParam6()) _status.setSelectedIndex(i);
      }
      for (int i = 0; i < _dateType.getItemCount(); i++)
      {
         // Int param 8 is the date type. Int param 7, the order, is not restored; readScreen
         // always sends this panel's _order.
         if (((Report.DateType) _dateType.getItemAt(i)).getId() == q.getIntParam8()) _dateType.setSelectedIndex(i);
      }
      // Date params 3 and 4 bound the chosen date, matching readScreen.
      _pStart.setDateTime(q.getDateParam3());
      _pStop.setDateTime(q.getDateParam4());
      // search replaces this with the query read back from the screen.
      _query = q;
      return search();
   }

   /**
    * The layout of the detailed note report: int params patient, therapist, service, facility,
    * program, status, order (0 here, unused; Start in the note summary, for the detailed report)
    * and date type; date params 3 and 4 bound that date; string params 1 and 2 the flags excluded
    * and included (none) and 5 the setting (any).
    */
   protected Query readScreen() throws Exception
   {
      return new Query(_queryType,
            _patient.getSelectedItemId(), _therapist.getSelectedItemId(), ((Lookup) _activity.getSelectedItem()).getId(),
            _facility.getSelectedItemId(), ((Program) _program.getSelectedItem()).getId(),
            ((ServiceSequence.Status) _status.getSelectedItem()).getId(), _order,
            ((Report.DateType) _dateType.getSelectedItem()).getId(),
            null, null, _pStart.getDateTime(), _pStop.getDateTime(),
            "0", "0", "", "", "0",
            _session.getTimeZones());
   }

   protected void clear()
   {
      super.clear();
      _patient.setSelectedIndex(0);
      _therapist.setSelectedIndex(0);
      _facility.setSelectedIndex(0);
      _activity.setSelectedIndex(0);
      _program.setSelectedIndex(0);
      _status.setSelectedIndex(0);
      _dateType.setSelectedIndex(0);
      // When there is only one real facility or program besides the bogus entry, it is
      // preselected.
      if (_facility.getItemCount() == 2) _facility.setSelectedIndex(1);
      if (_program.getItemCount() == 2) _program.setSelectedIndex(1);
      _pStart.setDateTime(null);
      _pStop.setDateTime(null);
   }

   protected void defaults()
   {
      clear();
      // Stop defaults to now. Start stays open.
      _pStop.setDateTime(new DateTime());
   }

   /**
    * Opens the chart of the selected note's patient. Shown outside the reports panel, the query is
    * run there first and this window closed.
    */
   protected void open(int row) throws Exception
   {
      // Column 0 holds the note's service id as an Integer.
      int serviceId = ((Integer) _tableModel.getValueAt(row, 0)).intValue();
      Patient patient = new ServiceIO(_session, _milanIO).loadPatient(serviceId);
      // Outside the reports panel, the panel reruns this query before this window closes, so the
      // chart opens beside the same results.
      if (!getParent().equals(_reditor))
      {
         _reditor.runReport(ReportStruct.ReportType.NOTEBARCODE, _query);
         _dispose.perform();
      }
      _reditor.openChart(patient);
   }
}
