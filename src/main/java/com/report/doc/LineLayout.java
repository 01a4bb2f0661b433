/*
 * Holds the items of one paragraph line (text Blocks, DocElements, spacers) and paints them across
 * the line or, when vertical is set, down a column. measure sums item advances into naturalWidth,
 * and fit or fitDefault may then split text runs into smaller Blocks and insert SpacedRun or
 * Spacer items to spread the spare width. paint draws the owner paragraph's label or prefix,
 * records headings with the document context, and hands off to paintHorizontal or paintVertical,
 * which walk the items and move a running coordinate by each item's size.
 */
package com.report.doc;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import com.hg.util.TextUtils;

/**
 * A single laid-out line of a paragraph, painted either horizontally
 * or vertically.
 */
public class LineLayout {
	public int renderer = 0;
	/**
	 * Y coordinate used by paint; in vertical mode it is the right edge of the column, which spans
	 * position - lineHeight to position.
	 */
	public int position = 0;
	/**
	 * Extra shift added, together with indent, to the starting coordinate in both paint
	 * directions.
	 */
	public int offset = 0;
	public int lineHeight = 20;
	/**
	 * Sum of item advances written by measure; fitting spreads width minus this value over the
	 * gaps.
	 */
	public int naturalWidth = 0;
	public boolean enabled = false;
	public boolean vertical = false;
	public String textAlign = "justify"; 
	
	/**
	 * Can hold Block, DocElement (including HorizontalRule) and NonTextShapeG entries, plus
	 * SpacedRun and Spacer entries after fitting.
	 */
	public ArrayList items = new ArrayList();
	public DocParagraph owner;
	
	public int indent = 0;
	
	public LineLayout(DocParagraph owner, ArrayList items, int lineHeight, int width, boolean vertical) {
		super();
		this.owner = owner;
		// Keeps the caller's list itself; vertical fitting inserts spacers into that same list,
		// while horizontal fitting replaces the field with a new list.
		this.items = items;
		this.lineHeight = lineHeight;
		this.naturalWidth = width;
		this.vertical = vertical;
	}
	
	public LineLayout(DocParagraph owner, ArrayList items, int lineHeight, int width) {
		this(owner, items, lineHeight, width, false);
	}
	
