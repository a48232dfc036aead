package dvns.milan.scanning.data;

import dvns.util.ImageUtils;
import dvns.util.ImageUtils.BestImageFit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AlignmentDot
 * Indication of the center point location of
 * an alignment dot on a preprinted notes page.  
 * The scan resolution is derived from the image width
 * (a page width of 8.5 inches is assumed).
 * 
 */
public class AlignmentDot implements Externalizable {
	
	
	public static final long serialVersionUID=1L;
	
	// Estimated expected size of the dot, the Diameter
	// of the embedded ellipse in points (72 points per inch).
	private static final float ESIZE = 13;

	// Dots are placed within a border to facilitate a search area so the dot can
	// vary within the border
	private static final int BORDER = 16;
	
	// When shrinking the search rectangle, a line containing at least this
	// many black pixels is considered not empty and is kept
	private static final int SHRINKTHRESHOLD = 4;
	
	private static final DecimalFormat	PERCFORMAT = new DecimalFormat("00.0");
	
	
	// Acceptable Maximum Percentage Difference
	// When looking for Alignment dots, we will consider best fit bounding rectangles
	// that are within 6% different from the generated ellipse. This 
	// check should allow misshapen alignment ellipses slide through as long as 
	// we come within this acceptable threshold.
	private static final float MAXPERCENTDIFF = 0.060000F;
	
	
	private Rectangle 	_bounds;
	private Point		_center;
	private float 		_matchPercent;
	
	

	  
	/**
	 * Empty Constructor, must call readExternal
	 */
	public AlignmentDot() {};
	
	/**
	 * The Constructor accepts a BestImageFit, buffered Image and search area Rectangle.  
	 * The given search area is necessary to supply the global x & y placement location 
	 * within the main image. 
	 * @param img
	 * @param searchArea
	 * @param bif
	 */
	private AlignmentDot(BufferedImage img,
						 Rectangle searchArea,
						 BestImageFit bif) {
		if (img == null) {
			throw new NullPointerException("Was given a null BufferedImage");
		}
		if (searchArea == null) {
			throw new NullPointerException("Was given a null Search Area");
		}
		if (bif == null) {
			throw new NullPointerException("Was given a null BestImageFit");
		}
		
		
		// The bounds describe where the best fitting ellipse image was placed inside the search
		// sub-image; the ellipse image carries BORDER white pixels on every side, so they are
		// removed here to get the dot itself. This changes the rectangle returned by getBounds()
		// on the fit.
		Rectangle imgBounds = bif.getBounds();
		// Account for BORDER
		imgBounds.x += AlignmentDot.BORDER;
		imgBounds.y += AlignmentDot.BORDER;
		imgBounds.width -=AlignmentDot.BORDER * 2;
		imgBounds.height -=AlignmentDot.BORDER * 2;
		
		// If the img was shifted left to be larger we need to account
		// for the PAD
		imgBounds.x += bif.getPad();
		// The pad is added on the left of the generated ellipse image (see createEllipse), so only
		// x moves right and width shrinks; y and height are unaffected.
		imgBounds.width -= bif.getPad();
		
				
		
		// Add the BestImageFit bounds to the search area x y's
		imgBounds.x += searchArea.x;
		// The fit bounds are relative to the search sub-image; adding the search area origin
		// converts them to coordinates in the full page image. The same searchArea that produced
		// the fit must be passed, or the dot lands in the wrong place.
		imgBounds.y += searchArea.y;
		
		_bounds = new Rectangle(imgBounds);
		_matchPercent = bif.getDiffPercent();
		// Integer division: a width of 27 at x 100 gives a center x of 113.
		_center = new Point( _bounds.width/2 + _bounds.x, _bounds.height /2 + _bounds.y);
	}
	
	
	/**
	 * Primary constructor
	 * @param bounds
	 * @param centerPoint
	 * @param matchPercent
	 */
	private AlignmentDot(Rectangle bounds, Point centerPoint, float matchPercent) {
		_bounds = new Rectangle(bounds);
		_center = new Point(centerPoint);
		_matchPercent = matchPercent;
	}
	
	
	/**
	 * @return the x position of the calculated centerpoint
	 */
	public int getX() {
		return _center.x;
	}

