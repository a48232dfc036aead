/*
 * Lays out one revision of a service as a progress note, then appends the resulting pages to this
 * Book, so the object itself is what gets printed. Lines is the row builder that the other reports
 * in this package share. Its rows go into a one-column PrintContainer in the order they are added,
 * and the first headerRows rows repeat on every page. Wrapping, rules and paging all use the same
 * PageFormat. PayorItem carries what the payor lookup returns, and the constructor takes the first
 * item for the payor line.
 */
package dvns.milan.reports;

import dvns.milan.data.Chart;
import dvns.milan.data.Code;
import dvns.milan.data.CodePayor;
import dvns.milan.data.FacilityPayorSet;
import dvns.milan.data.Patient;
import dvns.milan.data.PatientPayorSet;
import dvns.milan.data.Payor;
import dvns.milan.data.Service;
import dvns.milan.data.ServiceField;
import dvns.milan.data.ServiceSequence;
import dvns.milan.data.Session;
import dvns.util.DateUtils;
import dvns.util.GBC;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.PrintRectangle;
import dvns.util.gridprint.TextItem;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.text.AttributedString;
import java.util.List;

/**
 * A progress note as printed: the client, the service, its payor, the note's fields and text,
 * and the signature. The pages run on as long as the note needs.
 */
public class PrintService extends Book
{
    /**
     * One payor that can pay for a service: its code and rate mapping, the PA number, and the
     * priority it takes among the client's payors. Higher priorities sort first.
     */
    public static class PayorItem implements Comparable<PayorItem>
    {
        /**
         * compareTo reads this field to order the items.
         */
        private int _priority;
        private Payor _payor;
        private Code _code;
        private String _paNumber;
        private CodePayor _codePayor;
        private PatientPayorSet _patPayor;
        private FacilityPayorSet _facPayor;

        public PayorItem(int priority, Payor payor, Code code, String paNumber, CodePayor codePayor,
                         PatientPayorSet patPayor, FacilityPayorSet facPayor)
        {
            _priority = priority;
            _payor = payor;
            _code = code;
            _paNumber = paNumber;
            _codePayor = codePayor;
            _patPayor = patPayor;
            _facPayor = facPayor;
        }

        public Payor getPayor() { return _payor; }
        public Code getCode() { return _code; }
        public CodePayor getCodePayor() { return _codePayor; }

        public int compareTo(PayorItem other)
        {
            // Gives a descending order: when priorities 3 and 1 are compared, the item with
            // priority 3 comes out smaller and sorts first.
            return other._priority - _priority;
        }
    }

    /**
     * Text laid out line by line in a PrintContainer, long text wrapped to the page's width.
     */
    static class Lines
    {
        static final Font TITLE = new Font("SansSerif", Font.BOLD, 12);
        static final Font BOLD = new Font("SansSerif", Font.BOLD, 9);
        static final Font PLAIN = new Font("SansSerif", Font.PLAIN, 9);
        /**
         * A single render context serves both line-break measurement and the TextItems, so wrapped
         * lines match the widths they are drawn at.
         */
        static final FontRenderContext FRC = TextItem.createFontRenderContext();

        private PrintContainer _container;
        private PageFormat _pf;
        /**
         * The next free grid row. Each text line and each rule takes one row and advances this
         * counter.
         */
        private int _row;

        /**
         * @param headerRows the first rows added are repeated at the top of every page
         */
        Lines(int headerRows)
        {
            _container = new PrintContainer(headerRows);
            _pf = new PageFormat();
            Paper paper = new Paper();
            // The default Paper is US Letter, 612 by 792 points. Insetting 36 points on every side
            // leaves an imageable width of 540.
            paper.setImageableArea(36, 36, paper.getWidth() - 72, paper.getHeight() - 72);
            _pf.setPaper(paper);
        }

