/*
 * Shows one claim in a modal dialog: read-only header fields, a table of its services and a table
 * of its claim items, each with a row of operation buttons. The buttons come from ServiceOp.getOps
 * and ClaimItemOp.getOps, which receive an SRSource or CISource. Those sources wrap the rows
 * selected at the moment as info objects and pass loads, edits, saves and deletes on to the shared
 * ServiceIO. The static show method has to run first, because it stores the Session and ServiceIO
 * in static fields that the sources read later. After each change, a selection listener is fired
 * by hand so that every operation re-evaluates whether it is enabled.
 */
package dvns.milan.editors;

import dvns.data.VBitSet;
import dvns.gui.MsgDlg;
import dvns.gui.components.TableListModel;
import dvns.gui.table.TableObjectModel;
import dvns.milan.MilanApp;
import dvns.milan.data.Claim;
import dvns.milan.data.ClaimItem;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceEvent;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.reports.PrintService;
import dvns.milan.reports.ServiceIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.GridBagConstants;
import dvns.util.HTTPComm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ClaimDialog extends JDialog
{
  /**
   * Set by each show call and read by the inner source and iterator classes, so these values
   * belong to the class, not to one dialog instance.
   */
  protected static Session                 _session;
  protected static ServiceIO               _serviceIO;
  protected JTable                         _services;
  protected JTable                         _items;
  protected TableListModel                 _svcModel;
  protected TableObjectModel<ClaimItem>    _itemModel;
  protected ListSelectionListener          _svcListener;
  protected ListSelectionListener          _itemListener;

  /**
   * Picks a constructor from the parent's type; the dialog is modal, so setVisible at the end
   * blocks until Close disposes it.
   */
  public static void show(Component parent, Session sess, ServiceIO sio, Claim claim)
  {
    _session   = sess;
    _serviceIO = sio;
    ClaimDialog  dlg;

    if (parent instanceof Dialog)
      dlg = new ClaimDialog((Dialog)parent, sess, claim);
    else if (parent == null || parent instanceof Frame)
      dlg = new ClaimDialog((Frame)parent, sess, claim);
    else if (parent instanceof JComponent)
    {
      // Retries with the component's top-level ancestor; a null ancestor takes the Frame branch,
      // and a window that is neither Dialog nor Frame ends in the exception.
      show(((JComponent)parent).getTopLevelAncestor(), sess, sio, claim);
      return;
    }
    else
      throw new RuntimeException("Invalid parent component");

    MilanApp.forceFit(dlg, false);
    dlg.setVisible(true);
    return;    
  }

  private ClaimDialog(Dialog parent, Session sess, Claim claim)
  {
    super(parent, "Claim", true);
    init(sess, claim);
  }

  private ClaimDialog(Frame parent, Session sess, Claim claim)
  {
    super(parent, "Claim", true);
    init(sess, claim);
  }

  private void init(Session sess, Claim claim)
  {
    String        pidb;
    JTextField    stat;
    JTextField    start;
    JTextField    stop;
    JTextField    currDB;
    JTextField    facil;
    JTextField    patient;

    // Concatenation turns the payor into text (a null payor would read "null"), which the check
    // below replaces with "NONE" for a null payor or one with id 0.
    pidb    = claim.getCurrPayor() + "";

    if ((claim.getCurrPayor() == null) ||
        (claim.getCurrPayor().getId() == 0))
      pidb    = "NONE";

    start   = new JTextField(DateUtils.formatJodaLocalDate(claim.getStart()));
    stop    = new JTextField(DateUtils.formatJodaLocalDate(claim.getStop()));
    // Appending "" gives text even when a getter returns null, shown as "null"; the same holds for
    // patient and facility.
    stat    = new JTextField(claim.getClaimStatus() + "");
    currDB  = new JTextField(pidb);
    patient = new JTextField(claim.getPatient() + "");
    facil   = new JTextField(claim.getFacility() + "");

    stat   .setEditable(false);
    start  .setEditable(false);
    stop   .setEditable(false);
    currDB .setEditable(false);
    facil  .setEditable(false);
    patient.setEditable(false);

    // Column layout comes from Claim.getServiceStruct; the rows are the claim's service value
    // lists, which SRIterator later reads and rewrites by index.
    _svcModel = new TableListModel(Claim.getServiceStruct());
    _services = new JTable(_svcModel);
    _svcModel.setTable(_services);
    _svcModel.addMouseListenerToHeaderInTable(_services);
    _svcModel.setValues(claim.getServices());

    // CIIterator later indexes this model's list directly with the selected table rows, so the
    // table's row order is taken to match the list order.
    _itemModel = new TableObjectModel<ClaimItem>(ClaimItem.class, claim.getItems());
    _items     = _itemModel.createTable();

    Container           cp   = getContentPane();

    cp.setLayout(new GridBagLayout());

    JPanel claimPnl = new JPanel(new GridBagLayout());
    {
      claimPnl.setBorder(BorderFactory.createTitledBorder("Claim Information"));
      claimPnl.add(new JLabel("Status"), new GBC(0,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      claimPnl.add(stat, new GBC(1,0, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      claimPnl.add(new JLabel("CurrPayor"), new GBC(2,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      claimPnl.add(currDB, new GBC(3,0, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      claimPnl.add(new JLabel("Facility"), new GBC(0,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      claimPnl.add(facil, new GBC(1,1, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      claimPnl.add(new JLabel("Patient"), new GBC(2,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      claimPnl.add(patient, new GBC(3,1, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      claimPnl.add(new JLabel("Start"), new GBC(0,3, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      claimPnl.add(start, new GBC(1,3, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

      claimPnl.add(new JLabel("Stop"), new GBC(2,3, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      claimPnl.add(stop, new GBC(3,3, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }
    cp.add(claimPnl, new GBC(0,0, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

    ServiceOp[]   ops;
    ClaimItemOp[] ops2;

    JPanel svcPnl = new JPanel(new GridBagLayout());
    {
      svcPnl.setBorder(BorderFactory.createTitledBorder("Services"));
      {
        JScrollPane svc = new JScrollPane(_services);

        svcPnl.add(svc, new GBC(0,0, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GridBagConstants.NO_INSETS));

        Dimension pref = svc.getPreferredSize();

        // Keeps the natural width but fixes the scroll area at 120 pixels high, so a long service
        // list scrolls instead of growing the dialog.
        pref = new Dimension(pref.width, 120);
        svc.setPreferredSize(pref);
        svc.setSize(pref);
      }

      // The ops array is captured by the selection listener and double-click handler below, so it
      // must be built before they are.
      ops = ServiceOp.getOps(new SRSource());
      JPanel      opPnl = new JPanel(new GridBagLayout());

      for(int ii = 0; ii  < ops.length; ii++)
        opPnl.add(new JButton(ops[ii]));

      svcPnl.add(opPnl, new GBC(0,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    cp.add(svcPnl, new GBC(0,1, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

    JPanel itemPnl = new JPanel(new GridBagLayout());
    {
      itemPnl.setBorder(BorderFactory.createTitledBorder("ClaimItems"));
      {
        JScrollPane svc = new JScrollPane(_items);

        itemPnl.add(svc, new GBC(0,0, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, GridBagConstants.NO_INSETS));

        Dimension pref = svc.getPreferredSize();

        // Same fixed 120-pixel height as the services table.
        pref = new Dimension(pref.width, 120);
        svc.setPreferredSize(pref);
        svc.setSize(pref);
      }

      ops2 = ClaimItemOp.getOps(new CISource());
      JPanel        opPnl = new JPanel(new GridBagLayout());

      for(int ii = 0; ii  < ops2.length; ii++)
        opPnl.add(new JButton(ops2[ii]));

      itemPnl.add(opPnl, new GBC(0,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE));
    }
    cp.add(itemPnl, new GBC(0,2, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.BOTH));

    // Being the root pane's default button, Close also fires on Enter.
    JButton cls = new JButton(new AbstractAction("Close")
      { @Override public void actionPerformed(ActionEvent e) { dispose(); } });

    getRootPane().setDefaultButton(cls);

    cp.add(cls, new GBC(0,3, 1,1, 0,0, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstants.NO_INSETS));

    // Keep the service operations' enabled state in step with the selection
    _svcListener = new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        try
        {
          // Calls the no-argument setEnabled on every op; an exception is only printed, and it
          // stops the loop, so ops after the failing one keep their old state.
          for(int ii = 0; ii < ops.length; ii++)
            ops[ii].setEnabled();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    };
    _services.getSelectionModel().addListSelectionListener(_svcListener);
    _services.setColumnSelectionAllowed(false);
    // Double-click or middle-click runs the first operation (view)
    _services.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // The middle button also triggers it; ops[0] is reached with no length check, so getOps
        // must return at least one op.
        if ((e.getClickCount() == 2) || (e.getButton() == e.BUTTON2))
          view(ops[0]);
      }});

    // Passing null works because the listener ignores the event; this sets the initial enabled
    // state before any row is selected.
    _svcListener.valueChanged(null);

    // Keep the claim item operations' enabled state in step with the selection
    _itemListener = new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent e)
      {
        try
        {
          // Same rule as for services: one failing op stops the loop for the rest.
          for(int ii = 0; ii < ops2.length; ii++)
            ops2[ii].setEnabled();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    };
    _items.getSelectionModel().addListSelectionListener(_itemListener);
    _items.setColumnSelectionAllowed(false);
    _items.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if ((e.getClickCount() == 2) || (e.getButton() == e.BUTTON2))
          view(ops2[0]);
      }});

    // Initial enabled state for the claim item ops.
    _itemListener.valueChanged(null);
  }

  /**
   *  Runs the action if it is enabled, otherwise reports that a single selection is needed.
   */
  private void view(Action act)
  {
    // The action is invoked with a null event, so the ops must not depend on it.
    if (act.isEnabled())
      act.actionPerformed(null);
    else
      MsgDlg.showError(this, "Single selection required.");
  }

  /**
   *  ServiceOp source
   */
  private class SRSource implements ServiceOp.Source
  {
    @Override
    public Iterator<ServiceOp.ServiceInfo> iterator()
    {
      // A new iterator per call takes a fresh copy of the selected rows, so each operation run
      // sees the selection current at that moment.
      return(new SRIterator());
    }

    @Override
    public Session getSession() { return(_session); }

    @Override
    public MilanIO getIO() throws Exception
    {
      return(_serviceIO.getIO());
    }

    @Override
    public Component getParent()
    {
      return(ClaimDialog.this);
    }

    @Override
    public Service edit(Service svc)
    {
      return(_serviceIO.edit(ClaimDialog.this, svc));
    }

    @Override
    public PrintService getPrintService(Service svc) throws Exception
    {
      return(_serviceIO.getPrintService(svc));
    }

    @Override
    public PrintService getPrintService(Service svc, int seq) throws Exception
    {
      return(_serviceIO.getPrintService(svc, seq));
    }

    @Override
    public void changed()
    {
      try
      {
        // Saves through the shared ServiceIO, then refreshes op enablement; on failure enablement
        // is still refreshed before the error is printed and shown.
        _serviceIO.save(false);
        _svcListener.valueChanged(null);
      }
      catch(Exception ex)
      {
        _svcListener.valueChanged(null);
        ex.printStackTrace();
        MsgDlg.showError(ClaimDialog.this, ex);
      }
    }

    @Override
    public void delete(List<Service> svcs, String reason)
    {
      try
      {
        // A false result means at least one delete failed, which is reported after the enablement
        // refresh; an exception gets the same refresh plus the error dialog.
        boolean rc = _serviceIO.delete(svcs, reason);

        _svcListener.valueChanged(null);

        if (!rc)
          MsgDlg.showError(ClaimDialog.this, "Some deletes failed");
      }
      catch(Exception ex)
      {
        _svcListener.valueChanged(null);
        ex.printStackTrace();
        MsgDlg.showError(ClaimDialog.this, ex);
      }
    }
  }

  /**
   *  SRIterator
   */
  private class SRIterator implements Iterator<ServiceOp.ServiceInfo>
  {
    /**
     * Snapshot of selected view rows taken when the iterator is built; later selection changes do
     * not affect it.
     */
    int   _rows[] = _services.getSelectedRows();
    int   _idx    = 0;

    @Override
    public boolean hasNext()
    {
      return(_idx < _rows.length);
    }

    @Override
    public ServiceOp.ServiceInfo next()
    {
      // Only the index is captured here; the table is read when the info methods run, so they see
      // the table's contents at that time.
      final int i = _idx++;

      return new ServiceOp.ServiceInfo()
      {
        @Override
        public ServiceSequence.Status getCurrentStatus()
        {
          // Reads status as text from table column 4 and matches it against each Status's
          // toString; no match throws NoSuchElementException.
          String stat = _services.getValueAt(_rows[i], 4).toString();

          for(ServiceSequence.Status s : ServiceSequence.Status.values())
          {
            if (s.toString().equals(stat))
              return(s);
          }

          throw new NoSuchElementException("Status " + stat + " not found!");
        }

        @Override
        public VBitSet getCurrentFlags()
        {
          // Flags come from model column 0 as an int, wrapped in a bit set sized to the number of
          // flag labels.
          return(new VBitSet(((Integer)_svcModel.getValueAt(_rows[i], 0)).intValue(), ServiceSequence.Flags.LABELS.length));
        }

        @Override
        public int getNumSequences()
        {
          // Reads and writes in this class fit table column k being model index k+1: the sequence
          // count is read from table column 1 and written to model index 2, the status read from 4
          // and written to 5.
          return((Integer)_services.getValueAt(_rows[i], 1));
        }

        @Override
        public Service getService() throws Exception
        {
          // Table column 0 holds the service id, which is used to load the full Service.
          int  svcid = ((Integer)_services.getValueAt(_rows[i], 0)).intValue();

          return(_serviceIO.loadService(svcid));
        }

        @Override
        public void addDetail(Service svc, ServiceEvent event) throws Exception
        {
          svc.addEvent(event);
          // The event goes to the last sequence: with three sequences the index is 2, the one the
          // event was just added to.
          event.save(svc.getId(), svc.getSequences().size()-1, _serviceIO.getIO().getComm());
        }

        @Override
        public void changed(Service svc)
        {
          // Rewrites the cached row from the current sequence (flags, sequence count, status,
          // formatted start date, report flags) without reloading.
          List<Object> row   = _svcModel.getValues().get(_rows[i]);
          ServiceSequence seq   = svc.getCurrent();

          row.set(0, seq.getFlags().intValue());
          row.set(2, new Integer(svc.getSequences().size()));
          row.set(5, seq.getStatus().toString());
          row.set(6, DateUtils.RPT_DATETIME_FMT.format(seq.getStartDate()));
          row.set(7, seq.getRptFlags());

          // Notifies only the one changed row so the table repaints it.
          _svcModel.fireTableRowsUpdated(_rows[i], _rows[i]);
        }
      };
    }

    @Override
    public void remove()
    {
      // Removal is not supported; the iterator only reads the selection.
      throw new UnsupportedOperationException("Remove not implemented.");
    }

  }



  /**
   *  CISource
   */
  private class CISource implements ClaimItemOp.Source
  {
    @Override
    public Iterator<ClaimItemOp.ClaimItemInfo> iterator()
    {
      // As with services, each call copies the current item selection.
      return(new CIIterator());
    }

    @Override
    public Session getSession() { return(_session); }

    @Override
    public ServiceIO getServiceIO() { return(_serviceIO); }

    @Override
    public HTTPComm getComm() throws Exception
    {
      // The comm object comes from the same MilanIO that ServiceIO exposes.
      return(_serviceIO.getIO().getComm());
    }

    @Override
    public Component getParent()
    {
      return(ClaimDialog.this);
    }

    @Override
    public void changed()
    {
      try
      {
        // Saves, then refreshes item-op enablement; the error path refreshes as well before the
        // error is printed and shown.
        _serviceIO.save(false);
        _itemListener.valueChanged(null);
      }
      catch(Exception ex)
      {
        _itemListener.valueChanged(null);
        ex.printStackTrace();
        MsgDlg.showError(ClaimDialog.this, ex);
      }
    }
  }

  /**
   *  CIIterator
   */
  private class CIIterator implements Iterator<ClaimItemOp.ClaimItemInfo>
  {
    /**
     * Snapshot of selected rows taken at construction.
     */
    private int   _rows[] = _items.getSelectedRows();
    private int   _idx    = 0;

    @Override
    public boolean hasNext()
    {
      return(_idx < _rows.length);
    }

    @Override
    public ClaimItemOp.ClaimItemInfo next()
    {
      // Unlike SRIterator, the ClaimItem is resolved right away from the model list at the
      // selected row.
      final ClaimItem ci = _itemModel.getList().get(_rows[_idx++]);

      return new ClaimItemOp.ClaimItemInfo()
      {
        @Override
        public int getClaimItemID()
        {
          return(ci.getId());
        }

        @Override
        public Claim.ClaimStatus getClaimStatus()
        {
          return(ci.getClaimStatus());
        }

        @Override
        public ClaimItem getClaimItem() throws Exception
        {
          return(ci);
        }

        @Override
        public void rebilled(ClaimItem ci) throws Exception
        {
          // Each detail row stores the sequence id at index 1, which is used with the item's
          // patient to load the Service.
          for(List<Object> detail : ci.getServices())
          {
            int    sqid = ((Integer)detail.get(1)).intValue();
            Service svc = _serviceIO.loadService(ci.getPatient(), sqid);
            ServiceSequence ss = svc.getCurrent();

            // Only a current sequence in BILLED moves back to APPROVED, and other statuses are
            // left alone; the objects are changed in memory and this method calls no save.
            if (ss.getStatus() == ServiceSequence.Status.BILLED)
              ss.setStatus(ServiceSequence.Status.APPROVED);
          }
        }

        @Override
        public void changed(ClaimItem ci)
        {
          // Ignores which item changed and refreshes the whole item table.
          _itemModel.fireTableDataChanged();
        }

      };

    }

    @Override
    public void remove()
    {
      // Removal is not supported here either.
      throw new UnsupportedOperationException("Remove not implemented.");
    }

  }

}