	/**
	 * @return the y position of the calculated center point
	 */
	public int getY() {
		return _center.y;
	}
	
	
	/**
	 * @return the calculated center point
	 */
	public Point getCenter() {
		return _center;
	}
	
	/**
	 * @return The estimated bounds of the scanned alignment dot. 
	 */
	public Rectangle getBounds() {
		return _bounds;
	}
	
	/**
	 * @return the MatchDiffPercent that was obtained from the BestImageFit
	 * that formed this alignmentDot
	 */
	public float getMatchDiffPercent() {
		return _matchPercent;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Shows the match as a percentage similarity, e.g. a diff percent of 0.025 prints as
		// "97.5%".
		return "@(" + _center.x + "," + _center.y + ")~" + PERCFORMAT.format(100.0F - (_matchPercent * 100)) + "%";
	}
	
	/**
	 * 
	 * @param img
	 * @param logger
	 * @param hinted previous location of first ellipse
	 * @return newly created alignment dot or null if none was found
	 */
	public static AlignmentDot findAlignmentDot1(BufferedImage img, Logger logger, Point hinted) {
		// Argument order selects the private hinted search, not this method again.
		return AlignmentDot.findAlignmentDot1(hinted, img, logger);
	}
	
	public static AlignmentDot findAlignmentDot2(BufferedImage img, Logger logger, Point hinted) {
		return AlignmentDot.findAlignmentDot2(hinted, img, logger);
	}
	
	// Largest expected ellipse size in pixels
	private static final int calcMaxSize(float ppp, float esize) {
		// One point larger than the estimate, in pixels. At 300 DPI ppp is about 4.17, so an ESIZE
		// of 13 gives ceil(14 * 4.17) = 59.
		return (int)Math.ceil((esize + 1)*ppp);
	}
	
	// Smallest expected ellipse size in pixels
	private static final int calcMinSize(float ppp, float esize) {
		// One point smaller than the estimate; with the same 300 DPI numbers, floor(12 * 4.17) =
		// 50.
		return (int)Math.floor((esize - 1)*ppp);
	}
	
