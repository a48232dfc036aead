/*
 * Builds a behavioral health letter of termination for a patient's chart and exports it as a PDF.
 * print creates an instance, lays out the letter with build, shows it in a print preview, then
 * replays each page of the resulting Book onto an iText PdfWriter and returns the PDF bytes. build
 * places items on a row grid in one PrintContainer and calls header, body and signature in that
 * order. Each section takes a start row and returns the last row it used, so the sections stack
 * without overlapping. The letter, the patient's full name and today's date are captured in the
 * constructor and read by all three sections.
 */
package dvns.milan.reports;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfWriter;

import dvns.gui.PrintPreview;
import dvns.milan.data.Chart;
import dvns.milan.data.LetterOfTerm;
import dvns.milan.data.Patient;
import dvns.milan.data.Payor;
import dvns.milan.data.Session;
import dvns.milan.data.Therapist;
import dvns.util.GBC;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.PrintRectangle;
import dvns.util.gridprint.TextItem;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;

import org.joda.time.LocalDate;

public class PrintLOT {
  /**
   * The eight reason options. Index i lines up with _letter.getReason(i), and the blank in the
   * last entry is where the typed other-reason text is printed.
   */
  private String[] _reason = {      "Inconvenient location/hours",
      "Concerns about the quality of services received",
      "Does not have a good relationship with staff",
      "Unaware of other agency",
      "Provider doesn't offer all desired services",
      "Moved or new provider is closer or more convenient",
      "Declined to respond",
      "Other (fill in blank) _____________________________________________________________________________" };
  private Graphics2D _g;
  private Session _session;
  private Patient _patient;
  /**
   * Static, so it holds the letter of whichever instance was constructed most recently and is
   * shared by every instance.
   */
  private static LetterOfTerm _letter;
  private LocalDate _date;
  /**
   * Unicode ballot-box characters drawn in front of each reason, empty or checked.
   */
  private String _emptyBox = "\u2610";
  private String _checkedBox = "\u2611";
  private String _name;

  private static Font fontN = new Font("Sans", Font.PLAIN, 9);
  private static Font fontB = new Font("Sans", Font.BOLD, 9);
  private static Font fontMid = new Font("Sans", Font.BOLD, 11);
  private static Font fontBig = new Font("Sans", Font.BOLD, 14);
  /**
   * One font render context shared by every TextItem created here.
   */
  private static FontRenderContext _frc = TextItem.createFontRenderContext();

  private PrintLOT(Session session, Chart chart, Graphics g, LetterOfTerm lot) {
    _session = session;
    _letter = lot;
    _g = (Graphics2D)g;
    _patient = chart.getPatient();
    _name = _patient.getFirstName() + " " + _patient.getLastName();
    // Today's date drives the primary payor lookup in the header and the clinician signature text;
    // the letter's own date is used only for the NPI lookup.
    _date = new LocalDate();
  }

  /**
   * Shows the letter in a preview first, then renders the same Book into a US Letter PDF held in
   * memory and returns its bytes; any failure while writing the PDF is rethrown as an unchecked
   * exception.
   */
  public static byte[] print(Component parent, Session session, Chart chart,
                        LetterOfTerm lot) {
    Book alp = new PrintLOT(session, chart, parent.getGraphics(), lot).build();
    PrintPreview.show(parent, alp);
    byte[] bytes = null;
    try {
      ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
      Document doc = new Document(PageSize.LETTER);

      // create an instance of the writer
      PdfWriter writer = PdfWriter.getInstance(doc, byteArray);
      // open the document
      doc.open();
      DefaultFontMapper mapper = new DefaultFontMapper();

      // Each Book page becomes one PDF page; newPage is called only between pages, so no blank
      // page comes before the first.
      for (int i = 0;  i< alp.getNumberOfPages(); i++) {
        if (i > 0)
          doc.newPage();

        // Get the pageformat
        PageFormat pf   = alp.getPageFormat(i);

        // A Graphics2D over the page's direct content, sized to the page format, lets the Java
        // printing code draw straight into the PDF; disposing it afterward writes that drawing
        // into the page.
        Graphics2D g2d = writer.getDirectContent().createGraphics((float)pf.getWidth(),
                                           (float)pf.getHeight(),mapper);
        // get the printable                       
        Printable prntbl = alp.getPrintable(i);
        prntbl.print(g2d, pf, i);
        g2d.dispose();
      }
     // close the document
      doc.close();
      // The writer is closed after the document, and the bytes are read only once both are closed,
      // so the array holds the finished PDF.
      writer.close();
      bytes = byteArray.toByteArray();
    } catch (Exception e1) {
      throw new RuntimeException(e1);
    }
    return bytes ;
  }

