/*
 * Turns a table model's contents into printed pages or a comma-separated file, with nearly
 * identical overloads for AbstractColumnModel and TableObjectModel. Printing lays out a title
 * cell, a bold header row and one plain row per model row in a PrintContainer grid, appends it to
 * a Book, then asks PrintSetup for a destination and sends the book to a printer or to PDF. Both
 * paths turn a cell into text the same way: a static render(Object) method on the column class,
 * found by reflection, is applied when present, and whitespace runs are collapsed.
 */
package dvns.gui.table;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.util.gridprint.PrintContainer;
import dvns.util.gridprint.PrintGBC;
import dvns.util.gridprint.TextItem;
import dvns.util.print.PrintSetup;
import dvns.util.print.PrintToPDF;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.font.FontRenderContext;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Used to print a Table or save it to file, ie: spreedsheet
 */
public class TableObjectUtils {

    @SuppressWarnings("unchecked")
    public static void print(AbstractColumnModel columnModel) throws Exception {
        // Shorthand overloads: landscape, grid starting at row 0, empty title.
        print(columnModel, PageFormat.LANDSCAPE, 0, "");
    }

    public static void print(TableObjectModel tableModel) throws Exception {
        print(tableModel, PageFormat.LANDSCAPE, 0, "");
    }

    @SuppressWarnings("unchecked")
    public static void print(AbstractColumnModel columnModel, int orientation) throws Exception {
        // Same defaults but with the caller's orientation, a PageFormat constant such as LANDSCAPE
        // or PORTRAIT.
        print(columnModel, orientation, 0, "");
    }

    public static void print(TableObjectModel tableModel, int orientation) throws Exception {
        print(tableModel, orientation, 0, "");
    }