	private static final float calcDPI(BufferedImage img) {
		// Assumes the scan spans the full 8.5 inch page width; a 2550 pixel wide image gives 300
		// DPI.
		return (img.getWidth()/8.5F);
	}
	private static final float calcPPP(BufferedImage img) {
		// Pixels per point; 300 DPI gives 300/72, about 4.17.
		return calcDPI(img)/72F;
	}
	
	
	private static Rectangle createHintedRectangle(BufferedImage img, Point hintedCenter) {
		float ppp = calcPPP(img);
		
		int ellipseSize = calcMaxSize(ppp, AlignmentDot.ESIZE);
		
		// Start with the largest size possible
		Rectangle r = new Rectangle( hintedCenter.x - ellipseSize/2,
									 hintedCenter.y - ellipseSize/2,
									 ellipseSize,
									 ellipseSize);
		
		// expand to account for extended ellipse diff size
		int grow = 76;
		// Grows every side by 76 pixels, so the square is the largest ellipse size plus 152 pixels
		// wide; for the 59 pixel example above that is 211 pixels, centered on the hint.
		r.grow(grow, grow);
		
		return r;
	}
	/**
	 * Tries the shrunk hinted area, then the unshrunk hinted area, and finally the full unhinted
	 * search, so a stale hint still finds a dot where it has moved.
	 */
	private static AlignmentDot findAlignmentDot1(Point hinted, BufferedImage img, Logger logger) {
		logger.finer("Looking for Hinted Location AlignmentDot1");
		
		//  Start with the largest size possible..
		Rectangle dot1BestWideSearchArea = AlignmentDot.createHintedRectangle(img, hinted);
			
		// Try to shrink the search area by trimming empty edges
		Rectangle dot1BestSearch = shrinkSearchArea( img, dot1BestWideSearchArea, ESIZE, logger);
			
		// Only the search whose area produced the fit may be passed to the constructor with that
		// fit, because the fit bounds are relative to it.
		BestImageFit bif = AlignmentDot.findBestAlignmentDotFit(img, dot1BestSearch, ESIZE, logger, false);
			
		if(bif == null) {
			logger.warning("Unable to find a best fit alignment dot1 on shrink hint look");
			// try a normal
			bif = AlignmentDot.findBestAlignmentDotFit( img, dot1BestWideSearchArea, ESIZE, logger, true);
			
			if (bif == null ) {
				logger.warning("Unable to find a best fit alignment dot1 on normal hint look");
				
				// Fall back to the unhinted search
				
				return AlignmentDot.findAlignmentDot1(img, logger );
				
			}
				
			
			// The unshrunk area is passed because that is where this fit was found.
			return new AlignmentDot(img, dot1BestWideSearchArea, bif );
		}
		
		return new AlignmentDot(img, dot1BestSearch, bif );
	}
	
	
	
	
	/**
	 * Same cascade as dot 1, but both hinted attempts pass false for redoWithLargest.
	 */
	public static AlignmentDot findAlignmentDot2(Point hinted, BufferedImage img, Logger logger) {
		logger.finer("Looking for Hinted Location AlignmentDot2");
		
		//  Start with the largest size possible..
		Rectangle dot2WideBestSearchArea =  AlignmentDot.createHintedRectangle(img, hinted);
			
		// Try to shrink the search area by trimming empty edges
		Rectangle dot2BestSearch = shrinkSearchArea( img, dot2WideBestSearchArea, ESIZE, logger);
			
		BestImageFit bif = AlignmentDot.findBestAlignmentDotFit(img, dot2BestSearch, ESIZE, logger, false);
			
		if(bif == null) {
			logger.warning("Unable to find a best fit alignment dot2 on shrink hint look");
			// try a normal
			bif = AlignmentDot.findBestAlignmentDotFit( img, dot2WideBestSearchArea, ESIZE, logger, false);

			if (bif == null ) {
				logger.warning("Unable to find a best fit alignment dot2 on normal hint look");
				
				// Fall back to the unhinted search

				return AlignmentDot.findAlignmentDot2(img, logger );

			}

			return new AlignmentDot(img, dot2WideBestSearchArea, bif );
		}			
		return new AlignmentDot(img, dot2BestSearch, bif );
	}
	
	

	/**
	 * 
	 * @param img entire main image, will be used for search
	 * @param logger
	 * @return newly created alignment dot or null if none was found
	 */
	public static AlignmentDot findAlignmentDot1(BufferedImage img, Logger logger) {
		logger.info("Searching for AlignmentDot1");
		
		// 59 and 39 are the approximate dot position on the page in points.
		Rectangle dot1BestWideSearchArea = AlignmentDot.findSearchArea(img, 59F, 39F, ESIZE, logger);
			
		// Try to shrink the search area by trimming empty edges
		Rectangle dot1BestSearch = shrinkSearchArea( img, dot1BestWideSearchArea, ESIZE, logger);
		
		// Last resort for dot 1: the top left third of the width by a quarter of the height.
		Rectangle dot1Corner = new Rectangle(0,0, img.getWidth()/3, img.getHeight()/4);
			
		BestImageFit dot1BestFit = AlignmentDot.findBestAlignmentDotFit(img, dot1BestSearch, ESIZE, logger, false);
			
		if(dot1BestFit == null) {
			logger.warning("Unable to find a best fit alignment dot1 on shrink search");
			
			dot1BestFit = AlignmentDot.findBestAlignmentDotFit( img, dot1BestWideSearchArea, ESIZE, logger, false);
				
			if (dot1BestFit == null ) {
				logger.warning("Unable to find a best fit alignment dot1 on normal search");
				
				// Try searching the corner
				dot1BestFit = AlignmentDot.findBestAlignmentDotFit(img, dot1Corner, ESIZE, logger, false);
					
				if (dot1BestFit == null ) {
					logger.warning("Unable to find a best fit alignment dot1 on very large search");
					
					// Every search failed; callers must handle a null result.
					return null;
				}
				
				return new AlignmentDot(img, dot1Corner, dot1BestFit );
			}
			
			return new AlignmentDot(img, dot1BestWideSearchArea, dot1BestFit );
		}
		
		return new AlignmentDot(img, dot1BestSearch, dot1BestFit );
	}
	
