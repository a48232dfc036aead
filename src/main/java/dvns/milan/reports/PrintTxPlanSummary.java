/*
 * Builds a plain-text summary of a prior authorization and opens it in print preview. The request
 * flag chooses the body: either the authorization's services with their requested and granted
 * counts, or the treatment plan's problems, objectives and details. Both bodies share the same two
 * header rows and the same request fields, and all rows go into one Lines object that is paged
 * into a Book.
 */
package dvns.milan.reports;

import dvns.gui.PrintPreview;
import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Objective;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.data.TxDetail;
import dvns.milan.data.TxPlan;
import dvns.util.DateUtils;

import java.awt.Component;
import java.awt.print.Book;

/**
 * A plain listing of a prior authorization: with request, the services asked for and granted;
 * otherwise its treatment plan's problems, goals and objectives and the planned details.
 */
public class PrintTxPlanSummary
{
    public static void print(Component parent, Session session, Chart chart, PriorAuth pa, boolean request) throws Exception
    {
        // The title and the client line repeat at the top of every page.
        PrintService.Lines lines = new PrintService.Lines(2);
        lines.text(PrintService.Lines.TITLE, request ? "REQUEST SUMMARY" : "TREATMENT PLAN SUMMARY");
        lines.text(PrintService.Lines.BOLD, chart.getPatient().getFirstName() + " " + chart.getPatient().getLastName()
                   + "    DOB " + DateUtils.formatJodaLocalDate(pa.getDoB()));
        lines.rule();
        lines.field("Request", pa.getPAType() + " (" + pa.getStatus() + ")");
        lines.field("Payor", pa.getMainPayor() == null ? "" : pa.getMainPayor().getName());
        lines.field("Program", pa.getProgramType() == null ? "" : pa.getProgramType().toString());
        lines.field("Level", pa.getPALevel() == null ? "" : pa.getPALevel().toString());
        // With no effective date, only the expiry follows the dash, as in " - " followed by the
        // date.
        lines.field("Period", (pa.getEffective() == null ? "" : DateUtils.formatJodaLocalDate(pa.getEffective().toLocalDate()))
                    + " - " + DateUtils.formatJodaLocalDate(pa.getExpires()));
        lines.rule();
        if (request)
        {
            lines.text(PrintService.Lines.BOLD, "SERVICES");
            for (Authorization auth : pa.getAuths())
            {
                // The therapist's signature is taken as of the effective date. When the therapist
                // or the date is missing, the text is empty and the line leaves out that trailing
                // part.
                String therapist = auth.getCurrTherapist() == null || pa.getEffective() == null ? ""
                    : auth.getCurrTherapist().getSignature(session, pa.getEffective().toLocalDate());
                // For example, 10 proposed and 8 granted with no PA number gives a line ending "10
                // requested, 8 granted".
                lines.text(PrintService.Lines.PLAIN, auth.getCode().getCodeNum() + " " + auth.getCode().getName()
                           + ": " + auth.getProposed() + " requested, " + auth.getGranted() + " granted"
                           + (auth.getPANumber() == null || auth.getPANumber().length() == 0 ? "" : ", PA # " + auth.getPANumber())
                           + (therapist.length() == 0 ? "" : ", " + therapist));
            }
            lines.text(PrintService.Lines.PLAIN, "");
            lines.field("Comments", pa.getSubmitComments());
        }
        else
        {
            // Uses the authorized plan first and falls back to the requested plan. If neither is
            // found, the exception below ends the method before any preview opens.
            TxPlan txp = chart.getTxPlan(pa.getTxPlanAuth());
            if (txp == null)
                txp = chart.getTxPlan(pa.getTxPlanReq());
            if (txp == null)
                throw new Exception("The treatment plan of this request was not found");
            int num = 1;
            for (Problem p : txp.getProblems())
            {
                // num and the letter c advance even for retroactive entries, so the printed
                // numbers keep the plan's positions. If problem 2 is retroactive, the problems
                // print as 1 and 3.
                if (!p.isRetroactive())
                {
                    // The label is the problem's name when it has no area or the area's id is 27.
                    // Otherwise it is the area's text.
                    lines.field("PROBLEM " + num, p.getArea() == null || p.getArea().getId() == 27 ? p.getName() : p.getArea().toString());
                    lines.field("GOAL " + num, p.getGoal());
                    char c = 'a';
                    for (Objective o : p.getObjectives())
                    {
                        if (!o.isRetroactive())
                            lines.text(PrintService.Lines.PLAIN, "   " + num + c + ": " + o.getName()
                                       + (o.getIntervention().length() > 0 ? " - " + o.getIntervention() : "")
                                       + " (" + o.getTxService() + ", target " + DateUtils.formatJodaLocalDate(o.getTarget()) + ")");
                        c++;
                    }
                    lines.text(PrintService.Lines.PLAIN, "");
                }
                num++;
            }
            // The plan's details follow all the problems, one line each.
            for (TxDetail d : txp.getTxDetails())
                lines.text(PrintService.Lines.PLAIN, d.getCode() + ": " + d.getDuration() + ", " + d.getFrequency());
            // A null summary prints the label with nothing after it.
            lines.field("Interpretive summary", txp.getInterpSummary());
        }
        Book book = new Book();
        lines.appendTo(book);
        PrintPreview.show(parent, book);
    }
}