    @SuppressWarnings("unchecked")
    public static void print(TableObjectModel tableModel, int orientation, int startrow, String title) throws Exception {
        // startrow is the grid row of the title; headers go one row below and data rows follow, so
        // with startrow 0 the title is row 0, headers row 1 and model row 0 lands on grid row 2.
        // Errors while choosing or reaching a printer are shown in a dialog rather than thrown.
        Book book = new Book();
        PageFormat pf = new PageFormat();
        pf.setOrientation(orientation);
        Paper pp = new Paper();
        // Imageable area starts 35 points in from the top-left edge and is 54 points smaller than
        // the paper in each dimension.
        pp.setImageableArea(35.0, 35.0,
                pp.getWidth() - 54.0,
                pp.getHeight() - 54.0);
        pf.setPaper(pp);

        Font plainfont = new Font("Times New Roman", Font.PLAIN, 11);
        Font boldfont = new Font("Times New Roman", Font.BOLD, 11);
        FontRenderContext freec = TextItem.createFontRenderContext();
        PrintContainer manager;
        // A nonzero startrow passes startrow + 1 to the container; startrow 0 uses the default
        // constructor.
        if (startrow == 0)
            manager = new PrintContainer();
        else manager = new PrintContainer(startrow + 1);
        TextItem ti = new TextItem(boldfont, freec, title);
        // Title cell spans three grid columns, anchored left.
        manager.add(ti, new PrintGBC(0, startrow, 3, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        startrow++;
        for (int i = 0; i < tableModel.getColumnCount(); ++i) {
            ti = new TextItem(boldfont, freec, tableModel.getColumnName(i));
            manager.add(ti, new PrintGBC(i, startrow, 1, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }
        startrow++;
        for (int i = 0; i < tableModel.getRowCount(); ++i) {
            for (int j = 0; j < tableModel.getColumnCount(); ++j) {
                Object o = tableModel.getValueAt(i, j);

                try {
                    Class rtype = tableModel.getColumnClass(j);
                    // getMethod throws when the column class has no public render(Object), and
                    // invoke with a null target works only for a static method; either failure is
                    // swallowed and the raw cell value is printed, as for a Float column.
                    Method method = rtype.getMethod("render", Object.class);
                    o = method.invoke(null, o);
                } catch (Exception e) {

                }
                // Null prints as empty text; any whitespace run, line breaks included, becomes one
                // space, so a value with a newline and two spaces between two words prints with a
                // single space.
                String t = (o == null ? "" : o.toString()).replaceAll("[\\s]+", " ");
                ti = new TextItem(plainfont, freec, t);
                manager.add(ti, new PrintGBC(j, startrow, 1, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
            }
            startrow++;
        }
        manager.appendToBook(book, pf);

        PrintService ps;
        // No parent component is passed, so the dialogs open unparented.
        Component jf = null;
        boolean toPDF = false;
        try {
            //choose a printer
            HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            ps = PrintSetup.show(jf, aset);
            // A Destination attribute in the returned set means output to a file was chosen, which
            // goes through the PDF path instead of the printer.
            toPDF = aset.containsKey(Destination.class);
            // A null service without a file destination prints nothing.
            if ((ps != null) && (!toPDF)) {
                //Print to printer
                PrinterJob pj = PrinterJob.getPrinterJob();
                pj.setPageable(book);      //  Set-up the Pageable we want printed...
                try {
                    // If the chosen service cannot be set, the failure is logged and printing goes
                    // on with the job's current service.
                    pj.setPrintService(ps);
                } catch (Exception ignore) {
                    System.out.println("Set printer failed!");
                }
                pj.print(aset);           //  ...and print it
            } else if (toPDF) {
                PrintToPDF.bookToPDF(jf, book);
            }
        } catch (Exception pe) {
            // Any exception from setup, printing or PDF output ends here with the same message.
            MsgDlg.showError(null, "Unable to find printer!");
        }

    }

    @SuppressWarnings("unchecked")
    public static void print(AbstractColumnModel columnModel, int orientation, int startrow, String title) throws Exception {
        // Same layout and output path as the TableObjectModel version, reading from an
        // AbstractColumnModel.
        Book book = new Book();
        PageFormat pf = new PageFormat();
        pf.setOrientation(orientation);
        Paper pp = new Paper();
        pp.setImageableArea(35.0, 35.0,
                pp.getWidth() - 54.0,
                pp.getHeight() - 54.0);
        pf.setPaper(pp);

        Font plainfont = new Font("Times New Roman", Font.PLAIN, 11);
        Font boldfont = new Font("Times New Roman", Font.BOLD, 11);
        FontRenderContext freec = TextItem.createFontRenderContext();
        PrintContainer manager;
        if (startrow == 0)
            manager = new PrintContainer();
        else manager = new PrintContainer(startrow + 1);
        TextItem ti = new TextItem(boldfont, freec, title);
        manager.add(ti, new PrintGBC(0, startrow, 3, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        startrow++;
        for (int i = 0; i < columnModel.getColumnCount(); ++i) {
            ti = new TextItem(boldfont, freec, columnModel.getColumnName(i));
            manager.add(ti, new PrintGBC(i, startrow, 1, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
        }
        startrow++;
        for (int i = 0; i < columnModel.getRowCount(); ++i) {
            for (int j = 0; j < columnModel.getColumnCount(); ++j) {
                Object o = columnModel.getValueAt(i, j);
                try {
                    Class rtype = columnModel.getColumnClass(j);
                    Method method = rtype.getMethod("render", Object.class);
                    if (method != null)
                        o = method.invoke(null, o);
                } catch (Exception e) {
                }
                String t = (o == null ? "" : o.toString()).replaceAll("[\\s]+", " ");
                ti = new TextItem(plainfont, freec, t);
                manager.add(ti, new PrintGBC(j, startrow, 1, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.NONE));
            }
            startrow++;
        }
        manager.appendToBook(book, pf);

        PrintService ps;
        Component jf = null;
        boolean toPDF = false;
        try {
            //choose a printer
            HashPrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            ps = PrintSetup.show(jf, aset);
            toPDF = aset.containsKey(Destination.class);
            if ((ps != null) && (!toPDF)) {
                //Print to printer
                PrinterJob pj = PrinterJob.getPrinterJob();
                pj.setPageable(book);      //  Set-up the Pageable we want printed...
                try {
                    pj.setPrintService(ps);
                } catch (Exception ignore) {
                    System.out.println("Set printer failed!");
                }
                pj.print(aset);           //  ...and print it
            } else if (toPDF) {
                PrintToPDF.bookToPDF(jf, book);
            }
        } catch (Exception pe) {
            MsgDlg.showError(null, "Unable to find printer!");
        }

    }

    //=================================================================================
    //Csv export=======================================================================
    //=================================================================================

    @SuppressWarnings("unchecked")
    public static void export(Component parent, AbstractColumnModel columnModel) throws Exception {
        // Asks for a target file and returns quietly on cancel, or when overwriting an existing
        // file is not confirmed.
        JFileChooser jfc = UIUtils.JFC("Export-", "Export to File:", ".csv", 1);
        if (jfc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return;
        if (jfc.getSelectedFile().exists())
            if (JOptionPane.showConfirmDialog(parent,
                    "Overwrite existing file?",
                    "Confirm Overwrite",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
        // Opening a PrintWriter on the file throws if it cannot be created; the exception
        // propagates to the caller.
        PrintWriter pw = new PrintWriter(jfc.getSelectedFile());
        int i;
        // Header names are joined with comma and space; the loop stops one short so the last name
        // ends the line.
        for (i = 0; i < columnModel.getColumnCount() - 1; ++i) {
            pw.print(columnModel.getColumnName(i) + ", ");
        }
        pw.println(columnModel.getColumnName(i));

        for (i = 0; i < columnModel.getRowCount(); ++i) {
            for (int j = 0; j < columnModel.getColumnCount(); ++j) {
                Object o = columnModel.getValueAt(i, j);
                try {
                    Class rtype = columnModel.getColumnClass(j);
                    Method method = rtype.getMethod("render", Object.class);
                    if (method != null)
                        o = method.invoke(null, o);
                } catch (Exception e) {
                }
                String t = (o == null ? "" : o.toString());
                // Only values containing a comma are quoted, after whitespace is collapsed: Smith,
                // J is written inside double quotes. Other values are written bare, with
                // whitespace collapsed at the write below.
                if (t.indexOf(',') != -1) {
                    t = t.replaceAll("[\\s]+", " ");
                    t = '\"' + t + '\"';
                }
                // Cells in this overload are separated by comma and space; the last cell of a row
                // ends the line.
                if (j < columnModel.getColumnCount() - 1) {
                    pw.print(t.replaceAll("[\\s]+", " ") + ", ");
                } else pw.println(t.replaceAll("[\\s]+", " "));
            }
        }
        pw.close();
    }

    @SuppressWarnings("unchecked")
    public static void export(Component parent, TableObjectModel tableModel) throws Exception {
        // Same flow as the AbstractColumnModel export, except header names and cells are separated
        // by a bare comma.
        JFileChooser jfc = UIUtils.JFC("Export-", "Export to File:", ".csv", 1);
        if (jfc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return;
        if (jfc.getSelectedFile().exists())
            if (JOptionPane.showConfirmDialog(parent,
                    "Overwrite existing file?",
                    "Confirm Overwrite",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
        PrintWriter pw = new PrintWriter(jfc.getSelectedFile());
        int i;
        for (i = 0; i < tableModel.getColumnCount() - 1; ++i) {
            pw.print(tableModel.getColumnName(i) + ",");
        }
        pw.println(tableModel.getColumnName(i));

        for (i = 0; i < tableModel.getRowCount(); ++i) {
            for (int j = 0; j < tableModel.getColumnCount(); ++j) {
                Object o = tableModel.getValueAt(i, j);
                try {
                    Class rtype = tableModel.getColumnClass(j);
                    Method method = rtype.getMethod("render", Object.class);
                    // Same render lookup as printing; a missing or non-static render leaves the
                    // raw value.
                    o = method.invoke(null, o);
                } catch (Exception e) {
                }
                String t = (o == null ? "" : o.toString());
                if (t.indexOf(',') != -1) {
                    t = t.replaceAll("[\\s]+", " ");
                    t = '\"' + t + '\"';
                }
                if (j < tableModel.getColumnCount() - 1) {
                    pw.print(t.replaceAll("[\\s]+", " ") + ",");
                } else pw.println(t.replaceAll("[\\s]+", " "));
            }
        }
        pw.close();
    }

}