	public static AlignmentDot findAlignmentDot2(BufferedImage img, Logger logger) {
		logger.fine("Searching for AlignmentDot2");
		
		// Dot 2 is expected at 527, 39 points, near the top right.
		Rectangle dot2WideBestSearchArea = AlignmentDot.findSearchArea(img, 527F, 39F, ESIZE, logger);
			
		// Try to shrink the search area by trimming empty edges
		Rectangle dot2BestSearch = shrinkSearchArea( img, dot2WideBestSearchArea, ESIZE, logger);
		
		// Create a Corner in case all else fails
		Rectangle dot2Corner = new Rectangle( ((img.getWidth()*2)/3) - 4, 0, img.getWidth()/3 - 2, img.getHeight()/4);
		
		BestImageFit dot2BestFit = AlignmentDot.findBestAlignmentDotFit(img, dot2BestSearch, ESIZE, logger, false);
			
		if(dot2BestFit == null) {
			logger.warning("Unable to find a best fit alignment dot2 on shrink search");
			
			dot2BestFit = AlignmentDot.findBestAlignmentDotFit( img, dot2WideBestSearchArea, ESIZE, logger, false);
				
			if (dot2BestFit == null ) {
				logger.warning("Unable to find a best fit alignment dot2 on normal search");
					
				// Try searching the corner
				dot2BestFit = AlignmentDot.findBestAlignmentDotFit(img, dot2Corner, ESIZE, logger, false);
					
				if (dot2BestFit == null ) {
					logger.warning("Unable to find a best fit alignment dot2 on very large search");
					
					return null;
				}
				
				return new AlignmentDot(img, dot2Corner, dot2BestFit );
			}
			return new AlignmentDot(img, dot2WideBestSearchArea, dot2BestFit );
		}
					
		return new AlignmentDot(img, dot2BestSearch, dot2BestFit );
	}
	
	
	/**
	 * Builds the initial square search area around the given approximate
	 * position (in points) of an alignment dot.
	 * 
	 * @param img
	 * @param x approximate x position in points
	 * @param y approximate y position in points
	 * @param esize estimated ellipse size in points
	 * @param logger
	 * @return the search rectangle
	 */
	private static Rectangle findSearchArea(BufferedImage img, float x, float y, float esize, Logger logger) {
		
		// Calculate our DPI which is = width/8.5 inches
		float DPI = AlignmentDot.calcDPI(img);
		float ppp = AlignmentDot.calcPPP(img);
		
		// Start with the largest size possible
		int ellipseSize = AlignmentDot.calcMaxSize(ppp, esize);
		
		// The square side is 3.4 ellipse search sizes plus a border on each side.
		int searchSize = (int)Math.ceil(calcESearchSize(ppp, esize)*3.4F + BORDER*2);
		
		// Moves the start up and left from the expected dot position so the dot falls inside the
		// square.
		float xPoint = x * ppp - (ellipseSize*1.9F) - BORDER;
		float yPoint = y * ppp - (ellipseSize*1.9F) - BORDER;

		
		// The starting point is determined by the given approximate x & y coordinates.
		// If the search square would exceed the image boundary, the starting point
		// is moved back inside the image; if that is still not possible the image is too small.
		if (xPoint < 10) {
			xPoint = 10;
		}
		
		if ( (xPoint + searchSize) >= img.getWidth() ) {
			// Keeps a 10 pixel margin from the right edge; if the square is wider than the image
			// allows, the check below throws.
			xPoint = img.getWidth() - 1 - searchSize - 10;
		}
		
		if (xPoint < 10) {
			throw new RuntimeException( "Given Image with width " + img.getWidth() + " is too narrow for search " +
					"width of " + searchSize + " for an  estimated Ellipse size of " + esize + "(" + esize*ppp + ")");
		}
		if (yPoint < 10) {
			yPoint = 10;
		}
		
		if ((yPoint + searchSize)>=img.getHeight()) {
			// Same clamping for the bottom edge, with the same 10 pixel margin.
			yPoint = img.getHeight() - 1 - searchSize - 10;
		}
		
		if (yPoint < 10) {
			throw new RuntimeException( "Given Image with height " + img.getHeight() + " is too short for search " +
					"height of " + searchSize + " for an  estimaged Ellipse size of " + esize + "(" + esize*ppp + ")");
		}


		
		Rectangle r = new Rectangle( (int)Math.floor(xPoint), 
									 (int)Math.floor(yPoint), 
									 searchSize, 
									 searchSize);
		

		logger.fine("Initial search rectangle is " + r);
		
		
		return r;				
	}

