/*
 * Collects the scanned pages of one note form and tracks whether they changed after they were last
 * handled. addPage accepts a page only if its form id and page count match the unit, then updates
 * the modified time; needsHandling compares that time with the one set by handled(). getPage,
 * getStatus and createInfoZip all look pages up by number through findAllPages, with pages
 * numbered from 1 up to the expected count. The state is saved and restored as a version byte
 * followed by the fields in a fixed order.
 */
package dvns.milan.scanning.data;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Scannable Note Unit Class
 * 
 */
public class ScannableNoteUnit implements Externalizable {

	public static final long serialVersionUID=1L;
	
	private int _noteId;
	private byte _numPages;
	/**
	 * Holds pages in the order they were added; several pages may share a page number.
	 */
	private List<ScannedPage> _pages;
	private Date _lastModified;
	private Date _lastHandled;

	
	
	/**
	 * Externalizable needs a public no-argument constructor; all fields stay unset until
	 * readExternal fills them.
	 */
	public ScannableNoteUnit() {};
	
	public ScannableNoteUnit(int noteId, byte numPages) {
		if (numPages <1) {
			throw new IllegalArgumentException("numpages must be at least 1!");
		}
		_noteId = noteId;
		_numPages = numPages;
		_lastModified = new Date();
		// Both times start equal, so a new unit does not need handling until a page is added.
		_lastHandled = _lastModified;
		_pages = new ArrayList<ScannedPage>();
	}
		
	public int getId() {
		return _noteId;
	}
	
	/**
	 * Adds the given page to the Scannable Note List of pages...
	 * @param page the page to add
	 * @throws Exception the page belongs to another note or has a different page count
	 */
	public void addPage(ScannedPage page) throws Exception {
		if (page.getServiceNoteFormId() != _noteId) {
			throw new IllegalArgumentException("Was given a ScannedPage that belongs to " +
					page.getServiceNoteFormId() + ", but was asked to add to " + _noteId);
		}
		// Every page carries its own expected page count, and it must agree with this unit's
		// count.
		if (page.getNumPages() != _numPages) {
			throw new IllegalArgumentException( "The given ScannedPage claims to have " +
					page.getNumPages() + " but I have " + _numPages + " pages instead");
		}
		
		// Duplicate page numbers are accepted here and only reported later by getStatus.
		_pages.add(page);
		// Indicate that we have been modified
		touch();
	}
	/**
	 * Updates the last modified;
	 */
	public void touch() {
		_lastModified = new Date();
	}
	
	/**
	 * Updates the last handled date
	 */
	public void handled() {
		_lastHandled = new Date();
	}
	
	public boolean needsHandling() {
		// A strict comparison, so equal times count as already handled.
		return _lastHandled.getTime() < _lastModified.getTime();
	}
	
	public Date getLastModified() {
		return _lastModified;
	}
	
