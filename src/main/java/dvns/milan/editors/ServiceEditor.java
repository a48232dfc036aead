/*
 * Shows a chart's services in a table and keeps a working list of them (_newList) that the table
 * is built from, that apply copies back into the chart and that revert reloads from the chart. The
 * buttons are ServiceOp actions, each given its own SRSource. Through that source an op reaches
 * the session, the IO, this panel as parent, and an SRIterator over the rows selected when
 * iteration starts. Every selection change, and every save or delete made through a source,
 * re-runs setEnabled on all ops. New services arrive through newService or newParaDaily and then
 * addService, which gives unsaved services distinct negative ids; no note is created while notes
 * flagged MustRead remain after the MustRead dialog and a save.
 */
package dvns.milan.editors;

import dvns.data.CustomTimeZone;
import dvns.data.Query;
import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.milan.data.ACL;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintParaDaily;
import dvns.milan.reports.PrintService;
import dvns.milan.reports.ServiceDetailedReport;
import dvns.milan.reports.ServiceIO;
import dvns.milan.reports.ServiceReport;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ServiceEditor extends JPanel implements Editor {

   /**
    * True only when the IO is online and the session holds NOTEEDIT; isEditable reports it, and
    * init uses it to decide whether the FaxNotes button is added.
    */
   protected boolean         _rw     = false;
   /**
    * Passed to the chart's getServices(boolean) when the working list is loaded, when MustRead
    * notes are looked for, and when apply redisplays the chart's services; the four-argument
    * constructor always sets it false.
    */
   protected boolean         _hideDefDel = false;

   //
   // column notes
   //
   // 0 rather than hold status, hold an integer representing the flags, this guarantees the running
   // numbers will always have the current picture.
   // 1 ActId
   // 2 Rv
   // 3 Facility
   // 4 Therapist
   // 5 Group
   // 6 Status
   // 7 Start
   // 8 Flags
   // 9 Minutes
   //

   protected JTable           _services;
   /**
    * Holds one row per service as built by getServiceList, in the column order of
    * getServiceStruct; SRIterator reads and rewrites these rows by the selected row indices.
    */
   protected TableListModel   _svcModel;
   /**
    * Also invoked directly with a null event after saves and deletes to refresh every op's enabled
    * state; its body never reads the event, so null is accepted.
    */
   protected ListSelectionListener     _svcListener;

   private ChartPanel        _patientEditor;
   private Chart             _chart;
   private Session           _session;
   private ServiceIO         _serviceIO;
   private MilanIO           _io;
   /**
    * Working copy of the chart's services that the table shows; unsaved services in it carry
    * negative ids from addService, and nothing reaches the chart until apply copies the list.
    */
   private List<Service>     _newList;


	/**
	 * Same setup as the four-argument constructor, except that the filter for hidden services
	 * comes from the caller.
	 */
	public ServiceEditor(ChartPanel pe, Session session, MilanIO io, Chart ch, boolean hideDefDel){
      _rw = io.isOnline() && session.hasPerm(Session.Perm.NOTEEDIT);
      _session = session;
      _patientEditor = pe;
      _io = io;
		_chart = ch;
      _serviceIO = new ServiceIO(_session, _io);
      _newList = new ArrayList<Service>();
      _hideDefDel = hideDefDel;
      // init gets true only when the editor is editable, the session also holds NOTEFAXGEN and the
      // user's client has note scanning; that is what makes the FaxNotes button appear.
      init(_rw && _session.hasPerm(Session.Perm.NOTEEDIT) && _session.hasPerm(Session.Perm.NOTEFAXGEN)
              && _session.getUser().getClient().hasNoteScan());

   }

	/**
	 * Same as the other constructor with the hidden-service filter turned off.
	 */
	public ServiceEditor(ChartPanel pe, Session session, MilanIO io, Chart ch){
      _rw = io.isOnline() && session.hasPerm(Session.Perm.NOTEEDIT);
      _session = session;
      _patientEditor = pe;
      _io = io;
		_chart = ch;
      _serviceIO = new ServiceIO(_session, _io);
      _newList = new ArrayList<Service>();
      _hideDefDel = false;
      init(_rw && _session.hasPerm(Session.Perm.NOTEEDIT) && _session.hasPerm(Session.Perm.NOTEFAXGEN)
              && _session.getUser().getClient().hasNoteScan());

   }

	/**
	 * Builds the table, the buttons in list order and the selection and mouse listeners, then
	 * calls revert so the table starts filled from the chart; fromNotes only decides whether
	 * FaxNotes is offered.
	 */
	protected void init(boolean fromNotes) {
      _svcModel = new TableListModel(getServiceStruct());
      _services = new JTable(_svcModel);
      _svcModel.setTable(_services);
      _svcModel.addMouseListenerToHeaderInTable(_services);
      final JPanel chartPanel = new JPanel( new GridBagLayout() );
      chartPanel.setBorder(BorderFactory.createTitledBorder("Services"));

      final JScrollPane scroller = new JScrollPane(_services);
      chartPanel.add(scroller, new GBC( 0, 0, 1, 1, 1, 1, GBC.CENTER, GBC.BOTH,
              GridBagConstants.NO_INSETS));
      // A zero preferred size leaves the scroller's size to the grid-bag weights of 1 and 1 rather
      // than to the table's own preferred size.
      scroller.setPreferredSize( new Dimension(0, 0));

      // The order of the additions below is the order of the buttons: New, View All, FaxNotes,
      // Clone, ParaDaily, the ops from ServiceOp.getOps, then PQRS; each guarded op is left out
      // when its permission or condition fails.
      final ArrayList<ServiceOp> ops = new ArrayList<ServiceOp>();
		if(this.getSession().hasPerm(dvns.milan.data.Session.Perm.NOTEEDIT)){
        ops.add(new New(new SRSource(this.getSession())));
		}
		ops.add(new ViewAll(new SRSource(this.getSession())));
      if(_rw && fromNotes)
        ops.add(new NewForms(new SRSource(this.getSession())));
      if(getSession().hasPerm(Session.Perm.NOTEEDIT) && getSession().hasPerm(Session.Perm.NOTECLONE))
        ops.add(new Clone(new SRSource(this.getSession())));

      // A therapist of the patient as of today counts when any credential ACL of the session has
      // itemA 113, itemB equal to the therapist's id, and today between its effective and expiry
      // dates inclusive. For example, an ACL that is effective today and expires today gives
      // comparisons of 0 and 0 and passes. The set keeps one entry per therapist even when several
      // ACLs match.
      List<Therapist>  theraList = getSession().getPatientTherapists(_chart.getPatient().getId(), new LocalDate() );
      Set<Therapist> paraTherapists = new HashSet<Therapist>();
      for ( Therapist t : theraList ){
        for( ACL paraAcl : getSession().getCredentialThera() )
        {
          if(paraAcl.getItemA() == 113)
          {
            if( t.getId() == paraAcl.getItemB() && paraAcl.getExpires().compareTo(new LocalDate()) >= 0
                && paraAcl.getEffective().compareTo(new LocalDate()) <= 0 )
            {
              paraTherapists.add( t );
            }
          }
        }
      }

      // ParaDaily is only offered when at least one qualifying therapist was found, and it keeps
      // this set for its dialog.
      if( paraTherapists.size() > 0 )
         ops.add(new ParaDaily(new SRSource(this.getSession()), paraTherapists ) );

      // The shared ops are appended after the local ones, and each gets a source of its own.
      ServiceOp[] _ops = ServiceOp.getOps(new SRSource(this.getSession()));
      for(ServiceOp op : _ops)
			ops.add(op);
      //Added for PQRS
      if ( _chart.getPayor().getBillType() == Payor.BillType.OKMEDICAREAUTO)
        ops.add(new PQRS(new SRSource(this.getSession())));

      JPanel  buttons = new JPanel( new GridBagLayout() );
      for(ServiceOp op : ops)
         buttons.add( new JButton(op) );
		chartPanel.add(buttons, new GBC(0, 1, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
      _svcListener = new ListSelectionListener() {
         @Override
         public void valueChanged(final ListSelectionEvent e) {
            try {
               // The try wraps the whole loop, so an exception from one op is printed and the ops
               // after it keep their previous enabled state.
               for(ServiceOp op : ops)
                  op.setEnabled();
            } catch (final Exception ex) {
               ex.printStackTrace();
            }
         }
		};
      _services.getSelectionModel().addListSelectionListener( _svcListener );
      _services.setColumnSelectionAllowed(false);
      _services.addMouseListener( new MouseAdapter(){
         @Override
         public void mouseClicked(final MouseEvent me) {
            // A double click, or any click with the middle button, runs the op whose toString is
            // "View/Edit" through view; ops are matched only by that text, and if none matches
            // nothing happens.
            if (me.getClickCount() == 2 || me.getButton() == MouseEvent.BUTTON2 ) {
               for(ServiceOp op : ops)
					{
						if(op.toString().equals("View/Edit"))
							view(op);
				   }
			   }
         }
		});
      // Runs the listener once so every button starts with the right enabled state before anything
      // is selected.
      _svcListener.valueChanged(null);

      setLayout(new GridBagLayout());
      final JScrollPane chartScroller = new JScrollPane(chartPanel);
      add(chartScroller, new GBC(0, 0, 1, 1, 1, 1, GBC.CENTER, GBC.BOTH));
        // Fills the working list and the table from the chart.
        revert();

   } // End of init() _____________________________________________________


   /**
    * Returns true only when the user's client has the note-must-read feature and at least one
    * Service in the chart's service list, filtered by _hideDefDel, has the MustRead flag on its
    * current sequence; entries that are not Service objects are skipped.
    */
   public final boolean notesExistWithMustRead()
   {
    if( !getSession().getUser().getClient().hasNoteMustRead() )
      return false;

    for ( Object servSinglet : getChart().getServices( _hideDefDel ) )
    {
       if ( servSinglet instanceof Service )
       {
         final Service serv = (Service)servSinglet;
         final ServiceSequence currSeq = serv.getCurrent();
         if ( currSeq.getFlag( ServiceSequence.Flags.MustRead.getId() ) )
         {
                  return true;
         } 
       }
    }

    return false;
   }

   /**
    * Hands this editor to MustReadDialog so the flagged notes can be dealt with; newService calls
    * it and then saves and checks again.
    */
   public final void handleMustReadFirst( Component parComp )
   {
     MustReadDialog.show( parComp, this);     
   }

 	/**
 	 * Runs the action with a null event only when it is enabled; otherwise shows an error asking
 	 * for a single selection.
 	 */
 	private void view(final Action act) {
	 	if(act.isEnabled()) {
		 	act.actionPerformed(null);
	 	}
   		else
		 	 MsgDlg.showError(this, "Single selection required.");
	}

   public void runReport( final ReportStruct.ReportType rType, final Query query){
   }

   /************************************************************
    *
    * Editor
    *
    ************************************************************/

   public void changeClient(){}

   public JComponent getComponent(){
      return this;
   }

   public boolean isEditable(){
      return _rw;
   }

   /**
    * Returns true at once when silent. Otherwise it refreshes the table through checkValues and
    * returns true when no error comes back, or asks whether to discard changes and returns true
    * only on Yes.
    */
   public boolean clobberCheck( boolean silent ){
      if ( silent )
         return true;

      final Object  error = checkValues( false );

      if ( error == null )
         return true;

      final int option = JOptionPane.showConfirmDialog( this, "Error: "
                                                        +error.toString()
                                                        +"\nDiscard changes?",
                                                        "Unable to Save",
                                                        JOptionPane.YES_NO_OPTION );

      return (option == JOptionPane.YES_OPTION);
   }

   /************************************************************
    *
    * Services
    *
    ************************************************************/
   public List<JTextComponent> getFields(){ return null; }

   protected Session getSession(){
      return _session;
   }
   protected ServiceIO getServiceIO(){
      return _serviceIO;
   }

   protected boolean isChartSaved(){
      try{
         _patientEditor.hasChanges();
      }catch(Exception e){
         e.printStackTrace();
         return false;
      }
      return true;
   }


   /**
    * With a partial treatment plan on the chart, the forms dialog opens. Without one, the user is
    * offered to enter it now: only Yes opens TxPlanDialog, while No and Cancel leave without
    * opening anything.
    */
   public void newForms(){
      if( _chart.hasPartial() ){
         ServiceFormDialog.show(this, _session, _chart, _io);
      } else{ // no partial exists
    	  int ok = JOptionPane.showConfirmDialog(this, "A partial treatment plan must be entered in\n" +
                 "order to enter progress notes. Would you like\n" +
                 "to enter a partial treatment plan now?",
                 "Enter Partial TxPlan Now?", JOptionPane.YES_NO_CANCEL_OPTION);
         if(ok == JOptionPane.YES_OPTION)
             TxPlanDialog.show(this, _session, _io, _patientEditor, null, true,true,false,null);
      }
   }

   /**
    * Runs a ServiceDetailedReport over a query for this chart's patient and shows it in a modal
    * window only when runQuery returns true; any exception is printed and no window appears.
    */
   public void viewAll(){

		final ServiceReport rpt = new ServiceDetailedReport( null, _session, _io, false );

		try{
		 	final Query.QueryType qT = new Query.QueryType( new ReportStruct(), "Patient" );
		 	if( rpt.runQuery( new Query(qT, _chart.getPatient().getId(), 0, 0, 0, 0, 0, 6, 0, null, null, null, null, "", "", "", "", "", _session.getTimeZones()))){
			 	ReportsPanel.doModalRpt(this, "Note Details", rpt);
		 	}
		}catch (Exception e){
		 	e.printStackTrace();
		}

	}

   public Chart getChart(){
      return _chart;
   }


   // _________________________________________________________
   public void newService( Component parent, Service nservice ){
      if( !_session.hasPerm(Session.Perm.NOTEEDIT) ){
		 	MsgDlg.showError(this, "You are not allowed to create a progress note.");
		 	return;
      }

      // Without a partial plan the method always returns here, even after TxPlanDialog has been
      // opened, so the user must start the note again.
      if( !_chart.hasPartial() ){
	    int ok = JOptionPane.showConfirmDialog(this, "A partial treatment plan must be entered in\n" +
                 "order to enter progress notes. Would you like\n" +
                 "to enter a partial treatment plan now?",
                 "Enter Partial TxPlan Now?", JOptionPane.YES_NO_CANCEL_OPTION);
        if(ok == JOptionPane.YES_OPTION)
            TxPlanDialog.show(this, _session, _io, _patientEditor, null, true,true,false,null);

        return;
      }
      // existing notes flagged MustRead have to be handled before a new note can be created
      if( notesExistWithMustRead()  ) {
          handleMustReadFirst( parent );
          // Saves and refreshes the buttons and table whether or not the MustRead dialog changed
          // anything; on failure the buttons are still refreshed before the exception is shown.
          try {
              getServiceIO().save(false);
              _svcListener.valueChanged(null);
              checkValues(false);
          } catch (Exception ex) { _svcListener.valueChanged(null); MsgDlg.showException(this, ex ); }
      }

      _svcListener.valueChanged(null);
      // Checked again after the dialog: if any MustRead note still exists, no note is created.
      if ( notesExistWithMustRead() )
          return;

      Service tserv = null;

      if( nservice == null )
         tserv = new Service(_chart, new ServiceSequence( null, null, null));
      else{
         final ServiceSequence  sequence = nservice.getCurrent();

		 	final java.util.List<?>			code =  	_session.getCodeFields(sequence.getCodeGroup(), new LocalDate());
		 	final java.util.List<?>			ocode =  	_session.getCodeFields(sequence.getCodeGroup(), sequence.getStartDate().toLocalDate());

		 	// The code fields of the copied service's code group are compared as of today and as
		 	// of its start date; when they differ the user is warned, but the copy is still made.
		 	if( !code.equals( ocode ) ){
			 	MsgDlg.showWarning(this, "Note Layout has changed! Check note tab carefully, information cannot copy completely.");
		 	}
         // The copied sequence is wrapped in a new Service for this chart rather than reusing
         // nservice itself.
         tserv = new Service( _chart, sequence.copy( _session ));
      }
      final Service  service = ServiceDialog.show( parent, _session, _chart, tserv, _io );

      addService(service);
   }

   /**
    * Adds every service returned by the para-daily dialog to the working list, then applies the
    * list to the chart and prints the dialog's result; nothing happens when the dialog or its
    * service list is null. An exception from apply or printing is shown as an error message, and
    * services added before it stay in the working list.
    */
   public void newParaDaily( Component parent, Set<Therapist> ptheras )
   {
          ParaDailyDialog pdd = ParaDailyDialog.showDialog(parent, this._session, this._chart, ptheras);
          if ( pdd == null || pdd.getServices() == null )
          {
            return;
          }

          List<Service> newServices = pdd.getServices();
          for ( Service service : newServices )
          {
            System.err.println( "adding Service " + service );
            this.addService( service );
          }

          try{
              this.apply();
              PrintParaDaily.print(this, pdd);
          }catch(Exception e){ MsgDlg.showError(parent, e.getMessage()); }
   }

   // _________________________________________________________
   public void addService(Service service){

      if( service != null ){
         // A Service that has not been saved yet has id 0; each new one
         // gets a distinct negative id so they can be told apart.
         if( service.getId() == 0 ){
            // With working ids 5, -1 and -3 in that order, newId starts at -1, passes 5, becomes
            // -2 at -1 and -4 at -3, so the new service gets -4. newId only ever falls, so the
            // result is below every negative id and differs from every id in the list.
            int  newId = -1;

			for( Service act : _newList ){
               if(act.getId() <= newId )
                  newId = act.getId() - 1;
            }
			// The service is rebuilt around the same current sequence, now carrying the new id.
			service = new Service(_chart, newId, service.getCurrent());
         }
		 	// The service goes into the working list only; the chart sees it after apply.
		 	_newList.add(service);
         _svcModel.setValues( getServiceList(_newList) );
      }
   }

   // _________________________________________________________
   public void putService(Service service){
	 	if( service != null ){
            List<Service> newList = new ArrayList<Service>();
            for( Service serv : _newList ) {
               if ( service.getId() == serv.getId() )
                  newList.add( service );
               else
                  newList.add( serv );
            }
            _newList = newList;
	 	}
	}


   /************************************************************
    *
    * Editor
    *
    ************************************************************/

   public Object checkValues( final boolean exception ){
      _svcModel.setValues( getServiceList(_newList) );
      return null;
   }

   /**
    * Discards unapplied changes, including unsaved new services, by reloading the working list
    * from the chart with the _hideDefDel filter.
    */
   public void revert(){
      _newList.clear();
      _newList.addAll( _chart.getServices( _hideDefDel ) );
      _svcModel.setValues( getServiceList(_newList) );
   }

   /**
    * Offline, the current sequence of each unsaved service (id 0 or below) is marked not dirty.
    * The chart's whole service list is then replaced by the working list, and the table is rebuilt
    * from the chart's filtered services.
    */
   public void apply() throws Exception{
      if( !_io.isOnline() ){
         for( Service serv : _newList ){
            if( serv.getId() <= 0 )
               serv.getCurrent().setDirty(false);
         }
      }
      _chart.getServices().clear();
      _chart.getServices().addAll(_newList);
      _svcModel.setValues( getServiceList(_chart.getServices( _hideDefDel )) );
   }

   /**
    * True as soon as one service in the working list is dirty; an empty list gives false.
    */
   public boolean hasChanges() throws Exception{
      for( Service serv : _newList ){
         if( serv.isDirty() )
            return true;
      }
      return false;
   }

   // _________________________________________________________
   public List<List<Object>> getServiceList( List<Service> serviceList){
      final List<Service>  actList = new ArrayList<Service>(serviceList);
      Collections.sort(actList, new svcSort());

      final List<List<Object>> list = new ArrayList<List<Object>>();
      for( Service service : actList ){
         final ServiceSequence  current = service.getCurrent();
		 // The start time is shown in the sequence's own time zone, or in the user's custom zone
		 // when the sequence has none.
		 CustomTimeZone tz = current.getStartDateTZ() ==null? _session.getUserCustomTZ():current.getStartDateTZ();
		 DateTime tm = current.getStartDate().withZone(tz.getZone());
        final List<Object>       row = new ArrayList<Object>( getServiceStruct().size());
         row.add(new Integer(current.getFlags().intValue()));

        row.add(new Integer(service.getId()));
        // The Rv column holds the number of sequences of the service.
        row.add(new Integer(service.getSequences().size()));
        row.add(current.getFacility().toString());
        row.add(current.getTherapist().toString());
        row.add(current.getCodeGroup().toString());
        row.add(current.getStatus().toString());
        row.add(DateUtils.JODA_RPT_DATETIME_FMT_TZ.print(tm));
        row.add(current.getRptFlags());
        // Bill duration divided by 60: a duration of 5400 shows as 90.0.
        row.add( new Float( current.getBillDuration() / 60.0f));
        list.add(row);
      }

      return list;
   }

   /**
    * Orders services newest start date first, and services with equal start dates by ascending id,
    * so unsaved negative ids come before saved ones: ids -2 and 7 on the same start give -2 first.
    * The type parameter named Object hides java.lang.Object inside this class, and both arguments
    * are cast to Service.
    */
   public class svcSort<Object> implements Comparator<Object> {
      public int compare( Object o1, Object o2 ){
         Service s1 = (Service)o1;
         Service s2 = (Service)o2;

		 int  dateComp = s2.getCurrent().getStartDate().compareTo( s1.getCurrent().getStartDate());

		 if ( dateComp != 0 )
			 return dateComp;


		 return (new Integer(s1.getId())).compareTo(new Integer(s2.getId()));
      }
   }
   // _________________________________________________________
   public List<String[]> getServiceStruct(){
      final List<String[]> struct = new ArrayList<String[]>();
      struct.add(new String[]{"IntFlags", "INTKEY",  "40", "8",  });
      struct.add(new String[]{"Id"           , "INT"  ,  "80", "8"  });
      struct.add(new String[]{"Rv"           , "INT"  ,  "40", "4"  });
      struct.add(new String[]{"Facility"     , "CHAR" , "160", "16" });
      struct.add(new String[]{"Therapist"    , "CHAR" , "120", "12" });
      struct.add(new String[]{"Service"    , "CHAR" , "350", "35" });
      struct.add(new String[]{"Status"       , "CHAR" ,  "80", "8"  });
      struct.add(new String[]{"Start"        , "CHAR" , "160", "16" });
      struct.add(new String[]{"Flags"        , "CHAR" ,  "50", "5"  });
      struct.add(new String[]{"Minutes"        , "FLOAT" ,  "60", "6"  });

      return struct;
   }

   // ____________________________________________________
   public class New extends ServiceOp {
      New( final Source src ){
         super(src, true);
         putValue( Action.NAME, "New" );
      }
      @Override
	  	public void setEnabled(){
			super.setEnabled(true);
		}
      @Override
      public void perform() throws Exception{
         newService( _source.getParent(), null );
      }
   }


   /**
    * Always enabled; it starts the fax forms flow through newForms.
    */
   public class NewForms extends ServiceOp {
      NewForms( Source src ){
         super(src, true);
         putValue( Action.NAME, "FaxNotes" );
      }
      @Override
	  	public void setEnabled(){
			super.setEnabled(true);
		}
      @Override
      public void perform() throws Exception{
         newForms();
      }
   }

   // ____________________________________________________
   public class ViewAll extends ServiceOp {
      ViewAll( final Source src ){
         super(src, true);
         putValue( Action.NAME, "View All" );
      }
      @Override
	  	public void setEnabled(){
			super.setEnabled(true);
		}
      @Override
      public void perform(){
         // The wait cursor covers the report run; viewAll catches its own exceptions, so the
         // default cursor comes back afterwards.
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         viewAll();
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
   }
   /**
    * Counts every selected row as eligible. For each selected row it loads that service and runs
    * newService with it, so several selected rows open several dialogs one after another.
    */
   public class Clone extends ServiceOp{
      Clone( final Source src ){
         super(src, true);
         putValue( Action.NAME, "Clone" );
      }
      @Override
      public boolean isEnabled( final Session sess, final ServiceInfo info ){
          return true;
      }
      @Override
      public void perform() throws Exception{
         for(ServiceInfo info : _source)
         	 newService( _source.getParent(), info.getService() );
      }
   }


   /**
    * A row qualifies when its status is not DELETED and the session is online, lacks NERF and
    * holds CHARTVIEW; perform opens a PQRS selection dialog for each selected row.
    */
   public class PQRS extends ServiceOp {
      PQRS( final Source src ){
         super(src);
      }
      @Override
      public boolean isEnabled( final Session sess, final ServiceInfo info ) throws Exception{
         final ServiceSequence.Status status = info.getCurrentStatus();
         return( status != ServiceSequence.Status.DELETED) && sess.isOnline() && !sess.hasPerm(Session.Perm.NERF)
           &&
                 sess.hasPerm(Session.Perm.CHARTVIEW);
      }
      @Override
      public void perform() throws Exception{
         for(ServiceInfo info : _source)
            PQRSSelectionDialog.show(_source.getParent(), _source.getSession(), info, _source.getIO());
      }
   }

   // ____________________________________________________

   public class ParaDaily extends ServiceOp {
      /**
       * Para therapists found in init; passed unchanged to the dialog on each run.
       */
      Set<Therapist> _paras = null;
      ParaDaily( final Source src, Set<Therapist> paras ){
         super(src, true);
         putValue( Action.NAME, "ParaDaily" );
         _paras = paras;
      }
      @Override
        public void setEnabled(){
            super.setEnabled(true);
        }
      @Override
      public boolean isEnabled( final Session sess, final ServiceInfo info  )
      {
         return true;
      }
      @Override
      public void perform() throws Exception{
         newParaDaily( _source.getParent(), _paras );

      }
   }


   /************************************************************
    *
    * SRSource - ServiceOp Source
    *
    ************************************************************/

   protected class SRSource implements ServiceOp.Source {
      private Session _session;

      public SRSource( Session session ){
         _session = session;
      }
      public Iterator<ServiceOp.ServiceInfo> iterator(){
         return new SRIterator();
      }
      public Session getSession(){
         return _session;
      }
      public MilanIO getIO(){
         return _io;
      }
      public Component getParent(){
         return ServiceEditor.this;
      }
      public Service edit( final Service service ){
         if(service == null)
		 	{
		 		MsgDlg.showError(ServiceEditor.this, "Please save chart first.");
		 		return null;
		 	}
         return getServiceIO().edit(ServiceEditor.this, service);
      }
      public PrintService getPrintService( Service service ) throws Exception{
         if(service == null)
		 	{
		 		MsgDlg.showError(ServiceEditor.this, "Please save chart first.");
		 		return null;
		 	}
		 return getServiceIO().getPrintService(service);
      }

      public PrintService getPrintService( Service service, int version) throws Exception{
         if(service == null)
		 	{
		 		MsgDlg.showError(ServiceEditor.this, "Please save chart first.");
		 		return null;
		 	}

		 return getServiceIO().getPrintService(service, version);
      }

      /**
       * Saves through ServiceIO, then refreshes op states and the table; on failure op states are
       * still refreshed before the exception is shown.
       */
      public void changed(){
		 	try{
            getServiceIO().save(false);
            _svcListener.valueChanged(null);
            checkValues(false);
         }catch(Exception e){ _svcListener.valueChanged(null); MsgDlg.showException(ServiceEditor.this, e); }
	   }
      /**
       * Deletes through ServiceIO with the given reason; a false result only produces a generic
       * error, without saying which deletes failed.
       */
      public void delete( final List<Service> tmpServices, String reason ){
         try{
            boolean worked = getServiceIO().delete(tmpServices, reason);
            _svcListener.valueChanged(null);
            if(!worked)
             	MsgDlg.showError(ServiceEditor.this, "Some deletes failed");
         }catch(Exception e){ _svcListener.valueChanged(null); MsgDlg.showException(ServiceEditor.this, e); }
      }
   }

   // __________________________________________________________
   private class SRIterator implements Iterator<ServiceOp.ServiceInfo> {
      int  _rows[];
      int  _idx;

      SRIterator(){
         _rows = _services.getSelectedRows();
         _idx = 0;
      }
      public boolean hasNext(){
         return (_idx < _rows.length);
      }
      public ServiceOp.ServiceInfo next(){
         final int row = _idx++;
         final ServiceOp.ServiceInfo info = new ServiceOp.ServiceInfo(){
            public ServiceSequence.Status getCurrentStatus(){
                String status = _services.getValueAt(_rows[row], 5).toString();
                for( ServiceSequence.Status s : ServiceSequence.Status.values() ){
                    if( s.toString().equals(status)){
                        return s;}}
                // A status text that matches no Status value throws NoSuchElementException.
                throw new NoSuchElementException( "Status " + status + " not found!");
            }
         	public VBitSet getCurrentFlags() {
            	// The flags integer from the first model column becomes a bit set sized to the
            	// number of flag labels.
            	return new VBitSet( (Integer)_svcModel.getValueAt(_rows[row], 0), ServiceSequence.Flags.LABELS.length );
         	}
         	public int getNumSequences(){
            	return ((Integer)_services.getValueAt(_rows[row], 1)).intValue();
         	}
         	public Service getService() throws Exception{

            int servId = ((Integer)_services.getValueAt(_rows[row], 0)).intValue();

            return getServiceIO().loadService(_chart.getPatient(), servId);
         	}
			// The event is added to the service before it is saved, and it is saved against the
			// last sequence: a service with 3 sequences gives index 2.
			public void addDetail(Service service, ServiceEvent det) throws Exception {
				service.addEvent(det);
				det.save(service.getId(), service.getSequences().size() - 1, getServiceIO().getIO().getComm());
			}
         	// Rewrites the selected row's cached values in place, then repaints the table and puts
         	// the service back into the working list by id.
         	public void changed( final Service tmpService ){
            	final List<Object> values = _svcModel.getValues().get(_rows[row]);
            	final ServiceSequence sequence = tmpService.getCurrent();
            	values.set( 0, Integer.valueOf(sequence.getFlags().intValue()));
            	values.set( 1, new Integer(tmpService.getId()));
            	values.set( 2, new Integer(tmpService.getSequences().size()));
            	values.set( 3, sequence.getFacility().toString());
           		values.set( 4, sequence.getTherapist().toString());
           		values.set( 5, sequence.getCodeGroup().toString());
           		values.set( 6, sequence.getStatus().toString());
           		values.set( 7, sequence.getStartDate());
           		values.set( 8, sequence.getRptFlags());
           		values.set( 9, new Float( sequence.getBillDuration() / 60.0f ));


				_svcModel.fireTableDataChanged();
				// putService only replaces an entry with the same id; it does not add one.
				putService(tmpService);
         	}
      	};


         return info;
      }
      /**
       * Removal through the iterator is not supported.
       */
      public void remove(){
         throw new UnsupportedOperationException("Remove not implemented.");
      }
   } // ________________________________________________


}
