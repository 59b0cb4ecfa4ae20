/*
 * Lays out and paints a graph cell's optional icon and multi-line text, and reports where the text
 * and the icon sit inside the cell. measureLines splits the cell text at line breaks into TextLine
 * measurements and stores them on the cell, as a bare TextLine or as a list. It also sets the cell
 * size from those lines plus the icon and the insets. paint, layoutContent and the bounds methods
 * read the stored lines back, so measureLines must run first for their results to be current. A
 * focused cell and a highlight state, set together through updateSelection, are shared with paint,
 * which draws a highlight behind the matched characters.
 */
package com.zendeno.frontend.graph.view;

import app.canvas.ClientOptions;
import app.canvas.GraphCell;
import app.canvas.Strokes;
import app.geom.Bounds;
import app.geom.Rect;

import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.welneria.framework.gui.quicksearch.TextMatcher;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.Icon;

class CellTextRenderer extends ClientOptions implements GraphCell.Renderer, GraphCell.BoundsProvider {
	/**
	 * Cell whose text gets the highlight in paint; paint compares it by identity with the cell
	 * being painted.
	 */
	private GraphCell focusedCell;
	/**
	 * Match range in the focused cell's text; paint reads its start and end as character offsets
	 * into the whole text, counting one character per line break.
	 */
	private TextMatcher.HighlightState selection;

	/**
	 * Replaces focus and selection together and returns whether a cell was focused before this
	 * call, whatever the new values are.
	 */
	public boolean updateSelection(GraphCell focusedCell, TextMatcher.HighlightState selection) {
		boolean oldFocus = this.focusedCell != null;
		this.focusedCell = focusedCell;
		this.selection = selection;
		return oldFocus;
	}

	@Override
	public void computeBounds(GraphCell cell, Rectangle2D result) {
		Bounds bounds = cell.getBounds();
		// A negative width or height marks result as empty, so it is overwritten with the cell
		// bounds; otherwise it grows to the union of both. Example: result (0,0,10,10) and cell
		// (5,5,10,10) give (0,0,15,15).
		if (result.getWidth() < 0 || result.getHeight() < 0) {
			result.setRect(bounds.x, bounds.y, bounds.width, bounds.height);
		} else {
			result.setFrameFromDiagonal(
					Math.min(bounds.x,result.getX()),
					Math.min(bounds.y,result.getY()),
					Math.max(bounds.x+bounds.width,result.getX()+result.getWidth()),
					Math.max(bounds.y+bounds.height,result.getY()+result.getHeight()));
		}
	}

	/**
	 * Measurements of one line: width from the font's string bounds, ascent and descent from a
	 * TextLayout, all taken in the same render context.
	 */
	static class TextLine {
		double width;
		float ascent;
		float descent;
		String text;

		/**
		 * TextLayout rejects an empty string, which is why measureLines replaces empty lines with
		 * a space before building one.
		 */
		TextLine(String text, Font font, FontRenderContext frc) {
			this.text = text;
			TextLayout textLayout = new TextLayout(text, font, frc);
			width = font.getStringBounds(this.text, frc).getWidth();
			ascent = textLayout.getAscent();
			descent = textLayout.getDescent();
		}
	}

