/*
 * Fetches a form's faxed page images from the server, turns each into a ScannedPage and collates
 * them into a ScannableNoteUnit, then shows a modal dialog where the user posts, skips or stops.
 * processSignedFax drives the whole sequence. The dialog runs on the Swing event thread and
 * records the user's choice in _choice, which processSignedFax reads once the dialog closes. Only
 * a Post choice sends the pages back to the server, in page order, and marks the unit handled. The
 * return value tells the caller whether to stop going through further forms.
 */
package dvns.milan.scanning;

import dvns.gui.MsgDlg;
import dvns.gui.UIUtils;
import dvns.milan.data.ServiceForm;
import dvns.milan.data.Session;
import dvns.milan.io.MilanIO;
import dvns.milan.scanning.data.AlignmentDot;
import dvns.milan.scanning.data.ScannableNoteUnit;
import dvns.milan.scanning.data.ScannableNoteUnitStatus;
import dvns.milan.scanning.data.ScannedPage;
import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Posts a faxed, signed note form: its pages are located by their alignment dots, collated by
 * the code printed on them and shown to the user, who posts them to the form's note.
 */
public class SignedFaxProcessingWizard {

	private static final Logger LOGGER = Logger.getLogger(SignedFaxProcessingWizard.class.getName());

	// The user's choices
	private static final int SKIP = 0, POST = 1, STOP = 2;

	// Width the pages are shown at
	private static final int VIEWWIDTH = 640;

	private final ServiceForm _form;
	private final ScannableNoteUnit _unit;
	private final String _title;
	/**
	 * Starts as SKIP, so closing the dialog without pressing a button counts as a skip.
	 */
	private int _choice = SKIP;

	private SignedFaxProcessingWizard(ServiceForm form, ScannableNoteUnit unit, String title) {
		_form = form;
		_unit = unit;
		_title = title;
	}

	/**
	 * Reads the faxed pages of the form and lets the user post them.
	 * @param index the form's place among the forms being posted, from 1
	 * @param count the number of forms being posted
	 * @return true when the user stops posting
	 * @throws Exception a page is not a page of this form, or the server failed
	 */
	public static boolean processSignedFax(ServiceForm form, Session session, MilanIO io, int index, int count) throws Exception {
		// An empty reply is raised as an error, not treated as a skip.
		List<byte[]> images = getPages(io.getComm(), form.getId());
		if (images.isEmpty()) {
			throw new Exception("No faxed pages have been received for this form.");
		}
		List<ScannedPage> pages = new ArrayList<ScannedPage>();
		for (byte[] image : images) {
			try {
				// Every page after the first is given the first page as its hint, so the dot
				// search on later pages starts from where the first page's dots were found.
				pages.add(new ScannedPage(image, LOGGER, pages.isEmpty() ? null : pages.get(0)));
			} catch (Exception e) {
				// pages.size() counts only the pages read before the failing one, so a failure on
				// the third image reports Page 3.
				throw new Exception("Page " + (pages.size() + 1) + " of the fax: " + e.getMessage());
			}
		}
		// The page count read off the first page sizes the unit.
		ScannableNoteUnit unit = new ScannableNoteUnit(form.getId(), pages.get(0).getNumPages());
		for (ScannedPage page : pages) {
			unit.addPage(page);
		}

		final SignedFaxProcessingWizard wizard = new SignedFaxProcessingWizard(form, unit,
				"Post FaxNote #" + form.getId() + " (" + index + " of " + count + ")");
		// The signature check runs only on a Valid unit, where the last page is present; the user
		// can still change it with the checkbox.
		final boolean signed = unit.getStatus() == ScannableNoteUnitStatus.Valid
				&& unit.getPage(unit.getNumPages()).isSigned();
		Runnable show = new Runnable() {
			public void run() {
				wizard.show(signed);
			}
		};
		// The dialog is built on the event thread; invokeAndWait also blocks this thread until
		// show returns, so _choice is set by the time it is read.
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeAndWait(show);
		}

