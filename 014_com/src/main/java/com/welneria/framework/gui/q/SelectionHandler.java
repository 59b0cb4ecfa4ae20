package com.welneria.framework.gui.q;

import com.welneria.framework.gui.scroll.ScrollPanel;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.util.List;
import java.util.ListIterator;

public class SelectionHandler extends MouseAdapter implements MouseMotionListener {

	private final TextView tv;
	
	private int anchorLine = 0;
	private int anchorChar = 0;
	private int caretLine  = 0;
	private int caretChar  = 0;

	public SelectionHandler(TextView tv) {
		this.tv = tv;
	}
	
	public void resetSelection() {
		updateSelection(new Point(0,0), true);
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		updateSelection(e.getPoint(), true);
	}
	
	@Override
	public void mouseDragged(MouseEvent e) {
		updateSelection(e.getPoint(), false);
	}

	/**
	 * Implementation of MouseMotionListener.
	 * We do nothing here but the listener must be implemented.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		// no-op
	}
	
	/**
	 * Returns the selected text, or <code>null</code> if no
	 * selection has been made.
	 * 
	 * @return The selected text, or <code>null</code> if no
	 * selection has been made.
	 */
	public String getSelectedText() {
		/*
		 * If the anchor (where the mouse was pressed down) and the
		 * caret (where the mouse was last dragged to) are the same, then
		 * the user hasn't dragged the mouse to make a selection.
		 * Return null indicating nothing is selected.
		 */
		if (anchorLine == caretLine && anchorChar == caretChar) {
			return null;
		}
		
		int startLine = 0;
		int endLine = 0;
		int startChar = 0;
		int endChar = 0;
		
		if (caretLine >= anchorLine) {
			// Use the anchor for the start vars
			startLine = anchorLine;
			endLine = caretLine;
			startChar = anchorChar;
			endChar = caretChar;
		} else {
			// Use the caret for the start vars
			startLine = caretLine;
			endLine = anchorLine;
			startChar = caretChar;
			endChar = anchorChar;
		}
		
		StringBuilder buf =  new StringBuilder();
		
		ListIterator<Line> lineIter = tv.getLines().listIterator(startLine);
		for (int i=startLine;i<=endLine;i++) {
			String currentLine = lineIter.next().getText();
			if (i == startLine && i == endLine) {
				buf.append(currentLine.substring(
						Math.min(startChar, endChar), 
						Math.max(startChar, endChar)));
			} else if (i == startLine) {
				buf.append(currentLine.substring(startChar));
				buf.append('\n');
			} else if (i == endLine) {
				buf.append(currentLine.substring(0, endChar));
			} else {
				buf.append(currentLine);
				buf.append('\n');
			}
		}
		
		return buf.toString();
	}
	
	public void stepBack() {
	  if (anchorLine == 0) {
	    anchorChar = 0;
	  } else {
	    anchorLine--;
	  }
	  
	  if (caretLine == 0) {
	    caretChar = 0;
	  } else {
	    caretLine--;
	  }
	}
	
	public void paintSelection(int line, TextLayout layout, Graphics2D g2) {
		
		int startLine = 0;
		int endLine = 0;
		int startChar = 0;
		int endChar = 0;
		
		if (caretLine >= anchorLine) {
			// Use the anchor for the start vars
			startLine = anchorLine;
			endLine = caretLine;
			startChar = anchorChar;
			endChar = caretChar;
		} else {
			// Use the caret for the start vars
			startLine = caretLine;
			endLine = anchorLine;
			startChar = caretChar;
			endChar = anchorChar;
		}
		
		if (line < startLine || line > endLine) {
			// This isn't the right line so return
			return;
		} else if (startLine == endLine && startChar == endChar) {
			// There is no selection to draw so return
			return;
		}
		
		Shape hl = getHighlightShape(
				line, 
				startLine, 
				startChar, 
				endLine, 
				endChar, 
				layout);
		
		if (hl == null) {
			return;
		}

		Paint p = g2.getPaint();
		g2.setXORMode(tv.getHost().getCanvas().getBackground());
		
		final int x = 0;
		final int y = line * tv.getLineHeight() + (int)layout.getAscent();
		
		g2.translate(x, y);
		g2.setPaint(TextView.DEFAULT_FOREGROUND);
		g2.fill(hl);
		g2.setPaint(p);
		g2.setPaintMode();
		g2.translate(-x, -y);
	}
	
	/**
	 * Update the current selection.  This is used from the
	 * mouse pressed and mouse dragged handlers.
	 * 
	 * @param pt The point of the mouse event.
	 * @param pressed <code>true</code> if the mouse just went down.
	 * This is <code>false</code> if the mouse drag event is calling
	 * this method.
	 */
	private void updateSelection(Point pt, boolean pressed) {
		synchronized (tv) {
			final ScrollPanel panel = tv.getHost();
			final List<Line> lines = tv.getLines();
			final int lineHeight = tv.getLineHeight();
		
			if (lineHeight == 0) {
				// There is nothing to do now
				return;
			} else if (lines.size() == 0) {
				return;
			}
		
			// This takes into account the left/top inset values and the
			// scroll position
		
			final int x = pt.x-TextView.INSET + panel.getScrollX();
			final int y = pt.y-TextView.INSET + panel.getScrollY();
		
			// After this step we have the actual line number to the best estimate
			// because lines are all the same height
			int lineNum = y / lineHeight;

			// Is this within the bounds of the panel?  This make sense
			// in the case of dragging exceeding the borders.
			int caretPos = 0;
		
			if (lineNum < 0) {
				lineNum = 0;
			} else if (lineNum >= lines.size()) {
				lineNum = lines.size() - 1;
				caretPos = lines.get(lineNum).getText().length();
			} else {
				Line line = lines.get(lineNum);
				TextLayout layout = line.getLayout();

				if (layout == null) {
					caretPos = 0;
				} else if (x >= layout.getAdvance()) {
					// The caret position should be at the end of the line
					caretPos = line.getText().length();
				} else {
					// Find the caret position
					caretPos = layout.hitTestChar(x, y - (lineNum * lineHeight)).getCharIndex();
					
					caretPos = Math.max(0, caretPos);
				}
			}		
		
			if (pressed) {
				anchorLine = lineNum;
				anchorChar = caretPos;
			}
		
			caretLine = lineNum;
			caretChar = caretPos;
		
			// Repaint the canvas to show the changed selection
			panel.getCanvas().repaintContent();
		}
	}
	
	/**
	 * Gets the shape of the highlight for a given line in the view 
	 * based on the position of the anchor and caret in the view, and
	 * the given layout for the line.
	 * 
	 * @param line The line to paint the highlight for.
	 * @param startLine The line of the view that starts the selection.
	 * @param startChar The character position the selection starts at.
	 * @param endLine The line of the view that ends the selection.
	 * @param endChar The character position the selection ends at.
	 * @param layout The layout of the line being painted.
	 * @return The highlight shape to paint.
	 */
	private Shape getHighlightShape(
			int line, 
			int startLine, 
			int startChar, 
			int endLine, 
			int endChar, 
			TextLayout layout) {
		
		if (startLine != endLine) {
			if (line == startLine) {
				endChar = layout.getCharacterCount();
			} else if (line == endLine) {
				startChar = 0;
			} else {
				startChar = 0;
				endChar = layout.getCharacterCount();
			}
		}
		return layout.getLogicalHighlightShape(startChar, endChar);
	}
}
