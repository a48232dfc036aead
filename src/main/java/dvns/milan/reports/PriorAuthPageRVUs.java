/*
 * Prints a units worksheet for the request. For each authorization, row() derives code, service,
 * units, units per month over the request's duration, and sessions from the payor's service rules.
 * The constructor sends every row past the fortieth to the overflow list as text. printForeground
 * draws the first forty rows but adds all of them to the totals. The totals row sits just below
 * the last drawn row.
 */
package dvns.milan.reports;

import dvns.milan.data.Authorization;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.data.TxService;

import java.text.DecimalFormat;
import java.util.List;

/**
 * The units worksheet of an OK Medicaid request: each service asked for, its units over the
 * period and per month, the sessions they make, and the totals. Rows beyond the page go to the
 * overflow pages.
 */
public class PriorAuthPageRVUs extends PriorAuthPage
{
    /**
     * Forty rows 12 points apart run from 688 down to 220.
     */
    private static final int ROWS = 40;

    private Session _session;
    private int _pagenumber;

    public PriorAuthPageRVUs(Session session, PriorAuth pa, int pageNumber, List<String> overflow)
    {
        super(pa, overflow);
        _session = session;
        _pagenumber = pageNumber;
        List<Authorization> auths = pa.getAuths();
        for (int i = ROWS; auths != null && overflow != null && i < auths.size(); i++)
        {
            String[] row = row(auths.get(i));
            overflow.add("Units: " + row[0] + " " + row[1] + ", " + row[2] + " units, " + row[3] + " per month, " + row[4] + " sessions");
        }
    }

    @Override
    public int getPageNumber()
    {
        return _pagenumber;
    }

    @Override
    public void printBackground()
    {
        setFont(UCASE);
        centerString("UNITS REQUESTED", 736);
        setFont(COMMON);
        centerString("Period: " + _pa.getDuration(), 722);
        setFont(DETAILS);
        drawString("Code", 36, 700);
        drawString("Service", 100, 700);
        drawString("Units", 330, 700);
        drawString("Units/Month", 380, 700);
        drawString("Sessions", 450, 700);
        drawString("Payor", 500, 700);
        fillRect(36, 698, 538, 0.5f);
        fillRect(36, 64, 538, 1);
    }

    @Override
    public void printForeground()
    {
        setFont(FILL);
        DecimalFormat fmt = new DecimalFormat("0.##");
        // months is a float, so per-month values keep fractions. For example, 10 units over 3
        // months formats as 3.33 with "0.##".
        float months = _pa.getDuration().getMonths();
        List<Authorization> auths = _pa.getAuths();
        int units = 0, sessions = 0;
        float y = 688;
        // Every authorization counts toward the totals, including rows shown only on overflow
        // pages.
        for (int i = 0; auths != null && i < auths.size(); i++)
        {
            Authorization auth = auths.get(i);
            String[] row = row(auth);
            units += auth.getProposed();
            // Sessions are read back from the string that row() built from an int.
            sessions += Integer.parseInt(row[4]);
            if (i < ROWS)
            {
                drawString(row[0], 36, y);
                drawString(row[1], 100, y);
                drawString(row[2], 330, y);
                drawString(row[3], 380, y);
                drawString(row[4], 450, y);
                drawString(auth.getPayor() == null ? "" : auth.getPayor().getName(), 500, y);
                y -= 12;
            }
        }
        // After the loop y is 12 below the last row. With three rows, y is 652, the rule is at 660
        // and TOTAL at 648.
        fillRect(36, y + 8, 538, 0.5f);
        setFont(UCASE);
        drawString("TOTAL", 100, y - 4);
        drawString(units + "", 330, y - 4);
        drawString(fmt.format(units / months), 380, y - 4);
        drawString(sessions + "", 450, y - 4);
    }

    /**
     * Code, service, units, units per month and sessions of one authorization.
     */
    private String[] row(Authorization auth)
    {
        // Sessions come from the TxService matching the payor, code and effective date; when there
        // is no match the count is 0.
        TxService txs = _session.getTxService(auth.getPayor(), auth.getCode(), auth.getEffective(_pa));
        int sessions = txs == null ? 0 : txs.getSessions(auth.getProposed());
        return new String[] { auth.getCode().getCodeNum(), auth.getCode().getName(), auth.getProposed() + "",
            new DecimalFormat("0.##").format(auth.getProposed() / _pa.getDuration().getMonths()), sessions + "" };
    }
}