		if (wizard._choice == POST) {
			List<byte[]> posted = new ArrayList<byte[]>();
			// Pages are sent from 1 to the count. Post can be enabled only when the status is
			// Valid, so each page number has a page to send.
			for (byte p = 1; p <= unit.getNumPages(); p++) {
				posted.add(unit.getPage(p).getData());
			}
			post(io.getComm(), form.getId(), posted);
			unit.handled();
		}
		return wizard._choice == STOP;
	}

	/**
	 * Shows the pages, what was read from them, and the choices; returns once the user chose.
	 */
	private void show(boolean signed) {
		final JDialog dlg = UIUtils.createDialog(null, _title, true);
		JTabbedPane tabs = new JTabbedPane();
		// Each received copy gets a tab, so a page that came twice gets tabs named copy 1 and copy
		// 2. An image that fails to render shows its error message in its tab instead.
		for (byte p = 1; p <= _unit.getNumPages(); p++) {
			List<ScannedPage> copies = _unit.findAllPages(p);
			for (int c = 0; c < copies.size(); c++) {
				String name = "Page " + p + (copies.size() > 1 ? " copy " + (c + 1) : "");
				try {
					tabs.addTab(name, new JScrollPane(new JLabel(new ImageIcon(view(copies.get(c))))));
				} catch (Exception e) {
					tabs.addTab(name, new JLabel(e.getMessage()));
				}
			}
		}

		ScannableNoteUnitStatus status = _unit.getStatus();
		String missing = "", twice = "";
		// Builds space-separated lists of missing and repeated page numbers; for example, a 3-page
		// form missing page 2 gives the text Missing pages: 2.
		for (byte p = 1; p <= _unit.getNumPages(); p++) {
			int n = _unit.findAllPages(p).size();
			if (n == 0) missing += " " + p;
			if (n > 1) twice += " " + p;
		}
		String text = status == ScannableNoteUnitStatus.Valid ? "All " + _unit.getNumPages() + " pages received."
				: status == ScannableNoteUnitStatus.MissingPages ? "Missing pages:" + missing + "."
				: "Pages received more than once:" + twice + ".";
		if (status == ScannableNoteUnitStatus.Valid) {
			text += signed ? " Signature found." : " No signature found.";
		}

		final JButton post = new JButton(new AbstractAction("Post") {
			public void actionPerformed(ActionEvent e) {
				_choice = POST;
				dlg.dispose();
			}
		});
		final JCheckBox signedBox = new JCheckBox("Signed", signed);
		// The checkbox is usable only on a Valid unit, and Post follows it; since signed is false
		// unless the unit is Valid, Post stays disabled for missing or duplicate pages.
		signedBox.setEnabled(status == ScannableNoteUnitStatus.Valid);
		post.setEnabled(signed);
		signedBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				post.setEnabled(signedBox.isSelected());
			}
		});

		JPanel buttons = new JPanel();
		buttons.add(new JLabel(text));
		buttons.add(signedBox);
		buttons.add(post);
		buttons.add(new JButton(new AbstractAction("Skip") {
			public void actionPerformed(ActionEvent e) {
				_choice = SKIP;
				dlg.dispose();
			}
		}));
		buttons.add(new JButton(new AbstractAction("Stop Posting") {
			public void actionPerformed(ActionEvent e) {
				_choice = STOP;
				dlg.dispose();
			}
		}));
		buttons.add(new JButton(new AbstractAction("Save Pages...") {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = UIUtils.JFC("FaxNote-" + _form.getId() + "-", "Save Pages", ".zip", JFileChooser.SAVE_DIALOG);
				if (fc.showSaveDialog(dlg) == JFileChooser.APPROVE_OPTION) {
					try {
						_unit.createInfoZip(fc.getSelectedFile(), LOGGER);
					} catch (Exception ex) {
						MsgDlg.showException(dlg, ex, "Unable to save the pages");
					}
				}
			}
		}));

		dlg.getContentPane().add(tabs, BorderLayout.CENTER);
		dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
		// The width is the larger of 700 and the button row's width plus 20; for example, an
		// 820-pixel button row gives 840.
		dlg.setSize(Math.max(VIEWWIDTH + 60, buttons.getPreferredSize().width + 20), 760);
		UIUtils.setLocationRelativeTo(null, dlg);
		// The dialog is modal, so this returns only after a button disposes it or the window is
		// closed.
		dlg.setVisible(true);
	}

	/**
	 * The page scaled to the view width, with the alignment dots found circled in red.
	 */
	private static Image view(ScannedPage page) throws Exception {
		BufferedImage img = page.getImage();
		// For example, a 1700-pixel-wide fax gives a scale of 640/1700, about 0.376, so a
		// 2200-pixel-high page is shown 828 pixels high.
		double scale = (double) VIEWWIDTH / img.getWidth();
		BufferedImage view = new BufferedImage(VIEWWIDTH, (int) (img.getHeight() * scale), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = view.createGraphics();
		g.drawImage(img, 0, 0, view.getWidth(), view.getHeight(), null);
		// After scaling, drawing uses image coordinates, so the dot positions need no conversion;
		// the stroke width of 2/scale comes out as 2 screen pixels.
		g.scale(scale, scale);
		g.setColor(Color.red);
		g.setStroke(new BasicStroke((float) (2 / scale)));
		for (AlignmentDot dot : new AlignmentDot[] {page.getDot1(), page.getDot2()}) {
			// Each circle is centered on the dot's position, with a radius equal to the width of
			// the dot's bounds.
			int r = dot.getBounds().width;
			g.drawOval(dot.getX() - r, dot.getY() - r, 2 * r, 2 * r);
		}
		g.dispose();
		return view;
	}

	/**
	 * @return the faxed page images received for the form, as encoded image files
	 */
	private static List<byte[]> getPages(HTTPComm comm, int formId) throws Exception {
		Transaction.log("Milan_GetServiceFormPages", 1);
		DataOutput out = comm.getOutput("Milan_GetServiceFormPages", 1);
		out.writeInt(formId);
		DataInput in = comm.getInput();
		Transaction.processReturnHeader(in, 1);
		List<byte[]> pages = new ArrayList<byte[]>();
		int length;
		// The reply is a run of length-prefixed images ended by a zero length; each image is read
		// in full before the next length.
		while ((length = in.readInt()) != 0) {
			byte[] data = new byte[length];
			in.readFully(data);
			pages.add(data);
		}
		return pages;
	}

	/**
	 * Posts the form's pages, in page order, to its note as the signed note.
	 */
	private static void post(HTTPComm comm, int formId, List<byte[]> pages) throws Exception {
		Transaction.log("Milan_PostServiceForm", 1);
		DataOutput out = comm.getOutput("Milan_PostServiceForm", 1);
		out.writeInt(formId);
		// The request is the form id and the page count, then each page as its length followed by
		// its bytes.
		out.writeInt(pages.size());
		for (byte[] data : pages) {
			out.writeInt(data.length);
			out.write(data);
		}
		// Only the reply header is checked.
		Transaction.processReturnHeader(comm.getInput(), 1);
	}
}