	public void paint(Graphics2D g, int offset) {
		// The offset parameter is the starting coordinate along the line, separate from the offset
		// field, which paintHorizontal and paintVertical add later.
		this.paintAt(g, offset, position);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<items.size();i++) {
			Object o = items.get(i);
			// Only text Blocks contribute; elements and spacers add nothing, and the joined text
			// is trimmed.
			if (o instanceof Block) {
				sb.append(((Block)o).text);
			}
		}
		return sb.toString().trim();
	}
	
	private void paintAt(Graphics2D g, int offset, int y) {
		int x = offset; 
		// The label or prefix is drawn before the empty check, so a line with no items still shows
		// it; in vertical mode the rectangle's axes are swapped, lineHeight wide and owner.width
		// tall.
		if (owner.labelFont != null || owner.prefix.length() > 0) {
			if (vertical) {
				TextPainter.draw(g, owner.context, new Rectangle(y - lineHeight, x + owner.leftOffset, lineHeight, owner.width), owner.labelFont, owner.prefix);
			} else {
				TextPainter.draw(g, owner.context, new Rectangle(x + owner.leftOffset, y, owner.width, lineHeight), owner.labelFont, owner.prefix);
			}
		}
		if (items.size() == 0) 
			return;
		if (owner.headingLevel > 0) {
			// The point is recorded in device units, through g's transform. The page passed is
			// pageNumber - 1.
			Point2D p = g.getTransform().transform(new Point2D.Double(x, y), null);
			owner.context.recordHeading(owner, owner.context.pageNumber-1, (int) p.getX(), (int) p.getY());
			// Heading lines also store the paragraph's text as the context's current heading.
			owner.context.heading = owner.toString();
		}
		if (vertical) {
			// paintVertical takes the line position first and runs x down the column.
			paintVertical(g, y, x);
		} else {
			paintHorizontal(g, x, y);
		}
	}
	
	/*
	 * renders y as horizontal position.
	 */
	private void paintVertical(Graphics2D g, int y, int _offset) {
		Graphics2D g1;
		// x advances down the column from indent plus both offsets; when an element's
		// verticalAlign is null, xoff keeps the value from the previous element.
		int xoff, x = indent + _offset + offset;
		xoff = 0;
		for (int i=0;i<items.size();i++) {
			Object o = items.get(i);
			// NonTextShapeG wrappers are measured and painted through their content.
			if (o instanceof NonTextShapeG)
				o = ((NonTextShapeG)o).content;
			if (o instanceof Block) {
				// The column spans y - lineHeight to y. Line spacing applies only outside headings.
				x += ((Block)o).paintVertical(g, y - lineHeight, x, lineHeight, owner.headingLevel == 0 ? owner.lineSpacing : 0);
			} else if (o instanceof DocElement) {
				DocElement element = (DocElement) o;
				Point wh = element.getSize();
				// Across the column xoff uses the element's width wh.x minus line spacing;
				// lineHeight 30, width 10 and spacing 4 give 16 for top and 8 for center.
				if (element.verticalAlign != null) {
					if (element.verticalAlign.equals("top"))
						xoff = lineHeight - wh.x - owner.lineSpacing;
					else if (element.verticalAlign.equals("center"))
						xoff = (lineHeight - wh.x - owner.lineSpacing) / 2;
					else
						xoff = 0;
				}
				if (element.rotation == 0) {
					if ("around".equals(element.verticalAlign) ||
							"front".equals(element.verticalAlign) ||
							"back".equals(element.verticalAlign)) {
						// These three placements start at y plus line spacing, past the column's
						// right edge, instead of inside the column.
						g1 = (Graphics2D) g.create(y + owner.lineSpacing, x, element.width + 1, element.height + 1);
						element.paint(g1);
						g1.dispose();
					} else {
						// The extra pixel on each size keeps the right and bottom edge pixels
						// inside the clip.
						g1 = (Graphics2D) g.create(y - lineHeight + xoff, x, element.width + 1, element.height + 1);
						element.paint(g1);
						g1.dispose();
					}
				} else {
					Point p = null;
					if ("around".equals(element.verticalAlign))
						p = new Point(y + owner.lineSpacing, x);
					else if ("front".equals(element.verticalAlign)) 
						p = new Point(y + owner.lineSpacing, x);
					else if ("back".equals(element.verticalAlign)) 
						p = new Point(y + owner.lineSpacing, x);
					else
						p = new Point(y - wh.x + xoff, x);
					// side of a square that holds the element at any rotation
					int s = (int) Math.ceil(
							Math.pow(
							Math.pow(element.width, 2) + Math.pow(element.height, 2), 
							0.5));
					// The square is centred on the unrotated box: for a 30 by 40 element s is 50,
					// so when getSize matches width and height the clip starts 10 and 5 pixels
					// before p, the rotation turns about the square's centre, and the translate
					// moves the element back to the middle.
					g1 = (Graphics2D) g.create(p.x - (s - wh.x)/2, p.y - (s - wh.y)/2, s, s);
					g1.transform(AffineTransform.getRotateInstance(Math.toRadians(element.rotation), s/2, s/2));
					g1.translate((s - element.width)/2, (s - element.height)/2);
					element.paint(g1);
					g1.dispose();
				}
				// A rule is painted again by its own paintAt, shifted across the column by its
				// bounds and xoff.
				if (o instanceof HorizontalRule) {
					HorizontalRule rule = (HorizontalRule)o;
					Rectangle r = HorizontalRule.getBounds(rule);
					if (rule.verticalAlign != null) {
						if (rule.verticalAlign.equals("top"))
							xoff = lineHeight - r.height - owner.lineSpacing;
						else if (rule.verticalAlign.equals("center"))
							xoff = (lineHeight - r.height - owner.lineSpacing) / 2;
						else
							xoff = 0;
					}
					rule.paintAt(g, y - r.width + xoff, x);
				}
				// Elements advance the column by their height.
				x += wh.y;
			}
		}
	}
	
	private void paintHorizontal(Graphics2D g, int _offset, int y) {
		Graphics2D g1;
		int xoff, x = indent + _offset + offset;
		xoff = 0;
		for (int i=0;i<items.size();i++) {
			Object o = items.get(i);
			if (o instanceof NonTextShapeG)
				o = ((NonTextShapeG)o).content;
			if (o instanceof Block) {
				// Blocks wrapped "around" move down by their height minus lineHeight plus the line
				// spacing. Other blocks get the line spacing only outside headings and when the
				// line has more than one item.
				if (((Block)o).wrap.equals("around")) {
					((Block)o).paintAt(g, x, y + (int)((Block)o).getBounds().getHeight() - lineHeight + owner.lineSpacing, lineHeight, owner.lineSpacing);
				} else {
					((Block)o).paintAt(g, x, y, lineHeight, owner.headingLevel == 0 && items.size() > 1 ? owner.lineSpacing : 0);
				}
				// x advances by the block's bounds width, whichever branch painted it.
				x += ((Block)o).getBounds().getWidth();
			} else if (o instanceof DocElement) {
				if (o instanceof HorizontalRule)
					((HorizontalRule)o).wrapped = false;
				DocElement element = (DocElement) o;
				Point wh = element.getSize();
				if (element.verticalAlign != null) {
					// For a 20-high line and an 8-high element, top gives xoff 12 so the element's
					// top sits at y, center gives 6, and anything else leaves 0 so its bottom
					// meets y + lineHeight.
					if (element.verticalAlign.equals("top"))
						xoff = lineHeight - wh.y;
					else if (element.verticalAlign.equals("center"))
						xoff = (lineHeight - wh.y) / 2;
					else
						xoff = 0;
				}
				if (element.rotation == 0) {
					// around and back both put the element's top at y plus line spacing.
					if ("around".equals(element.verticalAlign)) {
						g1 = (Graphics2D) g.create(x, y + owner.lineSpacing, element.width + 1, element.height + 1);
						element.paint(g1);
						g1.dispose();
					} else if ("front".equals(element.verticalAlign)) {
						// "front" places the element's bottom edge at y + lineSpacing.
						g1 = (Graphics2D) g.create(x, y + owner.lineSpacing - element.height, element.width + 1, element.height + 1);
						element.paint(g1);
						g1.dispose();
					} else if ("back".equals(element.verticalAlign)) {
						g1 = (Graphics2D) g.create(x, y + owner.lineSpacing, element.width + 1, element.height + 1);
						element.paint(g1);
						g1.dispose();
					} else {
						g1 = (Graphics2D) g.create(x, y + lineHeight - element.height - xoff, element.width + 1, element.height + 1);
						element.paint(g1);
						g1.dispose();
					}

				} else {
					Point p = null;
					if ("around".equals(element.verticalAlign))
						p = new Point(x, y + owner.lineSpacing);
					else if ("front".equals(element.verticalAlign)) 
						p = new Point(x, y + owner.lineSpacing - element.height);
					else if ("back".equals(element.verticalAlign)) 
						p = new Point(x, y + owner.lineSpacing);
					else
						p = new Point(x, y + lineHeight - wh.y - xoff);
					// side of a square that holds the element at any rotation
					int s = (int) Math.ceil(
							Math.pow(
							Math.pow(element.width, 2) + Math.pow(element.height, 2), 
							0.5));
					g1 = (Graphics2D) g.create(p.x - (s - wh.x)/2, p.y - (s - wh.y)/2, s, s);
					g1.transform(AffineTransform.getRotateInstance(Math.toRadians(element.rotation), s/2, s/2));
					g1.translate((s - element.width)/2, (s - element.height)/2);
					element.paint(g1);
					g1.dispose();
				}
				if (o instanceof HorizontalRule) {
					HorizontalRule rule = (HorizontalRule)o;
					Rectangle r = HorizontalRule.getBounds(rule);
					if (rule.verticalAlign != null) {
						if (rule.verticalAlign.equals("top"))
							xoff = lineHeight - r.height;
						else if (rule.verticalAlign.equals("center"))
							xoff = (lineHeight - r.height) / 2;
						else
							xoff = 0;
					}
					// yOffset is cast before dividing, so integer division halves it: 5.7 becomes
					// 5, then 2.
					rule.paintAt(g, x, y + lineHeight - r.height - xoff - (int)rule.yOffset / 2);
				}
				// Elements advance x by their width from getSize.
				x += wh.x;
			}
		}
	}
	
	/**
	 * "Fits" this layout to a specific width by filling it with blanks. The natural width is kept.
	 *   
	 * @param width int
	 * @param from int
	 */
	public void fit(int width, int from, String textAlign) {
		// With separate false, splittable runs break into single characters before the blanks are
		// spread.
		fitWithSeparator(width, from, textAlign, false);
	}
	
	/**
	 * Items before from are copied unchanged and get no blanks; text splitting happens only for
	 * horizontal lines, so vertical lines only receive inserted blanks.
	 */
	private void fitWithSeparator(int width, int from, String textAlign, boolean separate) {
		// no fitting for an unbounded width:
		if (width > 1073741823)
			return;
		// Nothing past from means there is nothing to fit.
		if (items.size() <= from)
			return;
		boolean wide;
		if (!vertical) {
			ArrayList div = new ArrayList();
			wide = false;
			if (from > 0)
				for (int i=0;i<from;i++)
					div.add(items.get(i));
			for (int i=from;i<items.size();i++) {
				if (items.get(i) instanceof Block) {
					Block run = (Block)items.get(i);
					if (run.isSplittable()) {
						// wide records that some run held a tab; such lines skip the
						// wide-character split below.
						if (splitRun(div, run, separate))
							wide = true;
					} else {
						div.add(run);
					}
				}
				else
					div.add(items.get(i));
			}
			items = div;
			// If splitting left a single Block, it is split again into single characters so there
			// are gaps to widen.
			if (items.size() == from + 1 && (items.get(from) instanceof Block)) {
				// one large run:
				Block run = (Block)items.get(from);
				if (run.isSplittable()) {
					items.remove(from);
					if (splitRun(items, run, false))
						wide = true;
				}
			}
			// Width 300, naturalWidth 100 and three fitted items give 100 per gap, more than a
			// line height of 20, so the split below runs and the spare width is spread over more
			// gaps.
			if (((double)(width - naturalWidth) / (double)(items.size() - from - 1) > this.lineHeight) && !wide) {
				// gaps wider than a line height: split off every character above '\u00ff'
				div = new ArrayList();
				if (from > 0)
					for (int i=0;i<from;i++)
						div.add(items.get(i));
				for (int i=from;i<items.size();i++)
					if (items.get(i) instanceof Block)
						if (((Block)items.get(i)).isSplittable()) {
							Block run = (Block)items.get(i);
							int k = 0;
							for (int j=0;j<run.text.length();j++) {
								if (run.text.charAt(j) > '\u00ff') {
									if (k < j)
										div.add(new Block(run, run.text.substring(k, j)));
									div.add(new Block(run, String.valueOf(run.text.charAt(j))));
									k = j+1;
								}
							}
							if (k < run.text.length())
								div.add(new Block(run, run.text.substring(k)));
						} else
							div.add(items.get(i));
					else
						div.add(items.get(i));
				items = div;
			}
		}
		// At least two fitted items are needed to have a gap.
		if (items.size() <= from+1)
			return;
		double blankWidth = (double)(width - naturalWidth) / (double)(items.size() - from - 1);
		// A line that is already full or too long gets no blanks.
		if (blankWidth <= 0)
			return;
		Object o;
		// This local offset shadows the field and carries fractional pixels from gap to gap.
		double offset = 0;
		// When a blank is inserted after item i the size grows by one and i steps by two, skipping
		// the new blank; otherwise it steps by one, and the bound keeps any blank from following
		// the last item.
		for (int i=from, n=items.size();i<items.size()-1;i+=1+items.size()-n, n=items.size()) {
			// Fractions add up until a whole pixel is due: blankWidth 2.4 gives gaps of 2, 2, then
			// 3, with 0.2 carried on.
			offset += (blankWidth - (int)blankWidth);
			// Below one pixel per gap, a blank is inserted only where the carried fraction has
			// reached 1.
			if ((int)blankWidth > 0 || offset >= 1) {
				o = items.get(i);
				if (o instanceof Block) {
					// a run ending in a tab loses the tab:
					Block block = (Block) o;
					if (block.text.endsWith("\t")) {
						block.text = block.text.substring(0, block.text.length() - 1);
						// The removed tab is replaced by a width taken from the block's font,
						// added to the gap width.
						items.add(i+1, new SpacedRun(block, textAlign, (int)blankWidth + (offset >= 1 ? (int)offset : 0) + 
								block.getFont(block.getFont(), Block.getRenderContext()).getWidth()));
					} else {
						items.add(i+1, new SpacedRun(block, textAlign, 
								(int) blankWidth + (offset >= 1 ? (int)offset : 0)));
					}
					if (offset >= 1) {
						offset -= (int) offset;
					}
				} else {
					Spacer spacer = new Spacer(owner.context, (int)blankWidth, 1);
					// the accumulated fraction widens the spacer:
					if (offset >= 1) { 
						spacer.width += (int)offset;
						offset -= (int) offset;
					}
					// In vertical lines the spacer's dimensions are swapped through setSize, and
					// it is added only if its height is positive.
					if (vertical) {
						spacer.setSize(spacer.height, spacer.width);
						if (spacer.height > 0)
							items.add(i+1, spacer);
					}
					else
						items.add(i+1, spacer);
				}
			}
		}		
	}
	
	public void fitDefault(int width, int from) {
		// Word-level variant: separate true splits runs at digit and letter sequences and at split
		// characters, and passes an empty text alignment.
		fitWithSeparator(width, from, "", true);
	}
	
	/**
	 * Recomputes naturalWidth from scratch; fitting reads it, so the value left here decides the
	 * spare width.
	 */
	public void measure() {
		int width = 0;
		if (vertical) {
			for (int i=0;i<items.size();i++) {
				Object o = items.get(i);
				if (o instanceof NonTextShapeG)
					o = ((NonTextShapeG)o).content;
				if (o instanceof Block) {
					Block block = ((Block)o);
					if (block.text.length() > 0) {
						Rectangle2D bounds = block.getBounds();
						// In a column a wide first character advances by the bounds width and any
						// other text by its height; empty Blocks add nothing.
						if (Block.isWideChar(block.text.charAt(0))) {
							width += bounds.getWidth();
						} else {
							width += bounds.getHeight();
						}
					}
				} else if (o instanceof DocElement) {
					// Elements advance a column by their height and a horizontal line by their
					// width.
					Point wh = ((DocElement)o).getSize();
					width += wh.y;
				}
			}
			this.naturalWidth = width;
			return;
		}
		for (int i=0;i<items.size();i++) {
			Object o = items.get(i);
			if (o instanceof NonTextShapeG)
				o = ((NonTextShapeG)o).content;
			if (o instanceof Block) {
				width += ((Block)o).getBounds().getWidth();
			} else if (o instanceof DocElement) {
				Point wh = ((DocElement)o).getSize();
				width += wh.x;
			}
		}
		this.naturalWidth = width;
	}
	
	/**
	 * Splits a Block run into pieces that are added to div. Each piece keeps
	 * the run's attributes.
	 * 
	 * @param div
	 * @param run
	 * @param separate If true, splits at digit and letter sequences and at split characters,
	 * 		else into single characters.
	 * @return true if the run contained tabs and was split at them, else false
	 */
	private boolean splitRun(ArrayList div, Block run, boolean separate) {
		// Tabs come first: each piece ends just after a tab, so "a\tb\tc" gives "a\t", "b\t", "c",
		// and true is returned without word splitting.
		if (run.text.indexOf('\t') >= 0) {
			int k = 0;
			for (int j=0;j<run.text.length();j++) {
				if (run.text.charAt(j) == '\t') {
					div.add(new Block(run, run.text.substring(k, j+1)));
					k = j+1;
				}
			}
			if (k < run.text.length())
				div.add(new Block(run, run.text.substring(k)));
			return true;
		}
		int k;
		if (separate) {
			k = 0;
			// word is set inside a digit sequence and num inside an ASCII-letter sequence; a digit
			// sequence goes on through digits, '.' and ',', a letter sequence through letters,
			// digits and '_', unless a split test below matches, and the first character that ends
			// a sequence flushes the text before it as a piece.
			boolean word = false;
			boolean num = false;
			for (int j=0;j<run.text.length();j++) {
				char c = run.text.charAt(j);
				if (!num && !word && TextUtils.isDigit(c)) {
					if (k < j) {
						div.add(new Block(run, run.text.substring(k, j)));
					}
					k = j;
					word = true;
				} else if (!num && TextUtils.isAsciiLetter(c)) {
					if (k < j) {
						div.add(new Block(run, run.text.substring(k, j)));
					}
					k = j;
					num = true;
				} else if (word && !TextUtils.isDigit(c) && c != '.' && c != ',') {
					if (k < j) {
						div.add(new Block(run, run.text.substring(k, j)));
					}
					word = false;
					k = j;
				} else if (num && !TextUtils.isAsciiLetter(c) && c != '_' && !TextUtils.isDigit(c)) {
					if (k < j) {
						div.add(new Block(run, run.text.substring(k, j)));
					}
					num = false;
					k = j;
				} else if (
						DocParagraph.isSplitBefore(c)) {
					// previous word:
					if (k < j) {
						div.add(new Block(run, run.text.substring(k, j)));
					}
					k = j;
				} else if (!word && 
						DocParagraph.isSplitAfter(c)) {
					// next word:
					if (k < j+1) {
						div.add(new Block(run, run.text.substring(k, j+1)));
					}
					k = j + 1;
				}
			}
			// The remaining tail becomes the last piece.
			if (k < run.text.length())
				div.add(new Block(run, run.text.substring(k)));			
		} else {
			// one piece per character:
			for (int j=0;j<run.text.length();j++) {
				div.add(new Block(run, String.valueOf(run.text.charAt(j))));
			}
		}
		// false tells the caller that no tab split happened.
		return false;
	}
}
