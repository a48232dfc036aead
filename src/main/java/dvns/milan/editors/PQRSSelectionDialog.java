/*
 * Lets the user pick PQRS codes for one service's note and sends them as a colon-separated list of
 * code ids. show stores the session, service info and IO in static fields, then calls init, which
 * reads those statics, so they must be set first. init asks through checkPQRS whether codes
 * already exist for the patient on the service date. If they do, only a message and Cancel appear;
 * otherwise six choice rows, an optional hospice row and OK are shown. OK builds the code string
 * from the combo indexes and passes it to savePQRS, closing the dialog only when the save
 * succeeds.
 */
package dvns.milan.editors;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.DataOutput;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.joda.time.LocalDate;

public class PQRSSelectionDialog extends JDialog
{
    /**
     * Shared by every instance of the dialog; each call to show overwrites all three before init
     * runs.
     */
    protected static Session _session;
    protected static ServiceOp.ServiceInfo _si;
    protected static MilanIO _io;

    /**
     * Modal, so it returns after the dialog is disposed. A JComponent parent is resolved to its
     * top-level window and show repeats; a null parent is cast to Frame, giving an ownerless
     * dialog.
     */
    static public void show(Component   parent,
                            Session     session,
                            ServiceOp.ServiceInfo si,
                            MilanIO     io)
    {
        PQRSSelectionDialog dlg = null;
        if(parent instanceof Dialog)    dlg = new PQRSSelectionDialog((Dialog)parent);
        else if(parent == null ||
                parent instanceof Frame) dlg = new PQRSSelectionDialog((Frame)parent);
        else if(parent instanceof JComponent)
        {
            show(((JComponent)parent).getTopLevelAncestor(), session, si, io);
            return;
        }
        else throw new RuntimeException("Invalid parent component");
        // Assigned after construction but before init, which reads all three.
        _si = si;
        _session = session;
        _io = io;
        dlg.init();
        dlg.pack();
        UIUtils.center(dlg);
        dlg.setVisible(true);
    }

    protected PQRSSelectionDialog(Dialog parent)
    {
        super(parent, "PQRS Note Selections", true);
    }

    protected PQRSSelectionDialog(Frame parent)
    {
        super(parent, "PQRS Note Selections", true);
    }