	private static int calcESearchSize(float ppp, float esize) {
		return (int)Math.ceil((esize + 3) * ppp);
	}

	
	/**
	 * The Search Area once identified may be shrunk by counting
	 * the empty lines (lines with fewer than SHRINKTHRESHOLD black pixels)
	 * at each edge. If enough empty lines are found at an edge, that
	 * edge is moved in by one pixel. This is done top, bottom, left
	 * and right, repeating until no side can be shrunk any more.
	 * 
	 * @param img
	 * @param searchArea
	 * @param esize
	 * @param logger
	 * @return the shrunken search rectangle
	 */
	private static Rectangle shrinkSearchArea( BufferedImage img, Rectangle searchArea, float esize, Logger logger ) {
		// Works on a copy, so the caller's rectangle is left unchanged.
		Rectangle r = new Rectangle(searchArea);
		
		// Start with the full search area
		BufferedImage subImg = ImageUtils.getSubImage(img, r);
		int removedCnt = 0;
		
		// Start with the maximum sized E1
		int dpt  = AlignmentDot.calcMaxSize(AlignmentDot.calcPPP(img), esize);
		

		// Stop scanning before reaching the area that could hold the dot
		int stopPoint = dpt + (2*BORDER) + 16;
		int emptySpace;
		 
		// Number of empty lines that must be exceeded before an edge is removed
		int minResult = (int)Math.ceil(27.2F);
		
		boolean tryAgain = true;
		
		while(tryAgain) {
			removedCnt = 0;
			// From Top down
			emptySpace = 0;
			// Counts consecutive empty rows from the top and stops at the first row with at least
			// SHRINKTHRESHOLD fully black pixels.
			for (int row = 0; row < (r.height-stopPoint); row++) {
				int rgb = 0;
				
				// Non-short-circuit &; the loop ends once enough black pixels are seen.
				for (int i = 0; (i<(r.width)) & (rgb < SHRINKTHRESHOLD) ; i++) {
					
						// A pixel counts as black only when its RGB is exactly zero; alpha is
						// masked off.
						rgb += (((subImg.getRGB(i,row) & 0x00FFFFFF) == 0)?1:0);
						
				}
					
				if (rgb >= SHRINKTHRESHOLD) {
					break;
				}
				
				emptySpace++;
			}
			
			// If the empty space we counted was above the minResult threshold
			// we will remove that line, meaning subtract a height and add
			// y to shift the search area down.
			 
			if (emptySpace - minResult > 1) {
				r.height--;
				// Moves the top edge down one pixel while keeping the bottom edge fixed.
				r.y++;
				
				removedCnt++;
			}
			
			// Update subImage
			subImg = ImageUtils.getSubImage(img,r);
			
			// From Bottom up
			emptySpace = 0;
			for (int row=(r.height-1); row>stopPoint; row--) {
				int rgb = 0;
				for(int i=0; (i<r.width) & (rgb<SHRINKTHRESHOLD); i++) {
					rgb += (((subImg.getRGB(i,row)& 0x00FFFFFF) == 0)?1:0);
				}
				
				if (rgb >= SHRINKTHRESHOLD) {
					break;
				}
				
				emptySpace++;
			}
			
			// shrink height only
			if (emptySpace - minResult > 1) {
				r.height--;
				removedCnt++;
			}

			subImg = ImageUtils.getSubImage(img, r);
			
			// Next From Left to Right
			emptySpace = 0;
			for (int col = 0; col < (r.width-stopPoint); col++) {
				int rgb = 0;
				
				for (int i = 0; (i<r.height) & (rgb < SHRINKTHRESHOLD); i++) {
					rgb += (((subImg.getRGB(col,i) & 0x00FFFFFF) == 0)?1:0);
				}
				
				if (rgb >= SHRINKTHRESHOLD) {
					break;
				}
				
				emptySpace++;
			}
			
			if (emptySpace - minResult > 1 ) {
				r.x++;
				r.width--;
				
				removedCnt++;
			}
			
			
			// fromR to L
			subImg = ImageUtils.getSubImage(img,r);
			
			emptySpace = 0;
			for (int col = r.width-1; col > stopPoint; col--) {
				int rgb = 0;
				for (int i = 0; (i<r.height) & (rgb < SHRINKTHRESHOLD); i++) {
					rgb += (((subImg.getRGB(col,i) & 0x00FFFFFF) == 0)?1:0);
				}
				
				if (rgb >= SHRINKTHRESHOLD) {
					break;
				}
				
				emptySpace++;
			}
			
			if (emptySpace - minResult > 1) {
				r.width--;
				removedCnt++;
			}
			
			// The loop repeats while any edge moved, one pixel per edge per pass. Each pass cuts
			// four new sub-images.
			if (removedCnt <=0) {
				tryAgain = false;
			} 
		} // end while
		
		logger.fine("Shrunken search rectangle is " + r);
		
		return r;
	}

	
	/**
	 * Compares generated ellipses of several sizes against the search area
	 * and returns the best fit, or null if none is within MAXPERCENTDIFF.
	 * 
	 * @param img
	 * @param searchArea
	 * @param esize
	 * @param logger
	 * @param redoWithLargest
	 * @return the best fit or null
	 */
	private static BestImageFit findBestAlignmentDotFit( BufferedImage img, Rectangle searchArea, float esize, Logger logger, boolean redoWithLargest) {

		float ppp = AlignmentDot.calcPPP(img);
		
		// SearchArea Size
		int minSize = AlignmentDot.calcMinSize(ppp, esize);
		int maxSize = AlignmentDot.calcMaxSize(ppp, esize);
		
		// Fits found here are relative to this sub-image; callers offset them by searchArea.
		BufferedImage currentSubImg = ImageUtils.getSubImage(img, searchArea);
		
		BestImageFit currentAlignmentBestFit = null;
		
		// Maximum pixel difference passed to the fit search
		long trackingDiff = Long.MAX_VALUE - 3;
		
		List<Integer> sizes = null;
		Integer currentSize;
		
		sizes = new ArrayList<Integer>();
		
		// Start with the half point of the min & max sizes
		int bar = 0;
		// Sizes are tried from the middle outward, e.g. 55, 56, 54, 57, 53 ... for min 50 and max
		// 59, so a likely size finding a perfect fit returns early.
		int ebar = minSize + ((maxSize-minSize)/2);
		sizes.add(new Integer(ebar));
		
		int offset = 1;
		
		// Creates a list of sizes going from ebar outwards in both
		// directions until both the min and max sizes are reached.
		while (sizes.size()!=bar) {
			bar = sizes.size();
			if ((ebar+offset)<= maxSize) {
				sizes.add(new Integer(ebar+offset));
			};
			if ( (ebar-offset) >= minSize) {
				sizes.add(new Integer(ebar-offset));
			}
			offset++;
		}
			
			
		// Now iterate through the list of possible sizes based on 
		// the guessed at ellipse.
		// A Pad of 0 or up to (8 - Size%8) is required
		int pad = 0;
		for (Iterator<Integer> it = sizes.iterator(); it.hasNext(); ) {
			currentSize = it.next();
			int size = currentSize.intValue();
		
			// we start 3 under the calculated size and go up to 3 over
			// to account for scaling errors
			for (int growDirection =size-3; growDirection <= size+3; growDirection++) {
				
				// if the size is not evenly divisible by 8 then 
				// we need to add a pad to the side of the array
				// to keep its width a multiple of 8
				if (size%8 > 0) {
					// For size 54 the pad is 8 - 6 = 2, making the image width 54 + 32 + 2 = 88, a
					// multiple of 8 because 2*BORDER is 32.
					pad = 8 - (size%8);
				}else {
					pad = 0;
				}
				
				BufferedImage el = AlignmentDot.createEllipse(size, growDirection, AlignmentDot.BORDER, pad);
				
				// For each of those new ellipses we compare them against
				// the search area.  If they are better than the current
				// ellipse we will keep them, otherwise we will dump them
		
				BestImageFit	nfits = null;
				try {
					 nfits =
						ImageUtils.findBestFit(currentSubImg, el, trackingDiff);
				}catch(Exception ex) {
					logger.log(Level.WARNING, "Exception on a best fit, will ignore and continue trying: " + ex.getMessage());
					ex.printStackTrace();
				}
				
				if (nfits != null) {
					// The pad is stored with the fit so the constructor can take it off the
					// bounds.
					nfits.setPad(pad);
					

					if (currentAlignmentBestFit == null) {
						currentAlignmentBestFit = nfits;
						logger.finer("Assigned first fit " + currentAlignmentBestFit + " on " + size + "," + growDirection);

					} else if (nfits.getPixelDiff() < currentAlignmentBestFit.getPixelDiff()) {
						// We already have a current best so we keep the new one only if it is better
						currentAlignmentBestFit = nfits;
						logger.finer("Found better fit " + currentAlignmentBestFit + " on " + size + "," + growDirection);
					}
					
					// A "perfect" fit cannot be improved upon
					if (currentAlignmentBestFit.getPixelDiff() == 0) {
						logger.fine("Perfect fit returning");
						return currentAlignmentBestFit;
					}
					
				}else {
					logger.finest("CurrentBestFit was null for " + size + "," + growDirection);
				}
			}
		}
		
		if (currentAlignmentBestFit == null) {
			logger.warning("BestFit was null!");
			return null;
		}
		
		// A fit is accepted only below 6% difference; otherwise null is returned even though a
		// best fit was found.
		if (currentAlignmentBestFit.getDiffPercent() < MAXPERCENTDIFF) {
			
			logger.info("Returning Best Fit: " + currentAlignmentBestFit);
			
			return currentAlignmentBestFit;
		}
		
		logger.warning("BIF '" + currentAlignmentBestFit + "' did not match withen " + MAXPERCENTDIFF + " returning null");

		return null; 
	}
	
	

