/*
 * Prints a PAExtra for a chart as a Pageable and Printable pair handed to the print preview. The
 * constructor settles the page list once. A CDC extra yields a single CDC page, and any other type
 * yields a cover page followed by overflow pages built from text gathered in _overflow. print
 * draws the requested page and passes it the total page count. The same page format and this same
 * Printable serve every page.
 */
package dvns.milan.reports;

import dvns.gui.MsgDlg;
import dvns.gui.PrintPreview;
import dvns.milan.data.APSCDC;
import dvns.milan.data.Chart;
import dvns.milan.data.PAExtra;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;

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

/**
 * This prints Prior Authorization forms: a CDC page, or a cover page
 * followed by overflow pages.
 */
public class PrintPAExtra implements Pageable, Printable {
  private List<PriorAuthPage> _pages = new ArrayList<PriorAuthPage>();
  /**
   * Passed to the cover page, then read to build the overflow pages.
   */
  private List<String> _overflow = new ArrayList<String>();
  private PageFormat _pf;

  public PrintPAExtra(Session session, MilanIO sio, Chart chart, PAExtra extra) {
    // A CDC extra is loaded as an APSCDC; when it has no prior authorization, the one from
    // getFakePA is printed instead. Any failure is printed to the console and leaves _pages empty,
    // which the static print reports to the user.
    if (extra.getType() == PAExtra.Type.CDC) {
      try {
        APSCDC aps = new APSCDC(extra.getId(), session, chart, sio.getComm());
        if (aps != null) {
          if (aps.getPriorAuth() != null) {
            PriorAuth pa = aps.getPriorAuth();
            _pages.add(new PriorAuthPageCDC(session, pa, chart.getPatient(), 1));
          } else {
            _pages.add(new PriorAuthPageCDC(session, aps.getFakePA(session, chart), chart.getPatient(), 1));
          }  
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      // INR extras print as a response, and every other non-CDC type prints as a correction.
      PriorAuth.PAType pType = PriorAuth.PAType.CORRECTION;
      if (extra.getType() == PAExtra.Type.INR)
        pType = PriorAuth.PAType.RESPONSE;
      PriorAuth pa = extra.getPriorAuth();
      _pages.add(new PriorAuthPageCover(session, chart, pa, pType, extra.getComment(), _overflow));
      // Overflow pages are numbered from 2, after the single cover page, and are built from the
      // _overflow list the cover was given.
      _pages.addAll(PriorAuthPageOverflow.build(pa, _pages.size()+1, _overflow));
    }
    _pf = new PageFormat();
    Paper paper = new Paper();
    _pf.setOrientation(PageFormat.PORTRAIT);
    // On default Letter paper this gives 16-point top and left margins and a printable area of 577
    // by 757 points.
    paper.setImageableArea(16, 16, paper.getWidth()-35, paper.getHeight()-35);
    _pf.setPaper(paper); 
  }

  /**
   * Returns NO_SUCH_PAGE past the last page. Otherwise it turns on fractional font metrics and
   * lets the page draw itself, passing the total page count.
   */
  public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
    int pages = _pages.size();
    if (pageIndex >= pages)
      return Printable.NO_SUCH_PAGE;
    Graphics2D g2d = (Graphics2D)g;
    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    _pages.get(pageIndex).print(g2d, pages);
    return Printable.PAGE_EXISTS;
  }

  public static void print(Component parent, Session session, MilanIO sio, Chart chart, PAExtra extra) {
    PrintPAExtra alp = new PrintPAExtra(session, sio, chart, extra);
    // The page list can be empty only when the CDC load failed, so an error dialog is shown
    // instead of the preview.
    if (alp.getNumberOfPages() == 0) {
      MsgDlg.showError(parent, "Unable to load the prior authorization for printing.", "Print");
      return;
    }
    PrintPreview.show(parent, alp);
  }  

  public int getNumberOfPages() {
   return _pages.size();
  }

  public PageFormat getPageFormat(int pageIndex) {
    return _pf;
  }

  public Printable getPrintable(int pageIndex) {
    return this;
  }
  
}
