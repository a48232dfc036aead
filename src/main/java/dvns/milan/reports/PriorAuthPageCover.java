/*
 * Prints the first page of the request: request type, client, provider, period, the service table
 * and comments. The constructor records the session and type. It pushes every service past the
 * sixteenth onto the overflow list as a text line, then builds the comments area. printBackground
 * draws the labels and blanks, and printForeground fills them from the request, its facility and
 * its authorizations. getTitle and getMemberLabel are the hooks a subclass overrides to retitle
 * the form. The overflow lines are added during construction, so they must be in the list before
 * the overflow pages are built from it.
 */
package dvns.milan.reports;

import dvns.milan.data.Authorization;
import dvns.milan.data.Chart;
import dvns.milan.data.Facility;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.User;
import dvns.util.DateUtils;
import dvns.util.print.FixedTextArea;

import java.util.List;

/**
 * First page of a prior authorization packet: the kind of request, the client, the provider,
 * the period and the services asked for. Services beyond the table's rows go to the overflow
 * pages.
 */
public class PriorAuthPageCover extends PriorAuthPage
{
    // Request types in the order of their check boxes
    private static final PriorAuth.PAType[] TYPES = {
        PriorAuth.PAType.INITIAL, PriorAuth.PAType.EXTENSION, PriorAuth.PAType.MODIFICATION,
        PriorAuth.PAType.CORRECTION, PriorAuth.PAType.RESPONSE, PriorAuth.PAType.RECONSIDERATION };
    /**
     * x of each type's check box, by index into TYPES; the mark is drawn 9 points left of it.
     */
    private static final float[] TYPE_X = { 46, 126, 210, 300, 384, 466 };
    /**
     * Sixteen rows 12 points apart run from 466 down to 286, above the comments box at 186.
     */
    private static final int SERVICE_ROWS = 16;

    /**
     * Kept for subclasses. _session resolves a therapist's signature as of the effective date.
     */
    protected Session _session;
    protected Chart _chart;
    private PriorAuth.PAType _type;
    private FixedTextArea _comments;

    public PriorAuthPageCover(Session session, Chart chart, PriorAuth pa, List<String> overflow)
    {
        // Prints the request under its own type, with its submission comments in the box.
        this(session, chart, pa, pa.getPAType(), pa.getSubmitComments(), overflow);
    }

    /**
     * Prints the request as the given type, with the comment in the comments box.
     */
    public PriorAuthPageCover(Session session, Chart chart, PriorAuth pa, PriorAuth.PAType type, String comment, List<String> overflow)
    {
        super(pa, overflow);
        _session = session;
        _chart = chart;
        _type = type;
        List<Authorization> auths = pa.getAuths();
        if (auths != null && overflow != null)
        {
            // Starts at the first index the table does not show, so each service appears exactly
            // once, on the page or on an overflow page. Nothing is added with 16 or fewer
            // services, or with no overflow list.
            for (int i = SERVICE_ROWS; i < auths.size(); i++)
                overflow.add("Service requested: " + serviceLine(auths.get(i)));
        }
        _comments = buildTextArea(comment, 186, 72, 92, 574, 36, "Comments");
    }

    @Override
    public int getPageNumber()
    {
        return 1;
    }

    protected String getTitle()
    {
        return "REQUEST FOR PRIOR AUTHORIZATION";
    }

    /**
     * The label of the payor's member number.
     */
    protected String getMemberLabel()
    {
        return "Member ID:";
    }

    @Override
    public void printBackground()
    {
        setFont(UCASE);
        centerString(getTitle(), 736);
        setFont(COMMON);
        for (int i = 0; i < TYPES.length; i++)
            drawCheckable(TYPES[i].toString(), TYPE_X[i], 716);

        setFont(UCASE);
        drawString("CLIENT", 36, 696);
        fillRect(36, 694, 538, 0.5f);
        setFont(COMMON);
        // Each call draws a label with a rule up to 4 points before its right edge. The next label
        // starts at that edge plus 4, e.g. 400 then 404.
        line("Client Name:", 36, 680, 400);
        line("Sex:", 404, 680, 574);
        line("Date of Birth:", 36, 666, 200);
        line("Social Security #:", 204, 666, 400);
        line(getMemberLabel(), 404, 666, 574);
        line("Payor:", 36, 652, 300);
        line("Program:", 304, 652, 574);
        line("Level of Care:", 36, 638, 300);
        line("Complexity:", 304, 638, 574);

        setFont(UCASE);
        drawString("PROVIDER", 36, 618);
        fillRect(36, 616, 538, 0.5f);
        setFont(COMMON);
        line("Facility:", 36, 602, 400);
        line("Provider #:", 404, 602, 574);
        line("Address:", 36, 588, 574);
        line("Phone:", 36, 574, 200);
        line("Fax:", 204, 574, 400);
        line("Taxonomy:", 404, 574, 574);
        line("Contact:", 36, 560, 300);
        line("Completed By:", 304, 560, 574);

        setFont(UCASE);
        drawString("PERIOD REQUESTED", 36, 540);
        fillRect(36, 538, 538, 0.5f);
        setFont(COMMON);
        line("Effective:", 36, 524, 200);
        line("Through:", 204, 524, 400);
        line("Length:", 404, 524, 574);
        line("Admit Date:", 36, 510, 200);
        line("Date Completed:", 204, 510, 400);

        setFont(UCASE);
        drawString("SERVICES REQUESTED", 36, 490);
        fillRect(36, 488, 538, 0.5f);
        setFont(DETAILS);
        drawString("Code", 36, 478);
        drawString("Service", 96, 478);
        drawString("Units Requested", 276, 478);
        drawString("Units Granted", 346, 478);
        drawString("Therapist", 410, 478);
        fillRect(36, 476, 538, 0.5f);

        setFont(UCASE);
        drawString("COMMENTS:", 36, 186);
        fillRect(36, 64, 538, 1);
    }

