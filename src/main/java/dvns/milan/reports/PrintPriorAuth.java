/*
 * Builds a prior-authorization form as an ordered list of page objects and serves them to Java
 * printing through both Pageable and Printable. A constructor picks the page classes from the
 * payor, program type, CAR data and PA revision, appending each page in print order. Most pages
 * receive one shared overflow list that they and the constructor append text to. The overflow
 * pages are built after those contributors, so they can print what was gathered. At print time
 * each index is routed to its page object with the total page count.
 */
package dvns.milan.reports;

import dvns.gui.PrintPreview;
import dvns.milan.data.Chart;
import dvns.milan.data.Payor;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Problem;
import dvns.milan.data.Session;
import dvns.milan.data.TxPlan;
import dvns.util.IdUtils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

public class PrintPriorAuth implements Pageable, Printable
{
    /**
     * Pages in print order; a page's index here is its zero-based print index.
     */
    private List<PriorAuthPage> _pgs;
    /**
     * Shared by every page given it; the overflow pages are built from its contents, so anything
     * added after they are built does not appear on them.
     */
    private List<String> _overflow;
    private PageFormat _pf;

    public PrintPriorAuth(Session s, Chart ch, PriorAuth pa) throws Exception
    {
        // A null date of birth stops the build before any page is created, and the exception
        // propagates to the caller.
        if (pa.getDoB() == null)
        {
            throw new Exception("Invalid patient DOB");
        }

        _pgs = new ArrayList<PriorAuthPage>();
        _overflow = new ArrayList<String>();

        // payor ids that use the Medicare page layouts
        boolean bMedicare =
                pa.getMainPayor().getId() == 176 || 
                pa.getMainPayor().getId() == 101 ||
                pa.getMainPayor().getId() == 182 ||
                pa.getMainPayor().getId() == 164;

        // The tx plan matched by the authorized id is preferred, and the requested one is used
        // only when no plan matches that id.
        TxPlan txp = IdUtils.find(ch.getTxPlans(), pa.getTxPlanAuth());
        if (txp == null) {
            txp = IdUtils.find(ch.getTxPlans(), pa.getTxPlanReq());
        }
        List<Problem> lpr = txp.getProblems();
        
        
        if (bMedicare) {
        	_pgs.add(new PriorAuthPageCover_Medicare(s, ch, pa, _overflow));
        	_pgs.add(new PriorAuthPageDiag_Medicare(pa, txp, _overflow));
        } else {
        	_pgs.add(new PriorAuthPageCover(s, ch, pa, _overflow));
        	_pgs.add(new PriorAuthPageDiag(pa, txp, _overflow));
        }
        	
       
        // A TFC or CFC program always gets the three TFC pages and no CAR pages. Otherwise,
        // CAR_Medicare is added only when CAR is present and the payor is Medicare. Other payors
        // with CAR data get CAR1 and CAR2, plus CAR3 when there are more than 4 meds or more than
        // 3 drugs, so 5 meds or 4 drugs add the third page.
        if (pa.getProgramType().isTFC() || pa.getProgramType().isCFC())
        {
            _pgs.add(new PriorAuthPageTFC1(pa, txp, _overflow));
            _pgs.add(new PriorAuthPageTFC2(pa, _overflow));
            _pgs.add(new PriorAuthPageTFC3(pa, _overflow));
        }
        else if (pa.getCAR() == null || bMedicare)
        {
            if (pa.getCAR() != null) {
                _pgs.add(new PriorAuthPageCAR_Medicare(pa, _overflow));
            }
        } else {
        	_pgs.add(new PriorAuthPageCAR1(pa, _overflow));
        	_pgs.add(new PriorAuthPageCAR2(pa, txp, _overflow));
        	if (pa.getCAR().getMeds().size() > 4 || pa.getCAR().getDrugs().size() > 3) {
        		_pgs.add(new PriorAuthPageCAR3(pa, _overflow));
        	}
        }
        
        // `_pgs.size() + 1` is the one-based number the new page will have. After cover, diag and
        // CAR1 to CAR3, the addendum becomes page 6.
        if (pa.getPARevision().getId() >= PriorAuth.PARevision.NORVU.getId()) {
        	if (bMedicare) {
        		_pgs.add(new PriorAuthPageAddendum_Medicare(pa, txp, _pgs.size() + 1, _overflow));
        	} else {
        		_pgs.add(new PriorAuthPageAddendum(pa, txp, _pgs.size() + 1, _overflow));
        	}
        }
        	
        // The counter advances for retroactive problems too, so each printed plan keeps its
        // position in the problem list. For problems [retro A, B], B is numbered 2.
        int nTxPlanNum = 1;
        for (Problem p : lpr)
        {
        	if (!p.isRetroactive()) {
        		_pgs.addAll(PriorAuthPageTxPlan.build(pa, p, nTxPlanNum, _pgs.size() + 1, _overflow));
        	}
        	nTxPlanNum++;
        }

        //testing
        if (pa.getTesting() != null && pa.getTesting().getHours() > 0) {
        	_overflow.add("Testing Estimated Hours: " + pa.getTesting().getHours());
        	_overflow.add("Testing Performed By: " + pa.getTesting().getTherapist());
        	_overflow.add("Testing Reason: " + pa.getTesting().getReason());
        	_overflow.add("Testing Goals Affected: " + pa.getTesting().getAffected());
        	_overflow.add("Testing Description: " + pa.getTesting().getDescription());
        }
        
        // For earlier revisions the overflow pages come last, after signature, RVU and addendum
        // pages. For later revisions they come before the signature page, which ends the document.
        if (pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
	        if (bMedicare) {
	            _pgs.add(new PriorAuthPageSig_Medicare(ch, s, pa, _pgs.size() + 1));
	        } else {
	        	_pgs.add(new PriorAuthPageSig(s, pa, _pgs.size() + 1));
	        }
	        
	        if (pa.getMainPayor().getBillType() == Payor.BillType.OKMEDICAID) {
	        	_pgs.add(new PriorAuthPageRVUs(s, pa, _pgs.size() + 1, _overflow));
	        }
	        
	        _pgs.add(new PriorAuthPageAddendum(pa, txp, _pgs.size() + 1, _overflow));
	        _pgs.addAll(PriorAuthPageOverflow.build(pa, _pgs.size() + 1, _overflow));
        } else {
        	_pgs.addAll(PriorAuthPageOverflow.build(pa, _pgs.size() + 1, _overflow));
        	if (bMedicare) {
	            _pgs.add(new PriorAuthPageSig_Medicare(ch, s, pa, _pgs.size() + 1));
	        } else {
	        	_pgs.add(new PriorAuthPageSig(s, pa, _pgs.size() + 1));
	        }
        }
    
        _pf = new PageFormat();
        Paper p = new Paper();

        _pf.setOrientation(PageFormat.PORTRAIT);
        // The default paper size is kept, with a 16-point margin on every side taken off the
        // printable area.
        p.setImageableArea(16, 16, p.getWidth() - 32, p.getHeight() - 32);
        _pf.setPaper(p);
    }
    