	/**
	 * Paints the icon and the text lines, highlighting the current selection in the focused cell.
	 */
	@Override
	public void paint(GraphCell cell, Graphics2D g2, double x, double y, double width, double height) {
		// Width within which each text line is aligned in paint.
		double w;

		// With an icon, w becomes the widest text line's width; without one, it is the paint width
		// minus the left and right insets.
		if (cell.getIcon() != null) { // icon
			// compute offset w.r.t. bounds
			double[] offset = layoutIconOffset(cell, LayoutScratch.get().offsets);
			paintIcon(g2, cell.getIcon(), x + offset[0], y + offset[1]);

			measureContent(cell, offset); // measureContent into offset
			// Copied out now, because layoutTextOffset below overwrites the same thread-local
			// array.
			w = offset[0];
		} else {
			Insets ins = cell.getInsets() == null ? GraphCell.DEFAULT_INSETS : cell.getInsets();
			w = width - (ins.left + ins.right);
		}

		// Color, font and stroke are saved here and restored at the end; text is only drawn when
		// the cell has a text color.
		if (cell.getText().length() > 0) {
			Color col = g2.getColor();
			Font f = g2.getFont();
			Stroke s = g2.getStroke();
			Color oldColor = cell.getTextColor();
			if (oldColor != null) {
				g2.setColor(oldColor);
			}
			g2.setFont(cell.getFont());
			g2.setStroke(Strokes.DEFAULT);

			if (oldColor != null) {
				// Lines stored by measureLines: a list for several lines, a single TextLine for
				// one; any other value draws nothing.
				Object lines = cell.getTextLines();
				if (lines instanceof ArrayList) {
					// compute text starting offset
					double[] toff = layoutTextOffset(cell,
							LayoutScratch.get().offsets);
					double tx = x + toff[0];
					double ty = y + toff[1];
					double dx = 0, dy = 0;
					double ww = 0;
					int lineStart = 0;
					for (int i = 0; i < ((ArrayList<?>) lines).size(); ++i) {
						TextLine tl = (TextLine) ((ArrayList<?>) lines).get(i);
						// The baseline lies one ascent below the line's top; the descent is added
						// after drawing, so the next line starts just beneath this one.
						dy = tl.ascent;
						ty += dy;

						// Alignment 0 keeps the line at the left, 1 centers it within w, and 2
						// aligns its right edge; other values keep the previous dx. Example: w 100
						// and a line width of 40 give dx 30 for 1 and 60 for 2.
						switch (cell.getTextAlignment()) {
							case 0:
								dx = 0;
								break;
							case 1:
								dx = (w - tl.width) / 2.0;
								break;
							case 2:
								dx = w - tl.width;
								break;
						}

						// highlight selection region
						if (cell == focusedCell && selection.getStart() >= lineStart && selection.getStart() < lineStart + tl.text.length()) {
							FontMetrics fm = g2.getFontMetrics(cell.getFont());
							String selStart = tl.text.substring(0, selection.getStart() - lineStart);
							String selEnd = tl.text.substring(0, Math.min(selection.getEnd() - lineStart, tl.text.length()));
							int selectionStartX = fm.stringWidth(selStart);
							int selectionEndX = fm.stringWidth(selEnd);

							Color selectionColor = g2.getColor();
							g2.setColor(HighlightPainter.HIGHLIGHT_COLOR);
							// The box starts one pixel above the ascent, reaches past the maximum
							// descent, and is one pixel wider than the gap between the two prefix
							// widths.
							g2.fillRect((int) (tx + dx) + selectionStartX, (int) ty - fm.getAscent() - 1, selectionEndX - selectionStartX + 1, fm.getAscent() + fm.getMaxDescent() + 2);

							g2.setColor(selectionColor);
						}

						g2.drawString(tl.text, (float) (tx + dx), (float) (ty));
						ty += dy = tl.descent;

						// The underline spans the full width w from tx at the line's bottom edge,
						// whatever the alignment.
						if (cell.isUnderlined()) {
							Line2D.Double l = LayoutScratch.get().line;
							l.x1 = tx;
							l.y2 = ty;
							l.y1 = ty;
							l.x2 = tx + w;
							g2.draw(l);
						}

						// The added one counts the line break that measureLines removed, so
						// lineStart keeps matching the offsets in the whole text.
						lineStart += tl.text.length() + 1;
					}
				} else if (lines instanceof TextLine) {
					// compute text starting offset
					double[] toff = layoutTextOffset(cell,
							LayoutScratch.get().offsets);
					double tx = x + toff[0];
					double ty = y + toff[1];
					double dx = 0, dy = 0;
					double ww = 0;
					TextLine tl = (TextLine) lines;
					dy = tl.ascent;
					ty += dy;

					switch (cell.getTextAlignment()) {
						case 0:
							dx = 0;
							break;
						case 1:
							dx = (w - tl.width) / 2.0;
							break;
						case 2:
							dx = w - tl.width;
							break;
					}

					// highlight selection region
					if (cell == focusedCell) {
						FontMetrics fm = g2.getFontMetrics(cell.getFont());
						String selStart = tl.text.substring(0, selection.getStart());
						String selEnd = tl.text.substring(0, Math.min(selection.getEnd(), tl.text.length()));
						int selectionStartX = fm.stringWidth(selStart);
						int selectionEndX = fm.stringWidth(selEnd);

						Color color = g2.getColor();
						g2.setColor(HighlightPainter.HIGHLIGHT_COLOR);
						// Here the width is exactly the gap between the two prefix widths, with no
						// extra pixel.
						g2.fillRect((int) (tx + dx) + selectionStartX, (int) ty - fm.getAscent() - 1, selectionEndX - selectionStartX, fm.getAscent() + fm.getMaxDescent() + 2);

						g2.setColor(color);
					}

					g2.drawString(tl.text, (float) (tx + dx), (float) (ty));
					ty += dy = tl.descent;

					if (cell.isUnderlined()) {
						Line2D.Double l = LayoutScratch.get().line;
						l.x1 = tx;
						l.y2 = ty;
						l.y1 = ty;
						l.x2 = tx + w;
						g2.draw(l);
					}
				}
			}
			// Stroke and font are restored whenever there is text; color is restored only when it
			// was changed.
			g2.setStroke(s);
			g2.setFont(f);
			if (oldColor != null) {
				g2.setColor(col);
			}
		}
	}