	public Date getLastHandled() {
		return _lastHandled;
	}
	
	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput oi) throws IOException,
			ClassNotFoundException {
		
		// The fields must be read in exactly the order writeExternal writes them for version 0.
		byte cVer = oi.readByte();
		
		switch(cVer) {
			case 0 :
				_noteId = oi.readInt();
				_numPages = oi.readByte();
				_lastModified = (Date)oi.readObject();
				_lastHandled = (Date)oi.readObject();
				_pages = (ArrayList<ScannedPage>)oi.readObject();
				break;
			default :
				throw new ClassNotFoundException( "ScannableNoteUnit does not know about class version " + cVer);
		}

	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput oo) throws IOException {
	
		// Version 0 layout: id, page count, modified date, handled date, then the page list.
		byte cVer = 0;
		oo.writeByte(cVer);
		
		oo.writeInt(_noteId);
		oo.writeByte(_numPages);
		oo.writeObject(_lastModified);
		oo.writeObject(_lastHandled);
		oo.writeObject(_pages);

	}
	
	public byte getNumPages() {
		return _numPages;
	}
	
	/**
	 * Returns the first page with this number in insertion order, or null if there is none.
	 */
	public ScannedPage getPage(byte pageNum) {
		ScannedPage page = null;
		
		for (Iterator<ScannedPage> it = findAllPages(pageNum).iterator();it.hasNext();) {
			page = it.next();
			break;
		}
		
		return page;
	}
	
	public List<ScannedPage> findAllPages(byte pageNum) {
		List<ScannedPage> pages = new ArrayList<ScannedPage>();
		
		for (ScannedPage page : _pages) {
			if (pageNum == page.getPageNumber()) {
				pages.add(page);
			}
		}
		
		return pages;
	}
	
	/**
	 * Duplicates are checked before gaps, so a unit with both problems reports DuplicatePages;
	 * pages numbered outside 1 to the expected count affect neither check.
	 */
	public ScannableNoteUnitStatus getStatus() {
		
		// Check for Duplicates...
		for (byte y = 1; y <= getNumPages(); y++) {
			if (findAllPages(y).size() > 1) {
				return ScannableNoteUnitStatus.DuplicatePages;
			}
		}

		// Check for Missing pages....
		for (byte x = 1; x <= getNumPages(); x++) {
			if (findAllPages(x).size() == 0) {
				return ScannableNoteUnitStatus.MissingPages;
			}
		}
		
		return ScannableNoteUnitStatus.Valid;
	
	}
	
	/**
	 * Writes a text summary entry followed by one PNG entry per received copy, with entry names
	 * matching the ones listed in the summary; for example, the second copy of page 2 becomes
	 * Image-002-C002.png.
	 */
	public void createInfoZip(File fileName, Logger logger) throws Exception {
		
		DecimalFormat df = new DecimalFormat("000");
		
		FileOutputStream fos = new FileOutputStream(fileName);
		logger.finer("Have fos for zip");
		ZipOutputStream zos = new ZipOutputStream(fos);
		logger.finer("have zos for zip");
		zos.putNextEntry( new ZipEntry("ScannableNoteUnit.txt") );
		
		StringBuffer forZip = new StringBuffer();
		forZip.append("NoteForm: ");
		forZip.append(_noteId);
		forZip.append("\r\n");
		forZip.append("Number of expected pages: ");
		forZip.append(_numPages);
		forZip.append("\r\n");
		forZip.append("Actual total number of pages: ");
		forZip.append(_pages.size());
		forZip.append("\r\n");
		// Unlike the other lines this one ends with a bare newline.
		forZip.append("Collated pages as follow:\n");
		logger.finer("have initial part of text file");
		
		for (byte pn = 1; pn<=_numPages;pn++) {
			logger.finer("Working on page " + pn);
			List pg = findAllPages(pn);
			logger.finer("Have " + pg.size() + " number of pages for page " + pn);
			forZip.append("Page ");
			forZip.append(pn);
			if(pg.size()>0) {
				forZip.append(" has recieved the following images:\r\n");
				logger.finer("has pages");
				for(int x=1;x<=pg.size();x++) {
					logger.finer("Displaying info for copy " + x);
					forZip.append("Page ");
					logger.finer("Displaying page info for copy " + x);
					forZip.append(pn);
					forZip.append(" Copy ");
					logger.finer("Displaying copy info for copy " + x);
					forZip.append(x);
					forZip.append(" : Image-");
					logger.finer("Formating image name  for copy " + x);
					forZip.append(df.format(pn));
					forZip.append("-C");
					logger.finer("Formating copy name  for copy " + x);
					forZip.append(df.format(x));
					forZip.append(".png\r\n");
				}
			logger.finer("Have text file portion for page " + pn);
			}else{
				forZip.append(" has not recieved any images.\r\n");
			}
		}
		
		// getBytes with no argument encodes the summary in the platform default charset.
		zos.write(forZip.toString().getBytes());
		zos.closeEntry();
		logger.finer("closed entry for snu.txt info");

		List thePages = null;
		BufferedImage bI = null;
		
		for (byte x = 1; x <= _numPages; x++) {
			thePages = findAllPages(x);
			for (int y = 0; y<(thePages.size()); y++) {
				// Copies are numbered from 1 here to match the 1-based copy numbers in the summary
				// text.
				String imgName = "Image-" + df.format(x) + "-C" + df.format(1+y) + ".png";
				logger.finer("Working on zipping " + imgName);
				zos.putNextEntry(new ZipEntry(imgName));
				bI = ((ScannedPage) thePages.get(y)).getImage();
				logger.finer("have bufferedimg");
				// The PNG is encoded into memory first, then written into the current zip entry as
				// one block of bytes.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(bI, "png", baos);
				logger.finer("wrote png");
				baos.close();
				zos.write(baos.toByteArray());
				logger.finer("wrote baos to zos");
				zos.closeEntry();
				logger.finer("Zipped " + imgName);
			}
		}
		logger.finer("closed zip file");
		// Closing the zip stream writes the archive's central directory and closes the underlying
		// file stream.
		zos.close();
	}
	
	
}