    /**
     * Builds only `nRequestReports` cover pages followed by a single signature page; zero or a
     * negative count yields just the signature page.
     */
    public PrintPriorAuth(Session s, Chart ch, PriorAuth pa, int nRequestReports) throws Exception
    {
        if (pa.getDoB() == null)
        {
            throw new Exception("Invalid patient DOB");
        }
        
        _pgs = new ArrayList<PriorAuthPage>();
        _overflow = new ArrayList<String>();

        // payor ids that use the Medicare page layouts
        boolean bMedicare =
                pa.getMainPayor().getId() == 176 || 
                pa.getMainPayor().getId() == 101 ||
                pa.getMainPayor().getId() == 182 ||
                pa.getMainPayor().getId() == 164;
        
        for (int i = 0; i < nRequestReports; i++ ) {
        	if (pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
        		if (bMedicare) {
        			_pgs.add(new PriorAuthPageCover_Medicare(s, ch, pa, _overflow));
        		} else {
        			_pgs.add(new PriorAuthPageCover(s, ch, pa, _overflow));
        		}
        	} else {
        		if (bMedicare) {
        			_pgs.add(new PriorAuthPageCover_Medicare(s, ch, pa, _overflow));
        		} else {
        			_pgs.add(new PriorAuthPageCover(s, ch, pa, _overflow));
        		}
        	}
        	
        }
        
        if (pa.getPARevision().getId() < PriorAuth.PARevision.NORVU.getId()) {
        	if (bMedicare) {
        		_pgs.add(new PriorAuthPageSig_Medicare(ch, s, pa, _pgs.size() + 1));
        	} else {
        		_pgs.add(new PriorAuthPageSig(s, pa, _pgs.size() + 1));
        	}
        } else {
        	if (bMedicare) {
        		_pgs.add(new PriorAuthPageSig_Medicare(ch, s, pa, _pgs.size() + 1));
        	} else {
        		_pgs.add(new PriorAuthPageSig(s, pa, _pgs.size() + 1));
        	}
        }
        	
    
        _pf = new PageFormat();
        Paper p = new Paper();

        _pf.setOrientation(PageFormat.PORTRAIT);
        p.setImageableArea(16, 16, p.getWidth() - 32, p.getHeight() - 32);
        _pf.setPaper(p);
    }

    /**
     * The printing system calls this with increasing indexes until it returns `NO_SUCH_PAGE`, so
     * any index at or past the page count ends the job.
     */
    public int print(Graphics g, PageFormat pf, int nPageIndex) throws PrinterException
    {
        int nPgs = _pgs.size();

        if (nPageIndex >= nPgs)
        {
            return NO_SUCH_PAGE;
        }

        Graphics2D g2d = (Graphics2D)g;
        // Fractional font metrics are turned on before every page draws.
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // Each page receives the total page count along with the graphics context.
        _pgs.get(nPageIndex).print(g2d, nPgs); 
        
        return PAGE_EXISTS;
    }

    /**
     * Builds with the full-form constructor, so a missing DOB or build error surfaces here before
     * any preview appears.
     */
    public static void print(Component cPar, Session s, Chart ch, PriorAuth pa) throws Exception
    {
        PrintPreview.show(cPar, new PrintPriorAuth(s, ch, pa));
    }

    public int getNumberOfPages()
    {
        return _pgs.size();
    }

    public PageFormat getPageFormat(int nPageIndex)
    {
        // All pages share one format, whatever the index.
        return _pf;
    }

    public Printable getPrintable(int nPageIndex)
    {
        // Returning this routes each page index back through `print`, which dispatches to the
        // matching page object.
        return this;
    }
}
