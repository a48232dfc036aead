/*
 * Edits one therapist record in a form hosted by RecordForm.showDialog. The static entry builds a
 * TherapistInfo panel and passes it to that shared dialog, with the title "New Therapist" or the
 * therapist's own text. The panel fills its fields from the therapist given, or from default
 * effective and expiry dates for a new one. getRecord turns the fields back into a Therapist. save
 * sends it over HTTPComm, then puts it into the session's therapist list and patient-therapist
 * links. RecordForm decides when getRecord, save and setEditable are called.
 */
package dvns.milan.editors;

import dvns.data.Gender;
import dvns.gui.UIUtils;
import dvns.gui.components.DateTimeEditor;
import dvns.milan.data.Client;
import dvns.milan.data.PatientTherapist;
import dvns.milan.data.Payscale2;
import dvns.milan.data.Region;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Adds no window of its own; the dialog shown comes from RecordForm, and this class only supplies
 * the static entry point.
 */
public class TherapistDialog extends JDialog
{
  /**
   * Edits the therapist (null for a new one) and stores it on OK. Returns the therapist built
   * from the fields when the dialog closes, or null when they do not make one.
   */
  public static Therapist showDialog(Frame parent, Therapist t, final Session session, MilanIO milanio) throws Exception
  {
    // The same therapist, possibly null, goes into the form, so getRecord can keep its id and
    // client.
    return RecordForm.showDialog(parent, t == null ? "New Therapist" : t.toString(), new TherapistInfo(t, session), session,
        milanio);
  }

  /**
   * Form panel for the therapist's own fields. It keeps the therapist it was opened with, so a
   * save keeps that id and client.
   */
  private static class TherapistInfo extends RecordForm<Therapist>
  {
    /**
     * The names and SSN are free text; getRecord trims each one and checks none of them for
     * emptiness.
     */
    final JTextField _fName = UIUtils.createTextField(10);
    final JTextField _mName = UIUtils.createTextField(10);
    final JTextField _lName = UIUtils.createTextField(10);
    final JTextField _ssn = UIUtils.createTextField(10);
    /**
     * The constructor first sets effective and expires to the DateUtils begin and end bounds, and
     * only then loads any therapist's dates over them.
     */
    final DateTimeEditor _dob = new DateTimeEditor(true, "DOB");
    final DateTimeEditor _effective = new DateTimeEditor(true, "Effective");
    final DateTimeEditor _expires = new DateTimeEditor(true, "Expires");
    /**
     * Offers every Gender constant. Built from an array, a JComboBox selects its first item, so a
     * new therapist starts with the first gender.
     */
    final JComboBox _gender = new JComboBox(Gender.values());
    /**
     * Filled in the constructor from the session's regions and payscales as they are when the form
     * opens.
     */
    final JComboBox _region;
    final JComboBox _payscale;

    /**
     * Null for a new therapist; getRecord uses it to choose between id 0 with the user's client
     * and the stored id and client.
     */
    Therapist _therapist;
    Session _session;