	/**
	 * Example: x 10.75 and y 3.25 translate by (0.75, 0.25) and paint at (10, 3); the saved
	 * transform is put back so the shift does not carry into later painting.
	 */
	protected void paintIcon(Graphics2D g2, Icon icon, double x, double y) {
		AffineTransform t = g2.getTransform();
		// translate by the fractional part, the icon itself is painted at the integer position
		g2.translate(x - (int) x, y - (int) y);
		icon.paintIcon(null, g2, (int) x, (int) y);
		g2.setTransform(t);
	}

	/**
	 * Computes the union box of the text lines as {minX, minY, maxX, maxY} relative to the cell
	 * origin, using the same offsets and alignment as paint but drawing nothing. Returns null for
	 * empty text or when no stored lines are found.
	 */
	private double[] layoutContent(GraphCell cell, double w) {
		double[] rect = null;

		if (cell.getIcon() != null) { // icon
			// compute offset w.r.t. bounds
			double[] offset = layoutIconOffset(cell, LayoutScratch.get().offsets);
			measureContent(cell, offset); // measureContent into offset
			// As in paint, the widest line's width replaces w when there is an icon, and it is
			// read before the scratch array is reused.
			w = offset[0];
		} else {
			Insets ins = cell.getInsets() == null ? GraphCell.DEFAULT_INSETS : cell.getInsets();
			w = w - (ins.left + ins.right);
		}

		if (cell.getText().length() > 0) {
			Object lines = cell.getTextLines();
			if (lines instanceof ArrayList) {
				// compute text starting offset
				double[] toff = layoutTextOffset(cell,
						LayoutScratch.get().offsets);
				double tx = toff[0];
				double ty = toff[1];
				for (int i = 0; i < ((ArrayList<?>) lines).size(); ++i) {
					TextLine tl = (TextLine) ((ArrayList<?>) lines).get(i);
					double dx = 0;

					switch (cell.getTextAlignment()) {
						case 0:
							dx = 0;
							break;
						case 1:
							dx = (w - tl.width) / 2;
							break;
						case 2:
							dx = w - tl.width;
							break;
					}

					// The first line starts the box; each later line widens it, and every line
					// moves ty down by its full height.
					if (rect != null) {
						rect[0] = Math.min(rect[0], tx + dx);
						rect[1] = Math.min(rect[1], ty);
						rect[2] = Math.max(rect[2], tx + dx + tl.width);
						rect[3] = Math.max(rect[3], ty + tl.ascent + tl.descent);
					} else {
						rect = new double[]{tx + dx, ty, tx + dx + tl.width,
								ty + tl.ascent + tl.descent};
					}

					ty += tl.ascent + tl.descent;
				}
			} else if (lines instanceof TextLine) {
				// compute text starting offset
				double[] toff = layoutTextOffset(cell,
						LayoutScratch.get().offsets);
				double tx = toff[0];
				double ty = toff[1];
				double dx = 0;
				TextLine tl = (TextLine) lines;
				switch (cell.getTextAlignment()) {
					case 0:
						dx = 0;
						break;
					case 1:
						dx = (w - tl.width) / 2;
						break;
					case 2:
						dx = w - tl.width;
						break;
				}

				rect = new double[]{tx + dx, ty, tx + dx + tl.width,
						ty + tl.ascent + tl.descent};
			}
		}

		return rect;
	}

