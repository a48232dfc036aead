/*
 * Builds a patient view that stacks six sections for one patient record in a single scrollable
 * column and exposes it through the Editor interface. Each section is built from the same session,
 * record and HTTP connection, and only the first also receives the I/O object. The editor methods
 * are fixed stubs, so no user edit is reported, checked, saved or reverted here.
 */
package dvns.milan.editors;

import dvns.data.Query;
import dvns.milan.data.Patient;
import dvns.milan.data.ReportStruct;
import dvns.milan.data.Session;
import dvns.milan.editors.PatientDialog.PatientFacilityInfo;
import dvns.milan.editors.PatientDialog.PatientInfo;
import dvns.milan.editors.PatientDialog.PatientPayorInfo;
import dvns.milan.editors.PatientDialog.PatientProgramInfo;
import dvns.milan.editors.PatientDialog.PatientServiceLocationInfo;
import dvns.milan.editors.PatientDialog.PatientTherapistInfo;
import dvns.milan.io.MilanIO;
import dvns.util.GBC;
import dvns.util.HTTPComm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class PatientEditor extends JPanel implements Editor {
    public PatientEditor(Session session, MilanIO io, Patient rec) throws Exception {
		// The connection is fetched once and shared by all six sections; each receives the same
		// false flag.
		HTTPComm comm = io.getComm();
		PatientInfo pinfo = new PatientInfo(session, rec, io, comm, false);
		PatientProgramInfo ppi = new PatientProgramInfo(session, rec, comm, false);
		PatientFacilityInfo pfi = new PatientFacilityInfo(session, rec, comm, false);
		PatientTherapistInfo pti = new PatientTherapistInfo(session, rec, comm, false);
		PatientPayorInfo pinfo_plan = new PatientPayorInfo(session, rec, comm, false);
		PatientServiceLocationInfo psli = new PatientServiceLocationInfo(session, rec, comm, false);
		
		setLayout(new GridBagLayout());
		
		// Sections sit in rows 0 to 5 of one column, each weighted 1.0 in both directions, so
		// spare space is split evenly among them.
		JPanel jp = new JPanel(new GridBagLayout());
		jp.add(pinfo, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
		jp.add(ppi, new GBC(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		jp.add(pfi, new GBC(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		jp.add(pti, new GBC(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		jp.add(pinfo_plan, new GBC(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		jp.add(psli, new GBC(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH));

		// Wrapping the column in a scroll pane lets tall content scroll instead of being clipped.
		JScrollPane jsp = new JScrollPane(jp);
		add(jsp, new GBC(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));
	}
	
    private boolean isEmpty() throws Exception {
		return true;
	}
	
	public void changeClient() {}

	public void runReport(ReportStruct.ReportType type, Query q) {}

	public JComponent getComponent() {
		return this;
	}
	
	/**
	 * Callers get null, not an empty list, so they must test for null before iterating.
	 */
	public List<JTextComponent> getFields() {
		return null;
	}
	
    /**
     * Because this returns false and hasChanges returns false, apply and revert have nothing to
     * act on.
     */
    public boolean isEditable() {
        return false;
    }

    public boolean hasChanges() throws Exception {
		return false;
	}
	
	public void revert() {}

    public void apply() throws Exception {}
    
    public Object checkValues(boolean strict) {return null;}

    /**
     * Returning true lets the caller go ahead whatever the overwrite argument is.
     */
    public boolean clobberCheck(boolean overwrite) {return true;}

}
