/*
 * Prints a prior authorization page whose content CDCLayout draws in landscape while the page
 * format itself is portrait. It can be handed straight to the Java print system, with print
 * delegating to the inherited drawing routine. printBackground and printForeground each rotate the
 * graphics, let CDCLayout draw, then restore the saved transform; the foreground first stamps a
 * watermark in the unrotated frame. The header and page-number hooks draw nothing, and the page
 * number is whatever the caller passed in.
 */
package dvns.milan.reports;

import dvns.milan.data.Patient;
import dvns.milan.data.PriorAuth;
import dvns.milan.data.Session;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;

public class PriorAuthPageCDC extends PriorAuthPage implements Printable
{
    private Session _session;
    private int _pagenumber;
    private Patient _patient;
 
    public PriorAuthPageCDC(Session session, PriorAuth pa, Patient patient, int pagenumber)
    {
        super(pa, null);
        _session = session;
        _pagenumber = pagenumber;
        _patient = patient;
    }

    public PageFormat getPageFormat()
    {
        Paper p = new Paper();
        PageFormat f  = new PageFormat();
   
        f.setOrientation( PageFormat.PORTRAIT );

        // Paper measures in points (1/72 inch), so this leaves a 5-point border on every side of
        // the default sheet.
        double margin = 5;

        p.setImageableArea(
            margin, 
            margin, 
            p.getWidth() - margin * 2, 
            p.getHeight() - margin * 2 );

        f.setPaper( p );
        return f;
    }

    /**
     * pageIndex is not consulted: the same page is drawn and reported as existing for any index.
     */
    public int print( Graphics g, PageFormat pf, int pageIndex ) 
    {
        Graphics2D g2d = (Graphics2D)g;
        print( g2d, 0 );
        return Printable.PAGE_EXISTS;
    }

    /**
     * Left empty so no header is drawn on this page; printPageNumber below likewise draws nothing.
     */
    @Override
    protected void printHeader( )
    {
    }

    @Override
    protected void printPageNumber( )
    {
    }

    public int getPageNumber( )
    {
        return _pagenumber;
    }

    /**
     * Turns the drawing a quarter turn about (306, 360) and shifts it by (-54, 54) so CDCLayout
     * can work in landscape coordinates, returning the old transform for the caller to restore.
     * The rendering hints set here are not part of the transform and stay in effect after it is
     * restored.
     */
    private AffineTransform rotateToLandscape( )
    {
        AffineTransform old = _g.getTransform();
   
        _g.transform(AffineTransform.getQuadrantRotateInstance(1, 306.0, 360.0));
        _g.translate(-54.0, 54.0);
   
        _g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
        _g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR ); 
        _g.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );    
        _g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON ); 
   
        return old;
    }

    /*    
    * Write background information
    */
    @Override
    public void printBackground( )
    {
        AffineTransform at = rotateToLandscape();
        CDCLayout.drawBackground(_g);
        _g.setTransform(at);
    }

    @Override
    public void printForeground( )
    {
        // The training database always gets the TRAINING mark; otherwise the mark follows the
        // status, and statuses not listed get none. The mark is drawn before rotating, in portrait
        // coordinates.
        if (_session.getDatabase() == Session.Database.TRAINING)
        {
            printWaterMark(_g, PriorAuthPage.WaterMark.TRAINING);
        }
        else
        {
            if (_pa.getStatus() == PriorAuth.PAStatus.DEFUNCT)
            {
                printWaterMark(_g, PriorAuthPage.WaterMark.DEFUNCT);
            }
            else if (_pa.getStatus() == PriorAuth.PAStatus.SUSPENDED)
            {
                printWaterMark(_g, PriorAuthPage.WaterMark.SUSPENDED);
            }
            else if (_pa.getStatus() == PriorAuth.PAStatus.TERMINATED)
            {
                printWaterMark(_g, PriorAuthPage.WaterMark.TERMINATED);
            }
            else if (_pa.getStatus() == PriorAuth.PAStatus.REVIEW || _pa.getStatus() == PriorAuth.PAStatus.PROPOSED
                || _pa.getStatus() == PriorAuth.PAStatus.COMPLETED)
            {
                printWaterMark(_g, PriorAuthPage.WaterMark.DRAFT);
            }
        }

        AffineTransform at = rotateToLandscape();
        CDCLayout.drawForeground(_g, _session, _pa, _patient);
        _g.setTransform(at);
    }
}