        void text(Font font, String text)
        {
            // A null text becomes the empty string. Split then yields one empty paragraph, which
            // prints as a single blank row.
            String s = text == null ? "" : text;
            // The limit -1 keeps trailing empty strings, so "a\n" gives two paragraphs, and the
            // second one becomes a blank row.
            for (String para : s.split("\n", -1))
            {
                if (para.length() == 0)
                {
                    // A blank row holds a space, so it keeps the height of a line.
                    add(font, " ");
                    continue;
                }
                AttributedString as = new AttributedString(para);
                as.addAttribute(TextAttribute.FONT, font);
                // LineBreakMeasurer breaks the paragraph at word boundaries, using the font
                // attribute set just above.
                LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), FRC);
                int start = 0;
                while (start < para.length())
                {
                    // Wraps to the imageable width minus 8, which is 532 on the default paper and
                    // the same width a rule uses. setPosition moves the measurer to the returned
                    // offset so the next call continues from there, and trim drops the spaces left
                    // at each break.
                    int end = lbm.nextOffset((float) _pf.getImageableWidth() - 8);
                    lbm.setPosition(end);
                    add(font, para.substring(start, end).trim());
                    start = end;
                }
            }
        }

        /**
         * "label: value"; a long value wraps onto the lines below.
         */
        void field(String label, String value)
        {
            text(PLAIN, label + ": " + (value == null ? "" : value));
        }

        void rule()
        {
            // A rule is a 0.5-point-high rectangle on a row of its own, as wide as the wrapped
            // text.
            _container.add(new PrintRectangle((float) _pf.getImageableWidth() - 8, 0.5f),
                           new PrintGBC(0, _row++, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
        }

        private void add(Font font, String line)
        {
            // A line that trimmed down to nothing is drawn as a single space.
            _container.add(new TextItem(font, FRC, line.length() == 0 ? " " : line),
                           new PrintGBC(0, _row++, 1, 1, 1, 0, GBC.WEST, GBC.NONE));
        }

        void appendTo(Book book)
        {
            // The container splits the rows across as many pages as the content needs, each page
            // using this PageFormat.
            _container.appendToBook(book, _pf);
        }
    }

    public PrintService(Session session, Chart chart, Service service) throws Exception
    {
        // Prints the latest revision, the last in the list. With no sequences the index is -1, and
        // get throws.
        this(session, chart, service, service.getSequences().size() - 1);
    }

    /**
     * Prints the given revision of the note.
     */
    public PrintService(Session session, Chart chart, Service service, int seqno) throws Exception
    {
        ServiceSequence seq = service.getSequences().get(seqno);
        Patient patient = chart.getPatient();
        // Two header rows: the title and the client line repeat on every page.
        Lines lines = new Lines(2);
        lines.text(Lines.TITLE, "PROGRESS NOTE");
        lines.text(Lines.BOLD, patient.getFirstName() + " " + patient.getLastName() + "    DOB "
                   + DateUtils.formatJodaLocalDate(patient.getDoB()) + "    Note #" + service.getId());
        lines.rule();
        lines.field("Date of service", DateUtils.formatJodaDateTime(seq.getStartDate()));
        lines.field("Service", seq.getCodeGroup() == null ? "" : seq.getCodeGroup().getLabel());
        lines.field("Billed duration", seq.getBillDuration() / 60 + " minutes");
        lines.field("Facility", seq.getFacility() == null ? "" : seq.getFacility().getLabel());
        lines.field("Status", seq.getStatus() == null ? "" : seq.getStatus().toString());
        // The payor lookup is keyed by the service's date, so it is skipped when there is no start
        // date.
        if (seq.getStartDate() != null)
        {
            try
            {
                List<PayorItem> items = session.getPayorItems(seq.getFacility(), patient, seq.getCodeGroup(),
                                                              seq.getStartDate().toLocalDate(), false);
                // On an empty list, get(0) throws IndexOutOfBoundsException. That exception, like
                // any failure in the lookup, lands in the catch.
                PayorItem item = items.get(0);
                lines.field("Payor", item.getPayor().getName() + "    Code " + item.getCode().getCodeNum()
                            + "    PA # " + item._paNumber);
            }
            catch (Exception e)
            {
                // A note without a payor that can pay for it prints without that line
            }
        }
        lines.rule();
        ServiceField[] fields = seq.getFields();
        // A null field array or a null entry is skipped. Each remaining field's text goes on its
        // own wrapped rows.
        for (int i = 0; fields != null && i < fields.length; i++)
        {
            if (fields[i] != null)
                lines.text(Lines.PLAIN, fields[i].toString());
        }
        lines.text(Lines.PLAIN, seq.getNote());
        lines.rule();
        // The signature is taken as of the service's date, so it needs both a therapist and a
        // start date. If either is missing, the Therapist line prints empty.
        String therapist = seq.getTherapist() == null || seq.getStartDate() == null ? ""
            : seq.getTherapist().getSignature(session, seq.getStartDate().toLocalDate());
        lines.field("Therapist", therapist);
        // Appends the pages to this Book itself.
        lines.appendTo(this);
    }

    /**
     * Debug reports are only previewed; printed notes are not.
     */
    public boolean getDebug()
    {
        return false;
    }
}
