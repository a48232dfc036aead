package dvns.milan.scanning.data;

import dvns.scan.morena.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.logging.Logger;

/**
 * One faxed page of a printed note form. The page is located by its two alignment dots; the
 * form id, the page number and the page count are read from the row of code marks printed
 * between the dots. Positions are in points from the top left of a letter page.
 */
public class ScannedPage implements Externalizable {

	public static final long serialVersionUID=1L;

	// Dot centers and diameter, as AlignmentDot searches for them
	private static final float DOT1X = 59, DOT2X = 527, DOTY = 39, DOTSIZE = 13;

	// The code: 32 bits of form id, 8 of page number and 8 of page count, most significant
	// first, one filled square a set bit, kept clear of the dots' search areas
	private static final int BITS = 48;
	private static final float CODEX = 110, CELL = 7.5F, MARK = 5.5F;

	/** The box the form is signed in, on its last page */
	public static final Rectangle SIGNATURE = new Rectangle(330, 712, 240, 40);

	// Share of dark pixels inside the signature box that counts as signed
	private static final float SIGNED = 0.01F;

	private byte[] _data;
	private int _formId;
	private byte _pageNumber;
	private byte _numPages;
	private AlignmentDot _dot1;
	private AlignmentDot _dot2;
	private transient BufferedImage _image;

	/**
	 * Empty Constructor, must call readExternal
	 */
	public ScannedPage() {};

	/**
	 * Finds the dots and reads the code of a page.
	 * @param data the encoded image file of the page
	 * @param hint a page of the same fax, whose dots are looked for first, or null
	 * @throws Exception the page does not show the form's alignment dots
	 */
	public ScannedPage(byte[] data, Logger logger, ScannedPage hint) throws Exception {
		_data = data;
		BufferedImage img = getImage();
		try {
			// With a hint, each dot is searched for first near the matching dot of the hint page.
			_dot1 = hint == null ? AlignmentDot.findAlignmentDot1(img, logger)
					: AlignmentDot.findAlignmentDot1(img, logger, hint._dot1.getCenter());
			_dot2 = hint == null ? AlignmentDot.findAlignmentDot2(img, logger)
					: AlignmentDot.findAlignmentDot2(img, logger, hint._dot2.getCenter());
		} catch (RuntimeException e) {
			// An image too small to hold the search areas has no dots either
			logger.warning(e.getMessage());
		}
		// A page on which either dot is missing is rejected.
		if (_dot1 == null || _dot2 == null) {
			throw new Exception("The page does not show the alignment dots of a note form.");
		}
		long code = 0;
		for (int i = 0; i < BITS; i++) {
			// Each cell is sampled 1 point inside the 5.5-point mark, a 3.5-point square, to allow
			// for small misplacement. The bit is set when more than half of it is dark.
			Rectangle2D cell = new Rectangle2D.Float(CODEX + i * CELL + 1, DOTY - MARK / 2 + 1, MARK - 2, MARK - 2);
			code = (code << 1) | (getDarkness(cell) > 0.5F ? 1 : 0);
		}
		// The byte casts keep the low 8 bits. For example, a code of 0x00000005_02_03 reads as
		// form 5, page 2 of 3.
		_formId = (int) (code >>> 16);
		_pageNumber = (byte) (code >>> 8);
		_numPages = (byte) code;
		logger.fine("Read page " + _pageNumber + " of " + _numPages + " of form " + _formId + " dots " + _dot1 + " " + _dot2);
	}

	/**
	 * Prints the dots, the code and, on the last page, the signature box of a form page.
	 * @param g a graphics in points, its origin at the top left of the page
	 */
	public static void drawMarks(Graphics2D g, int formId, byte pageNumber, byte numPages) {
		g.setColor(Color.black);
		g.fill(new Ellipse2D.Float(DOT1X - DOTSIZE / 2, DOTY - DOTSIZE / 2, DOTSIZE, DOTSIZE));
		g.fill(new Ellipse2D.Float(DOT2X - DOTSIZE / 2, DOTY - DOTSIZE / 2, DOTSIZE, DOTSIZE));
		// Masking keeps a negative form id or byte from sign-extending over the other fields. The
		// layout matches the one the constructor reads.
		long code = ((formId & 0xFFFFFFFFL) << 16) | ((pageNumber & 0xFF) << 8) | (numPages & 0xFF);
		for (int i = 0; i < BITS; i++) {
			// Most significant bit first, the same order in which the constructor shifts bits in.
			if (((code >>> (BITS - 1 - i)) & 1) != 0) {
				g.fill(new Rectangle2D.Float(CODEX + i * CELL, DOTY - MARK / 2, MARK, MARK));
			}
		}
		if (pageNumber == numPages) {
			g.draw(SIGNATURE);
			g.drawString("Signature", SIGNATURE.x, SIGNATURE.y - 3);
		}
	}

