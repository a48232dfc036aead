package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.MilanApp;
import dvns.data.LinkItem;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Form panel for one admin record's own fields, and the dialog that shows it: OK, for admins
 * without NERF, checks the record, sends it and closes; Cancel, or Close for the others, closes.
 */
abstract class RecordForm<T extends LinkItem> extends JPanel
{
  RecordForm()
  {
    super(new GridBagLayout());
  }

  /**
   * Builds the record from the fields, id 0 for a new one; it throws when they do not make one.
   */
  protected abstract T getRecord() throws Exception;

  protected abstract void setEditable(boolean editable);

  /**
   * Stores the checked record on the server and in the session.
   */
  protected abstract void save(T record, Session session, HTTPComm comm) throws Exception;

  /**
   * The session's list gets the stored copy in place of any older one.
   */
  static <T extends LinkItem> void replace(List<T> list, T record)
  {
    // Every entry with the record's id is removed, duplicates included, so the list holds the
    // record exactly once afterwards.
    for (Iterator<T> iter = list.iterator(); iter.hasNext();)
    {
      if (iter.next().getId() == record.getId())
      {
        iter.remove();
      }
    }
    list.add(record);
    // Sorting puts the appended record into the list's natural order.
    Collections.sort(list);
  }

  /**
   * Shows the form in a modal dialog of the given title. Returns the record built from the fields
   * when the dialog closes, or null when they do not make one.
   */
  static <T extends LinkItem> T showDialog(Frame parent, String title, final RecordForm<T> info, final Session session,
      MilanIO milanio) throws Exception
  {
    final HTTPComm comm = milanio.getComm();
    final JDialog d = UIUtils.createDialog(parent, title, true);
    d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    Container contentPane = d.getContentPane();
    contentPane.setLayout(new GridBagLayout());
    contentPane.add(info, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

    JPanel panel = new JPanel();
    // Only an admin without NERF gets OK and editable fields; everyone else sees the form
    // read-only with a Close button.
    boolean editable = !session.hasPerm(Session.Perm.NERF) && session.hasPerm(Session.Perm.ADMIN);
    if (editable)
    {
      JButton b1 = new JButton(new AbstractAction("OK")
      {
        public void actionPerformed(ActionEvent evt)
        {
          T th;
          try
          {
            // A record that cannot be built or fails validation shows its message and keeps the
            // dialog open for correction.
            th = info.getRecord();
            Object o = th.validate();
            if (o != null)
            {
              throw new Exception(o.toString());
            }
          }
          catch (Exception e)
          {
            MsgDlg.showError(d, e.getMessage());
            return;
          }

          try
          {
            info.save(th, session, comm);
            // The dialog closes only after the save succeeds; a failed save shows the exception
            // and keeps the entered values.
            d.dispose();
          }
          catch (Exception e)
          {
            MsgDlg.showException(d, e);
          }
        }
      });
      b1.setMnemonic('O');
      panel.add(b1);
    }
    info.setEditable(editable);

    JButton b2 = new JButton(new AbstractAction(editable ? "Cancel" : "Close")
    {
      public void actionPerformed(ActionEvent evt)
      {
        d.dispose();
      }
    });
    b2.setMnemonic('C');
    panel.add(b2);

    // Row 100 keeps the buttons below the form.
    contentPane.add(panel, new GBC(0, 100, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH));

    MilanApp.forceFit(d, false);
    // The dialog is modal, so this returns only once it has been disposed.
    d.setVisible(true);
    try
    {
      // The record is built from the fields as they stand, whichever button closed the dialog.
      return info.getRecord();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