  public Book build() {
    Book alp = new Book();

    Paper paper = new Paper();
    PageFormat pf = new PageFormat();
    pf.setOrientation(PageFormat.PORTRAIT);
    // On Java's default Letter paper of 612 by 792 points, the printable area starts 35 points in
    // from the top left and is 540 by 720 points, which leaves 37 points on the right and at the
    // bottom.
    paper.setImageableArea(35, 35, paper.getWidth()-72, paper.getHeight()-72);
    pf.setPaper(paper);

    // Rows start at 15. Each section returns the last row it used, and one row is added before the
    // next section begins; header returns 27, for example, so body starts at 28.
    int offset = 15;
    PrintContainer container1 = new PrintContainer(offset);
    offset = header(container1, offset, pf); offset++;
    offset = body(container1, offset)+1;
    offset = signature(container1, offset)+1;
    container1.appendToBook(alp, pf);
    return alp;
  }

  /**
   * Places the CDC key, the centered title, and the member name with the recipient id. From a
   * start row of 15, the key goes at 15, a spacer at 20, the title at 21, a spacer at 24, the name
   * and id at 25 and a spacer at 26, and 27 is returned.
   */
  public int header(PrintContainer container1, int offset, PageFormat pf) {
    int line = offset;
    int x1 = 39;
    int y1 = 79;
    int width = 512+9;
    int height = 25;
    Rectangle2D bbox1 = new Rectangle2D.Float(x1, y1, width, height);

    Rectangle2D bbox0 = new Rectangle2D.Float(0, 0, (float)pf.getPaper().getWidth()-16, (float)pf.getPaper().getHeight()-16);

    String key = "CDCKey: "+_letter.getCDCKey();
    container1.add(new TextItem(fontB, _frc, key), new PrintGBC(1, line, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
    // The key's row plus five gets a spacer, and the title goes on the row after it.
    offset = blankLine(container1, line+5);

    offset++;
    container1.add(new TextItem(fontBig, _frc, "BEHAVIORAL HEALTH SERVICES LETTER OF TERMINATION"), 
        new PrintGBC(1, offset, 8, 1, 0, 0, GBC.CENTER, GBC.NONE));
    
    offset = blankLine(container1, offset+3);
    offset++;
    
    // The recipient id is account 1 of the patient's primary payor set as of today.
    String acct = _session.getPrimaryPayorSet(_patient, _date).getAccount1();

    container1.add(new TextItem(fontN, _frc, "Member Name: "+_name), new PrintGBC(1, offset, 5, 1, 0, 0, GBC.WEST, GBC.NONE));
    container1.add(new TextItem(fontN, _frc, "Recipient ID: "+acct), new PrintGBC(6, offset, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;

    offset = blankLine(container1, offset);
    offset++;
    return offset;
  }

  /**
   * Writes the five-line consent paragraph, a rule, the reason prompt, one line per reason and a
   * closing rule. From row 28, the paragraph fills rows 29 to 33, the first rule sits at 35, the
   * prompt at 37, the eight reasons at 38 to 45 and the last rule at 47, and 48 is returned.
   */
  public int body(PrintContainer container1, int offset) {
    // Underscore blank left in the paragraph for the start date.
    String goodby = "_____________";
    String clientTitle = _patient.getClient().getTitle();
    String note1 = "I, "+_name +", have discussed my services with the clinician identified below and understand that";
    String note2 = "the billing system reflects that I have been receiving services at another agency. After discussing my service";
    String note3 = "options with the clinician, including the possibility of receiving designated services from both agencies, I have";
    String note4 = "decided that I would like to discontinue receiving services from the other agency, and begin receiving services";
    String note5 = "from "+clientTitle+" as of "+goodby+" (MM/DD/YY).";
    
    offset++;
    container1.add(new TextItem(fontN, _frc, note1), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;
    container1.add(new TextItem(fontN, _frc, note2), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;
    container1.add(new TextItem(fontN, _frc, note3), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;
    container1.add(new TextItem(fontN, _frc, note4), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;
    container1.add(new TextItem(fontN, _frc, note5), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;

    offset = blankLine(container1, offset);

    offset++;
    container1.add(new PrintRectangle(500f, 1f), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset = blankLine(container1, offset+1);
    
    offset++;
    note2 = "My reason for ending services with the other agency is as follows (check all that apply):";
    container1.add(new TextItem(fontN, _frc, note2), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));

    offset++;
    for (int i = 0; i < _reason.length; i++) {
      // Draws a checked or an empty box according to the letter's stored choice for this reason.
      if (_letter.getReason(i)) {
        container1.add(new TextItem(fontN, _frc, "  " + _checkedBox + "   " + _reason[i]), 
            new PrintGBC(1, offset, 6, 1, 0, 0, GBC.WEST, GBC.NONE));
        
      } else {
        container1.add(new TextItem(fontN, _frc, "  " + _emptyBox + "   " + _reason[i]), 
            new PrintGBC(1, offset, 6, 1, 0, 0, GBC.WEST, GBC.NONE));
      }
      // For the last reason only, any typed other text is printed on the same row, starting at
      // column 3.
      if (i == _reason.length-1 && !_letter.getOtherText().isEmpty()) {
        container1.add(new TextItem(fontN, _frc, _letter.getOtherText()), 
          new PrintGBC(3, offset, 6, 1, 0, 0, GBC.WEST, GBC.NONE));
      }
      offset++;
    }
    offset++;
    container1.add(new PrintRectangle(500f, 1f), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;
    return offset;
  }

  /**
   * Puts a single space on a row so that row holds a line in the grid, and returns the same row;
   * callers step past it themselves.
   */
  public int blankLine(PrintContainer container, int offset1) {
    container.add(new TextItem(fontN, _frc, " "), new PrintGBC(1, offset1, 5, 1, 0, 0, GBC.CENTER, GBC.NONE));
    return offset1;
  }

  /**
   * Prints the acknowledgement, then signature blocks for the member, the legal guardian and the
   * clinician. Each block is a pair of rules, 200 points across columns 1 to 4 for the signature
   * and 100 points across columns 5 and 6 for the date, with captions on the row below. The
   * clinician's printed signature and NPI appear in bold above their own captions, before the
   * final signature rule. Returns the row of the last captions.
   */
  public int signature(PrintContainer c, int offset) {
    String note1 = "I understand that by signing this form I will be ending all of the services previously received at the other";
    String note2 = "agency (including any medication services).";
    String date0 = "Date Signed";
    String sig1  = "Member Signature (14 and over must sign)";
    String sig2  = "Legal Guardian Signature";
    String sig3  = "Name of Clinician, Credentials";
    String sig4  = "NPI";
    String sig5  = "Clinician Signature";

    _letter.getFacility();
    Therapist therapist = _letter.getTherapist();
    Payor payor = _letter.getPayor();
    LocalDate date = _letter.getDate().toLocalDate();

    // The NPI shown is account 1 of the therapist's payor set for the letter's payor, as of the
    // letter's date.
    String key1 = _session.getTherapistPayorSet(therapist, payor, date, 0).getAccount1();

    offset++;
    offset = blankLine(c, offset);
    offset++;
    c.add(new TextItem(fontN, _frc, note1), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;
    c.add(new TextItem(fontN, _frc, note2), new PrintGBC(1, offset, 8, 1, 0, 0, GBC.WEST, GBC.NONE));

    offset++;
    offset = blankLine(c, offset);
    offset++;
    c.add(new PrintRectangle(200f, 1f), new PrintGBC(1, offset, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
    c.add(new PrintRectangle(100f, 1f), new PrintGBC(5, offset, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;
    c.add(new TextItem(fontN, _frc, sig1), new PrintGBC(1, offset, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
    c.add(new TextItem(fontN, _frc, date0), new PrintGBC(5, offset, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

    offset++;
    offset = blankLine(c, offset);
    offset++;
    c.add(new PrintRectangle(200f, 1f), new PrintGBC(1, offset, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
    c.add(new PrintRectangle(100f, 1f), new PrintGBC(5, offset, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;
    c.add(new TextItem(fontN, _frc, sig2), new PrintGBC(1, offset, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
    c.add(new TextItem(fontN, _frc, date0), new PrintGBC(5, offset, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

    offset++;
    // Four spacer rows leave room above the clinician's printed signature.
    for (int i = 0; i < 4; i++) {
      offset = blankLine(c, offset); offset++;
    }
    // Uses today's date, while the NPI lookup above uses the letter's date.
    String clinician = _letter.getTherapist().getSignature(_session, _date);
    c.add(new TextItem(fontB, _frc, clinician), new PrintGBC(1, offset, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
    c.add(new TextItem(fontB, _frc, key1), new PrintGBC(5, offset, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

    offset++;
    c.add(new TextItem(fontN, _frc, sig3), new PrintGBC(1, offset, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
    c.add(new TextItem(fontN, _frc, sig4), new PrintGBC(5, offset, 1, 1, 0, 0, GBC.WEST, GBC.NONE));

    offset++;
    offset = blankLine(c, offset);
    offset++;
    c.add(new PrintRectangle(200f, 1f), new PrintGBC(1, offset, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
    c.add(new PrintRectangle(100f, 1f), new PrintGBC(5, offset, 2, 1, 0, 0, GBC.WEST, GBC.NONE));
    offset++;
    c.add(new TextItem(fontN, _frc, sig5), new PrintGBC(1, offset, 4, 1, 0, 0, GBC.WEST, GBC.NONE));
    c.add(new TextItem(fontN, _frc, date0), new PrintGBC(5, offset, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
    return offset;
  }

}