	public int getServiceNoteFormId() {
		return _formId;
	}

	public byte getPageNumber() {
		return _pageNumber;
	}

	public byte getNumPages() {
		return _numPages;
	}

	/**
	 * @return the encoded image file of the page, as received
	 */
	public byte[] getData() {
		return _data;
	}

	public BufferedImage getImage() throws IOException {
		if (_image == null) {
			_image = ImageUtils.obtainBufferedImage(_data, 0);
		}
		return _image;
	}

	public AlignmentDot getDot1() {
		return _dot1;
	}

	public AlignmentDot getDot2() {
		return _dot2;
	}

	/**
	 * @return true when this is the last page and its signature box holds ink
	 */
	public boolean isSigned() throws IOException {
		// The box is shrunk by 3 points on each side so its printed border is not counted as ink.
		// The form counts as signed when more than 1% of the samples are dark.
		Rectangle2D inside = new Rectangle2D.Float(SIGNATURE.x + 3, SIGNATURE.y + 3, SIGNATURE.width - 6, SIGNATURE.height - 6);
		return _pageNumber == _numPages && getDarkness(inside) > SIGNED;
	}

	/**
	 * Maps a page position in points to the image, through the two dots: their distance gives
	 * the scale and their slope the skew of the fax.
	 */
	private Point2D.Double toImage(double x, double y) {
		// cos and sin carry the scale as well. For example, dots 936 pixels apart horizontally
		// against 468 points give cos = 2, so one point maps to 2 pixels.
		double cos = (_dot2.getX() - _dot1.getX()) / (DOT2X - DOT1X);
		double sin = (_dot2.getY() - _dot1.getY()) / (DOT2X - DOT1X);
		double vx = x - DOT1X, vy = y - DOTY;
		return new Point2D.Double(_dot1.getX() + vx * cos - vy * sin, _dot1.getY() + vx * sin + vy * cos);
	}

	/**
	 * @return the share of dark pixels of the image inside the given box of the page
	 */
	private float getDarkness(Rectangle2D box) throws IOException {
		BufferedImage img = getImage();
		double scale = Math.hypot(_dot2.getX() - _dot1.getX(), _dot2.getY() - _dot1.getY()) / (DOT2X - DOT1X);
		// Takes about one sample per image pixel.
		double step = 1 / scale;
		int dark = 0, all = 0;
		for (double y = box.getY(); y < box.getMaxY(); y += step) {
			for (double x = box.getX(); x < box.getMaxX(); x += step) {
				Point2D.Double p = toImage(x, y);
				int px = (int) Math.round(p.x), py = (int) Math.round(p.y);
				all++;
				// Samples that fall outside the image count as light but still count toward the
				// total.
				if (px >= 0 && py >= 0 && px < img.getWidth() && py < img.getHeight()) {
					int rgb = img.getRGB(px, py);
					// Luminance uses the weights 0.299, 0.587 and 0.114. Below 128 counts as dark.
					int lum = (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
					if (lum < 128) {
						dark++;
					}
				}
			}
		}
		return all == 0 ? 0 : (float) dark / all;
	}

	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		// A version byte comes first. Any version other than 0 is refused.
		byte cVer = oi.readByte();
		switch(cVer) {
			case 0 :
				_data = (byte[])oi.readObject();
				_formId = oi.readInt();
				_pageNumber = oi.readByte();
				_numPages = oi.readByte();
				_dot1 = (AlignmentDot)oi.readObject();
				_dot2 = (AlignmentDot)oi.readObject();
				break;
			default :
				throw new ClassNotFoundException( "ScannedPage does not know about class version " + cVer);
		}
	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput oo) throws IOException {
		// The fields must be written in the same order that readExternal reads them.
		oo.writeByte(0);
		oo.writeObject(_data);
		oo.writeInt(_formId);
		oo.writeByte(_pageNumber);
		oo.writeByte(_numPages);
		oo.writeObject(_dot1);
		oo.writeObject(_dot2);
	}
}