	@Override
	public Rect getTextBounds(GraphCell cell) {
		return computeTextBounds(cell);
	}

	/**
	 * Turns the box into a Rect whose y is the box's bottom edge minus the cell height. Example:
	 * box y 4..20 in a cell of height 30 gives y -10 and height 16.
	 */
	private Rect computeTextBounds(GraphCell cell) {
		double w = cell.getWidth();
		double sh = cell.getHeight();

		double[] rect;
		if (!cell.isTextVisible()) {
			rect = null;
		} else {
			rect = layoutContent(cell, w);
		}

		// Hidden text or no stored lines gives an empty Rect at the left and top insets, with the
		// same height shift.
		if (rect == null) {
			Insets ins = cell.getInsets();
			if (ins == null) {
				ins = GraphCell.DEFAULT_INSETS;
			}
			return new Rect(ins.left, ins.top - sh, 0, 0);
		} else {
			double x = rect[0], y = rect[1];
			double h = rect[3] - y;
			return new Rect(x, y + h - sh, rect[2] - x, h);
		}
	}

	@Override
	public Rect getIconBounds(GraphCell cell) {
		return computeIconBounds(cell);
	}

	/**
	 * Uses the same height shift as the text bounds: y is the icon's bottom edge minus the cell
	 * height. Without an icon, the result is an empty Rect at (0, -height).
	 */
	private Rect computeIconBounds(GraphCell cell) {

		Icon i = cell.getIcon();
		if (i == null) {
			return new Rect(0, -cell.getHeight(), 0, 0);
		} else {
			int ih = i.getIconHeight();

			// compute offset w.r.t. bounds
			double[] offset = layoutIconOffset(cell, new double[2]);
			return new Rect(offset[0], offset[1] + ih - cell.getHeight(), i.getIconWidth(),
					ih);
		}
	}

	/**
	 * Stores the width of the widest text line and the total text height in the array.
	 */
	void measureContent(GraphCell cell, double[] measuresize) {
		double w = 0.0;
		double h = 0.0;
		Object lines = cell.getTextLines();
		// With no stored lines, both values stay zero, and the offset methods read that as "no
		// text" and drop the icon-text gap.
		if (lines instanceof ArrayList) {
			int lineCount = ((ArrayList<?>) lines).size();
			for (int i = lineCount - 1; i >= 0; --i) {
				TextLine tl = (TextLine) ((ArrayList<?>) lines).get(i);
				if (tl.width > w) {
					w = tl.width;
				}
				h += (tl.ascent + tl.descent);
			}
		} else if (lines instanceof TextLine) {
			TextLine tl = (TextLine) lines;
			if (tl.width > w) {
				w = tl.width;
			}
			h += (tl.ascent + tl.descent);
		}
		measuresize[0] = w;
		measuresize[1] = h;
	}