	private static BufferedImage createEllipse(int height, int width, int border, int pad) {
		
		// The first parameter is the image width and the second the height, despite their names;
		// the pad widens only the left side.
		BufferedImage ellipse = new BufferedImage(height+2*border + pad, width+2*border, BufferedImage.TYPE_BYTE_BINARY);
		
		Graphics2D g2d = ellipse.createGraphics();
		
		// Clear the rectangle background
		g2d.setColor(Color.white);
		g2d.fillRect(0,0, height + 2*border + pad, width + 2*border);
		// And then the ellipse
		g2d.setColor(Color.black);
		Ellipse2D elip2d = new Ellipse2D.Float(border + pad,
											   border,
											   height, 
											   width);
		g2d.fill(elip2d);
		
		return ellipse;
	}

	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput oi) throws IOException,
			ClassNotFoundException {
		
		// The leading version byte must match the one written by writeExternal; only version 0 is
		// read.
		byte cVer =oi.readByte();
		
		switch(cVer) {
			case 0 :
				_bounds = (Rectangle)oi.readObject();
				_center = (Point)oi.readObject();
				_matchPercent = oi.readFloat();
				break;
			default :
				throw new ClassNotFoundException( "AlignmentDot does not know about class version " + cVer);
		}
	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput oo) throws IOException {
		
		// The Current Class Version.
		oo.writeByte(0);
		
		
		// The field order here must match the read order in readExternal.
		oo.writeObject(_bounds);
		oo.writeObject(_center);
		oo.writeFloat(_matchPercent);
	}
	
}