    public TherapistInfo(Therapist t, Session session)
    {
      _session = session;
      _therapist = t;
      // With items present the first entry is preselected, so a new therapist gets the first
      // region and payscale. The selection is null only when the session list is empty, and
      // getRecord rejects that case.
      _region = new JComboBox(session.getRegions().toArray());
      _payscale = new JComboBox(session.getPayscale2s().toArray());

      setBorder(new TitledBorder("Therapist Information"));

      add(new JLabel("First Name"), new GBC(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_fName, new GBC(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Middle Name"), new GBC(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_mName, new GBC(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Last Name"), new GBC(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_lName, new GBC(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("SSN"), new GBC(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_ssn, new GBC(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("DOB"), new GBC(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_dob, new GBC(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Gender"), new GBC(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_gender, new GBC(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("Region"), new GBC(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_region, new GBC(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Payscale"), new GBC(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_payscale, new GBC(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      add(new JLabel("Effective"), new GBC(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_effective, new GBC(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
      add(new JLabel("Expires"), new GBC(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
      add(_expires, new GBC(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

      // The defaults are set before the null check, so a new therapist starts with the full date
      // range, while an existing one overwrites both dates further down.
      _effective.setLocalDate(DateUtils.LOCALTIMEBEGINS);
      _expires.setLocalDate(DateUtils.LOCALTIMEENDS);
      if (t != null)
      {
        _fName.setText(t.getFName());
        _mName.setText(t.getMName());
        _lName.setText(t.getLName());
        _ssn.setText(t.getSSN());
        _dob.setLocalDate(t.getDoB());
        _gender.setSelectedItem(t.getGender());
        // The lists hold other copies, so the entries are matched by id.
        for (int i = 0; i < _region.getItemCount(); i++)
        {
          // With no region, the test fails for every entry and the preselected first item stays.
          // There is no break, so if ids repeat, the last match wins. For example, items with ids
          // 3, 7 and 9 and a region id of 7 select index 1.
          if (t.getRegion() != null && ((Region) _region.getItemAt(i)).getId() == t.getRegion().getId())
          {
            _region.setSelectedIndex(i);
          }
        }
        for (int i = 0; i < _payscale.getItemCount(); i++)
        {
          if (t.getPayscale2() != null && ((Payscale2) _payscale.getItemAt(i)).getId() == t.getPayscale2().getId())
          {
            _payscale.setSelectedIndex(i);
          }
        }
        _effective.setLocalDate(t.getEffective());
        _expires.setLocalDate(t.getExpires());
      }
    }

    /**
     * Builds the therapist from the fields, id 0 for a new one; it throws when a date does not
     * parse or region or payscale is missing.
     */
    protected Therapist getRecord() throws Exception
    {
      // Region and payscale are checked before anything is built, so each missing one fails with
      // its own message.
      if (_region.getSelectedItem() == null)
      {
        throw new Exception("Region may not be blank");
      }
      if (_payscale.getSelectedItem() == null)
      {
        throw new Exception("Payscale may not be blank");
      }
      // A new therapist takes the logged-in user's client. An existing one keeps the client it was
      // loaded with, even if that differs from the user's.
      Client client = (_therapist == null) ? _session.getUser().getClient() : _therapist.getClient();
      // The final true is passed for every therapist built here, new or existing.
      return new Therapist(_therapist == null ? 0 : _therapist.getId(), client, (Region) _region.getSelectedItem(),
          (Payscale2) _payscale.getSelectedItem(), _fName.getText().trim(), _mName.getText().trim(),
          _lName.getText().trim(), _ssn.getText().trim(), _dob.getDate(), (Gender) _gender.getSelectedItem(),
          _effective.getDate(), _expires.getDate(), true);
    }

    protected void save(Therapist th, Session session, HTTPComm comm) throws Exception
    {
      // The session is touched only after send returns without throwing, so a failed send leaves
      // the lists unchanged.
      th.send(comm);
      // replace is inherited from RecordForm and receives the session's live therapist list.
      replace(session.getTherapists(), th);
      // The patients' links still hold the therapist loaded at login; they take the saved one.
      for (List<PatientTherapist> links : session.getPatientTherapist().values())
        for (PatientTherapist pt : links)
          if (pt.getTherapist().getId() == th.getId())
            pt.setTherapist(th);
    }

    /**
     * The text fields stay enabled but read-only, so their text can still be selected and copied.
     * The date editors and combo boxes are disabled outright.
     */
    protected void setEditable(boolean editable)
    {
      _fName.setEditable(editable);
      _mName.setEditable(editable);
      _lName.setEditable(editable);
      _ssn.setEditable(editable);
      _dob.setEnabled(editable);
      _gender.setEnabled(editable);
      _region.setEnabled(editable);
      _payscale.setEnabled(editable);
      _effective.setEnabled(editable);
      _expires.setEnabled(editable);
    }
  }
}