	/**
	 * Returns the icon's top-left offset in the cell, starting from the insets. It first measures
	 * the text into the passed array and then overwrites that array with the result, so the
	 * returned array is the argument itself. Returns null when there is no icon.
	 */
	double[] layoutIconOffset(GraphCell cell, double[] measuresize) {
		if (cell.getIcon() == null) {
			return null;
		}
		// compute offset w.r.t. bounds
		Insets ins = cell.getInsets() == null ? GraphCell.DEFAULT_INSETS : cell.getInsets();
		double leftOffset = ins.left;
		double topOffset = ins.top;
		measureContent(cell, measuresize);
		double lw = measuresize[0];
		double lh = measuresize[1];
		double w = cell.getIcon().getIconWidth();
		double h = cell.getIcon().getIconHeight();

		// without text, the icon-text gap is ignored
		boolean ignoreTextGapETC = lw == 0 && lh == 0;

		// Example: text width 50 and icon width 20 add 15 for position 2 and 30 for position 64,
		// which centers or right-aligns the icon against the text.
		if (cell.getHorizontalTextPosition() == 2 && lw > w) {
			leftOffset += (lw - w) * 0.5;
		} else if (cell.getHorizontalTextPosition() == 8) {
			// place the icon after the text
			leftOffset += lw + (ignoreTextGapETC ? 0 : cell.getIconTextGap());
		} else if (cell.getHorizontalTextPosition() == 64) {
			leftOffset += Math.max(lw, w) - w;
		}
		// Vertical 2 centers the icon on taller text. Vertical 1 puts the icon below the text for
		// horizontal 2, 32 and 64; otherwise it lines the icon's bottom up with taller text.
		if (cell.getVerticalTextPosition() == 2 && lh > h) {
			topOffset += (lh - h) * 0.5;
		} else if (cell.getVerticalTextPosition() == 1) {
			switch (cell.getHorizontalTextPosition()) {
				case 2:
				case 32:
				case 64:
					// place the icon below the text
					topOffset += lh + (ignoreTextGapETC ? 0 : cell.getIconTextGap());
					break;
				default:
					if (lh > h)
					{
						topOffset += lh - h;
					}
			}
		}
		measuresize[0] = leftOffset;
		measuresize[1] = topOffset;
		return measuresize;
	}

	/**
	 * Counterpart of layoutIconOffset for the text block. Without an icon, the offset is just the
	 * insets. With one, horizontal 16 puts the text after the icon, 2 and 64 center or right-align
	 * narrower text against the icon, and vertical 4 can put the text below the icon.
	 */
	double[] layoutTextOffset(GraphCell cell, double[] measuresize) {
		// compute offset w.r.t. bounds
		Insets ins = cell.getInsets() == null ? GraphCell.DEFAULT_INSETS : cell.getInsets();
		double leftOffset = ins.left;
		double topOffset = ins.top;
		if (cell.getIcon() != null) {
			measureContent(cell, measuresize);
			double lw = measuresize[0];
			double lh = measuresize[1];
			double w = cell.getIcon().getIconWidth();
			double h = cell.getIcon().getIconHeight();

			// without text, the icon-text gap is ignored
			boolean ignoreTextGapETC = lw == 0 && lh == 0;

			if (cell.getHorizontalTextPosition() == 2 && w > lw) {
				leftOffset += (w - lw) * 0.5;
			} else if (cell.getHorizontalTextPosition() == 16) {
				// place the text after the icon
				leftOffset += w + (ignoreTextGapETC ? 0 : cell.getIconTextGap());
			} else if (cell.getHorizontalTextPosition() == 64) {
				leftOffset += Math.max(lw, w) - lw;
			}
			if (cell.getVerticalTextPosition() == 2 && h > lh) {
				topOffset += (h - lh) * 0.5;
			} else if (cell.getVerticalTextPosition() == 4) {
				switch (cell.getHorizontalTextPosition()) {
					case 2:
					case 32:
					case 64:
						// place the text below the icon
						topOffset += h + (ignoreTextGapETC ? 0 : cell.getIconTextGap());
						break;
					default:
						if (h > lh)
						{
							topOffset += h - lh;
						}
				}
			}
		}

		measuresize[0] = leftOffset;
		measuresize[1] = topOffset;
		return measuresize;
	}