    @Override
    public void printForeground()
    {
        setFont(COMMON);
        // Only the box whose type equals _type is marked; a type not in TYPES leaves every box
        // empty.
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i] == _type)
                checkMark(TYPE_X[i] - 9, 716);

        setFont(FILL);
        drawString(getPatientName(), 96, 680);
        drawString(_pa.getGender() == null ? "" : _pa.getGender().toString(), 424, 680);
        drawString(DateUtils.formatJodaLocalDate(_pa.getDoB()), 96, 666);
        drawString(_pa.getSSN(), 284, 666);
        // The PPS account number is the value under the member label, which a subclass can rename.
        if (_pa.getPPS() != null)
            drawString(_pa.getPPS().getAccount1(), 470, 666);
        drawString(_pa.getMainPayor() == null ? "" : _pa.getMainPayor().getName(), 72, 652);
        drawString(_pa.getProgramType() == null ? "" : _pa.getProgramType().toString(), 348, 652);
        drawString(_pa.getPALevel() == null ? "" : _pa.getPALevel().toString(), 100, 638);
        drawString(_pa.getComplexity() == null ? "" : _pa.getComplexity().toString(), 360, 638);

        Facility fac = _pa.getFacility();
        if (fac != null)
        {
            drawString(fac.getLabel(), 76, 602);
            drawString(text(fac.getAddr1()) + " " + text(fac.getAddr2()) + ", " + text(fac.getCity()) + ", "
                + text(fac.getState()) + " " + text(fac.getZipCode()), 76, 588);
            drawString(fac.getPhone(), 68, 574);
            drawString(fac.getFax(), 226, 574);
        }
        // Provider number and taxonomy come from the FPS record, not the facility; without it both
        // stay blank.
        if (_pa.getFPS() != null)
        {
            drawString(_pa.getFPS().getAccount1(), 456, 602);
            drawString(_pa.getFPS().getTaxonomy(), 456, 574);
        }
        drawString(userLine(_pa.getContact()), 76, 560);
        drawString(userLine(_pa.getWriter()), 368, 560);

        // The effective value is turned into a local date before formatting, and skipped when
        // null.
        if (_pa.getEffective() != null)
            drawString(DateUtils.formatJodaLocalDate(_pa.getEffective().toLocalDate()), 84, 524);
        drawString(DateUtils.formatJodaLocalDate(_pa.getExpires()), 244, 524);
        drawString(_pa.getDuration() == null ? "" : _pa.getDuration().toString(), 440, 524);
        drawString(DateUtils.formatJodaLocalDate(_pa.getAdmitDate()), 92, 510);
        drawString(DateUtils.formatJodaLocalDate(_pa.getCompleted()), 284, 510);

        List<Authorization> auths = _pa.getAuths();
        float y = 466;
        // Uses the same SERVICE_ROWS limit as the constructor, so the page and the overflow lines
        // split the list at the same index.
        for (int i = 0; auths != null && i < auths.size() && i < SERVICE_ROWS; i++)
        {
            Authorization auth = auths.get(i);
            drawString(auth.getCode().getCodeNum(), 36, y);
            drawString(auth.getCode().getName(), 96, y);
            drawString(auth.getProposed() + "", 290, y);
            drawString(auth.getGranted() + "", 360, y);
            drawString(therapist(auth), 410, y);
            y -= 12;
        }
        _comments.draw(_g);
    }

    /**
     * A label and the blank after it, running to right.
     */
    private void line(String label, float x, float y, float right)
    {
        // For "Client Name:" at 36 with right 400, the rule starts 2 points after the label and
        // ends at 396, leaving 8 points before "Sex:" at 404.
        float left = drawStringX(label, x, y) + 2;
        fillRect(left, y - 2, right - 4 - left, 0.5f);
    }

    private String therapist(Authorization auth)
    {
        // The signature is taken as of the effective date, so without that date or an original
        // therapist the column stays empty.
        if (auth.getOrigTherapist() == null || _pa.getEffective() == null)
            return "";
        return auth.getOrigTherapist().getSignature(_session, _pa.getEffective().toLocalDate());
    }

    private String serviceLine(Authorization auth)
    {
        return auth.getCode().getCodeNum() + " " + auth.getCode().getName() + ", " + auth.getProposed()
            + " units requested, " + auth.getGranted() + " granted, " + therapist(auth);
    }

    private static String userLine(User user)
    {
        if (user == null)
            return "";
        // trim drops the outer spaces left when the first or last part is empty.
        return (text(user.getFName()) + " " + text(user.getLName()) + " " + text(user.getPhone())).trim();
    }
}