    private void init()
    {
        JPanel headerPanel = new JPanel(new GridBagLayout());

        final String[] hose  = new String[]{"No", "Yes"};
        final JComboBox hospice = new JComboBox(hose);

        final JLabel hospiceLabel = new JLabel("Patient in Hospice Care?");

        // The hospice row is shown only when the session's current code groups contain code group
        // 1613; if the lookup throws, the row is left out. The combo exists either way and stays
        // at index 0, No, so a hidden row gives an offset of 0.
        try {
            if(_session.getCurrentCodeGroups().contains(_session.getCodeGroup(1613))){
            headerPanel.add(hospiceLabel, new GBC(0, 0, 2, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
            headerPanel.add(hospice, new GBC(2, 0, 3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));}}
            catch(Exception e) {e.printStackTrace();}

        // Index 0 of each list is N/A and adds no code; the OK handler maps indexes 1 to 3 (1 to 4
        // for tobacco) to consecutive code ids, so the order of these entries must match its
        // switch cases.
        final String[] bmi = new String[]{"N/A", "Normal (G8420)", "Above Normal (G8417)", "Below Normal (G8418)"};
        final String[] meds = new String[]{"N/A", "Yes (G8427)", "No-Ineligible (G8430)", "No-Reason not given (G8428)"};
        final String[] pain = new String[]{"N/A", "Positive (G8730)", "Negative (G8731)", "Not Eligible (G8442)"};
        final String[] depression = new String[]{"N/A", "Positive (G8431)", "Negative (G8510)", "Not Documented (G8433)"};
        final String[] elder  = new String[]{"N/A", "Positive (G8733)", "Negative (G8734)", "Not Documented (G8535)"};
        final String[] tobacco = new String[]{"N/A", "Screened + Recieved (4004F)", "Screened + Non-User (1036F)", "NS-Medical Reasons (4004F-1P)",  "Not Performed (4004F-8P)"};

        final JLabel medsLabel = new JLabel("Meds Documented?");
        final JLabel bmiLabel = new JLabel("BMI:");
        final JLabel painLabel = new JLabel("Pain Assess:");
        final JLabel depressionLabel = new JLabel("Depression:");
        final JLabel elderLabel = new JLabel("Elder Maltreatment:");
        final JLabel tobaccoLabel = new JLabel("Tobacco:");




        final JComboBox meds2Combo = new JComboBox(meds);
        headerPanel.add(medsLabel, new GBC(0, 1, 2, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
        headerPanel.add(meds2Combo, new GBC(2, 1, 3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));


        final JComboBox bmiCombo = new JComboBox(bmi);
        headerPanel.add(bmiLabel, new GBC(0, 2, 2, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
        headerPanel.add(bmiCombo, new GBC(2, 2, 3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));


        headerPanel.add(painLabel, new GBC(0, 3, 2, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
        final JComboBox painCombo = new JComboBox(pain);
        headerPanel.add(painCombo, new GBC(2, 3, 3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));



        headerPanel.add(depressionLabel, new GBC(0, 4, 2, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
        final JComboBox depressionCombo = new JComboBox(depression);
        headerPanel.add(depressionCombo, new GBC(2, 4, 3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));

        headerPanel.add(elderLabel, new GBC(0, 5, 2, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
        final JComboBox elderCombo = new JComboBox(elder);
        headerPanel.add(elderCombo, new GBC(2, 5, 3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));

        headerPanel.add(tobaccoLabel, new GBC(0, 6, 2, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
        final JComboBox tobaccoCombo = new JComboBox(tobacco);
        headerPanel.add(tobaccoCombo, new GBC(2, 6, 3, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));



        JPanel botPanel = new JPanel();
        JButton okBtn = new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent ae)
            {
                // hospice patients use code ids shifted by 47
                int hospOffset = hospice.getSelectedIndex()  * 47;
                // Each chosen code is followed by a colon, leaving a trailing one; with every row
                // at N/A the string is empty and is still sent.
                String pqrsString = "";
                // Example: without hospice, BMI Above Normal (index 2) and tobacco Not Performed
                // (index 4) give "1567:1584:"; choosing Yes for hospice adds 47 to each, giving
                // "1614:1631:".
                switch (bmiCombo.getSelectedIndex()) {
                    case 1  : pqrsString += (1566+hospOffset) + ":";  break; //normal bmi
                    case 2  : pqrsString += (1567+hospOffset) + ":"; break; //above normal bmi
                    case 3 :  pqrsString += (1568+hospOffset) + ":"; break;//below normal bmi
                }

                switch (meds2Combo.getSelectedIndex()) {
                    case 1  : pqrsString += (1569+hospOffset) + ":";  break;
                    case 2  : pqrsString += (1570+hospOffset) + ":"; break;
                    case 3 :  pqrsString += (1571+hospOffset) + ":"; break;
                }
                switch (painCombo.getSelectedIndex()) {
                    case 1  : pqrsString += (1572+hospOffset) + ":";  break;
                    case 2  : pqrsString += (1573+hospOffset) + ":"; break;
                    case 3 :  pqrsString += (1574+hospOffset) + ":"; break;
                }
                switch (depressionCombo.getSelectedIndex()) {
                    case 1  : pqrsString += (1575+hospOffset) + ":";  break;
                    case 2  : pqrsString += (1576+hospOffset) + ":"; break;
                    case 3 :  pqrsString += (1577+hospOffset) + ":"; break;
                }
                switch (elderCombo.getSelectedIndex()) {
                    case 1  : pqrsString += (1578+hospOffset) + ":";  break;
                    case 2  : pqrsString += (1579+hospOffset) + ":"; break;
                    case 3 :  pqrsString += (1580+hospOffset) + ":"; break;
                }

                // Tobacco is the only row with four choices, so it alone has a case 4.
                switch (tobaccoCombo.getSelectedIndex()) {
                    case 1  : pqrsString += (1581+hospOffset) + ":";  break;
                    case 2  : pqrsString += (1582+hospOffset) + ":"; break;
                    case 3 :  pqrsString += (1583+hospOffset) + ":"; break;
                    case 4 :   pqrsString += (1584+hospOffset) + ":"; break;
                }
                // The dialog closes only when the save succeeds; otherwise the user is told and it stays open.
                if(!savePQRS(pqrsString))
                {
                    MsgDlg.showError(PQRSSelectionDialog.this,
                        "The PQRS codes could not be saved. Please try again.", "PQRS Note Selections");
                    return;
                }

                PQRSSelectionDialog.this.dispose();
            }
        });
        JButton cancelBtn = new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent ae)
            {
                PQRSSelectionDialog.this.dispose();
            }
        });
        JLabel infoLabel;
        okBtn.setMnemonic('O');
        cancelBtn.setMnemonic('C');
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        String lblTxt;
        lblTxt = "Please select the desired PQRS codes for ";
        // Takes the first 10 characters of the service start date's string form; if this throws,
        // the prompt lacks the date and its line break.
        try { lblTxt += _si.getService().getCurrent().getStartDate().toString().substring(0,10) + ".<BR>";}
        catch (Exception e) { e.printStackTrace(); }

        {
            try {
                // When checkPQRS reports existing codes, the prompt is replaced by a message and
                // neither the selection panel nor OK is added, leaving only Cancel. If reading the
                // service, chart or patient throws, the panel and OK are also left out.
                if (checkPQRS(_si.getService().getChart().getPatient().getId(),_si.getService().getCurrent().getStartDate().toLocalDate()))
                {
                    lblTxt = "One or more PQRS codes already exist for this patient on this day,\nplease choose a different service on a different day.";
                }
                else {
                    // The header panel spans rows 2 to 5, between the prompt at row 0 and the
                    // buttons at row 6.
                    pane.add(headerPanel, new GBC(0, 2, 2, 4,0,0,GBC.WEST,GBC.HORIZONTAL));
                    botPanel.add(okBtn);
                }
            }
            catch(Exception e) {e.printStackTrace();}
        }
        botPanel.add(cancelBtn);
        // Wrapped in html so the <BR> tag breaks the line.
        infoLabel = new JLabel("<html>" + lblTxt + "</html>");
        pane.add(infoLabel, new GBC(0,0,2,1,0,0,GBC.WEST,GBC.HORIZONTAL));
        pane.add(botPanel, new GBC(0,6,2,1,1,0,GBC.CENTER,GBC.NONE));
        return;
    }

    /**
     * Sends the patient id pp and the date in SQL format as a Milan_PQRSCheck request, then reads
     * the return header. Returns true only for status code 7; any other status or any exception
     * gives false, which lets the selection panel show.
     */
    private boolean checkPQRS(int pp, LocalDate date)
    {
        try
        {
            HTTPComm
                comm = _io.getComm();

            DataOutput
                out = comm.getOutput("Milan_PQRSCheck", 1);

            out.writeInt(pp);
            out.writeUTF(DateUtils.formatSQLDate(date));

            return Transaction.processReturnHeader(comm.getInput(), 1).statusCode == 7;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the chart's patient id, the service id and the code string as a Milan_PQRSSave
     * request. Returns true only when the return header carries status code 7; an exception is
     * printed and gives false, which keeps the dialog open.
     */
    private boolean savePQRS(String pqrsCodes) {
        try
        {
            HTTPComm
                comm = _io.getComm();

            DataOutput
                out = comm.getOutput("Milan_PQRSSave", 1);

            out.writeInt(_si.getService().getChart().getPatient().getId());
            out.writeInt(_si.getService().getId());
            out.writeUTF(pqrsCodes);

            return Transaction.processReturnHeader(comm.getInput(), 1).statusCode == 7;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

}