	/**
	 * Example: "a\n\nb" yields the lines "a", " " and "b", while a trailing line break adds no
	 * line. Size mode 4 keeps the cell's current size; any other mode uses the text size plus the
	 * icon and insets.
	 */
	@Override
	public void measureLines(GraphCell cell, FontRenderContext frc) {
		double tw = 0;
		double th = 0;
		ArrayList<TextLine> lines = new ArrayList<TextLine>(5);
		int lineCount = 0;
		String text = cell.getText();
		// split the text at line breaks, empty lines are measured as a single space
		for (int nIndex = text.indexOf("\n"); ; nIndex = text.indexOf("\n")) {
			if (nIndex >= 0) {
				String line = text.substring(0, nIndex);
				if (line.length() == 0) {
					line = " ";
				}
				lines.add(new TextLine(line, cell.getFont(), frc));
				text = text.substring(nIndex + 1);
			} else {
				if (text.length() > 0) {
					lines.add(new TextLine(text, cell.getFont(), frc));
				}
				break;
			}
			lineCount++;
		}

		double w = 0;
		double h = 0;
		lineCount = lines.size();
		for (int i = lineCount - 1; i >= 0; --i) {
			TextLine tl = (TextLine) lines.get(i);
			if (tl.width > w) {
				w = tl.width;
			}
			h += (tl.ascent + tl.descent);
		}

		// A single line is stored bare rather than in a list; zero or several lines are stored as
		// a trimmed list.
		if (lineCount == 1) {
			Object v = lines.get(0);
			cell.setTextLines(v);
		} else {
			lines.trimToSize();
			cell.setTextLines(lines);
		}
		// Empty text drops the icon-text gap when the icon is added.
		boolean ingoreIconTextGap = w == 0 && h == 0;

		if (cell.getSizeMode() != 4
				&& cell.getIcon() != null) {
			// Horizontal 2, 32 and 64 stack the icon and the text, taking the wider of the two;
			// other values place the icon beside the text, adding its width and the gap.
			switch (cell.getHorizontalTextPosition()) {
				case 2:
				case 32:
				case 64:
					w = Math.max(w, cell.getIcon().getIconWidth());
					// Vertical 2 overlaps the icon and the text, so the height is the larger of
					// the two rather than their sum plus the gap.
					if (cell.getVerticalTextPosition() != 2) {
						h += cell.getIcon().getIconHeight() + (ingoreIconTextGap ? 0 : cell.getIconTextGap());
					} else {
						h = Math.max(h, cell.getIcon().getIconHeight());
					}
					break;
				default: {
					if (cell.getHorizontalTextPosition() == 32) {
						w = Math.max(w, cell.getIcon().getIconWidth());
						if (cell.getVerticalTextPosition() != 2) {
							h += cell.getIcon().getIconHeight() + (ingoreIconTextGap ? 0 : cell.getIconTextGap());
						} else {
							h = Math.max(h, cell.getIcon().getIconHeight());
						}
					} else {
						h = Math.max(h, cell.getIcon().getIconHeight());
						w += cell.getIcon().getIconWidth() + (ingoreIconTextGap ? 0 : cell.getIconTextGap());
					}
				}
			}
		}

		if (cell.getSizeMode() == 4) {
			w = cell.getWidth();
			h = cell.getHeight();
		} else {
			// Insets are added only to a computed size, never to the kept size of mode 4.
			Insets ins = cell.getInsets() == null ? GraphCell.DEFAULT_INSETS : cell
					.getInsets();
			w += ins.left + ins.right;
			h += ins.top + ins.bottom;
		}

		cell.setSize(w, h);
	}

	@Override
	public boolean containsPoint(GraphCell cell, double x, double y) {
		return cell.getShape().contains(x, y, true);
	}

	/**
	 * Per-thread reusable offset array and line used by painting and layout; callers copy values
	 * out before the next use on the same thread overwrites them.
	 */
	private static class LayoutScratch {
		private static ThreadLocal<LayoutScratch> LOCAL = ThreadLocal.withInitial(LayoutScratch::new);

		public static LayoutScratch get() {
			return LOCAL.get();
		}

		public double[] offsets = new double[2];
		public Line2D.Double line = new Line2D.Double();
	}
}
