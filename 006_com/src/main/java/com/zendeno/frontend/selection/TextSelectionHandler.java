/*
 * Tracks a text selection in a ConsoleBuffer from mouse presses and drags, turns it into a string,
 * and paints it as an XOR highlight. A press sets both the anchor and the end point, and a drag
 * moves only the end point. Each update asks the scroll pane's viewport to refresh so the next
 * paint uses the new range. The anchor may lie after the end point, so getSelectedText and
 * paintSelection both reorder the pair by row before using it. updateSelection reads the buffer's
 * lines, layouts and line height while holding the buffer's monitor.
 */
package com.zendeno.frontend.selection;

import com.welneria.framework.gui.scroll.ScrollPane;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.util.LinkedList;
import java.util.ListIterator;

public class TextSelectionHandler extends MouseAdapter implements MouseMotionListener {
    private final ConsoleBuffer view;
    /**
     * Anchor of the selection, set only on mouse press. Rows index into the buffer's lines and
     * columns are character offsets within a line.
     */
    private int selectionStartRow = 0;
    private int selectionStartCol = 0;
    /**
     * Moving end of the selection, updated on every press and drag. When it equals the anchor,
     * nothing is selected.
     */
    private int selectionEndRow = 0;
    private int selectionEndCol = 0;

    public TextSelectionHandler(ConsoleBuffer view) {
        this.view = view;
    }

    public void mousePressed(MouseEvent e) {
        updateSelection(e.getPoint(), true);
    }

    public void mouseDragged(MouseEvent e) {
        updateSelection(e.getPoint(), false);
    }

    public void mouseMoved(MouseEvent e) { }

    public String getSelectedText() {
        // An empty selection yields null rather than an empty string.
        if (selectionStartRow == selectionEndRow && selectionStartCol == selectionEndCol)
            return null;
        int startRow, endRow;
        int startCol, endCol;
        // Swaps anchor and end when the drag went upward, so rows run forward. On a single row the
        // columns may still be reversed, which the substring call below handles with min and max.
        if (selectionEndRow >= selectionStartRow) {
            startRow = selectionStartRow;
            endRow = selectionEndRow;
            startCol = selectionStartCol;
            endCol = selectionEndCol;
        } else {
            startRow = selectionEndRow;
            endRow = selectionStartRow;
            startCol = selectionEndCol;
            endCol = selectionStartCol;
        }
        StringBuffer sb = new StringBuffer();
        ListIterator it = view.getLines().listIterator(startRow);
        for (int row = startRow; row <= endRow; row++) {
            String line = (String)it.next();
            if (row == startRow && row == endRow)
                sb.append(line.substring(Math.min(startCol, endCol), Math.max(startCol, endCol)));
            else if (row == startRow)
                sb.append(line.substring(startCol));
            else if (row == endRow)
                sb.append(line.substring(0, endCol));
            else
                sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Shifts both points up one row. A point already on row 0 keeps its row and moves to column 0
     * instead.
     */
    public void moveSelectionBack() {
        if (selectionStartRow == 0)
            selectionStartCol = 0;
        else
            selectionStartRow--;
        if (selectionEndRow == 0)
            selectionEndCol = 0;
        else
            selectionEndRow--;
    }

    public void paintSelection(int row, TextLayout layout, Graphics2D g2d) {
        int startRow, endRow;
        int startCol, endCol;
        if (selectionEndRow >= selectionStartRow) {
            startRow = selectionStartRow;
            endRow = selectionEndRow;
            startCol = selectionStartCol;
            endCol = selectionEndCol;
        } else {
            startRow = selectionEndRow;
            endRow = selectionStartRow;
            startCol = selectionEndCol;
            endCol = selectionStartCol;
        }
        if (row < startRow || row > endRow)
            return;
        if (startCol == endCol)
            return;

        Shape shape = getHighlightShape(row, startRow, startCol, endRow, endCol, layout);
        if (shape == null)
            return;
        Paint oldPaint = g2d.getPaint();
        // XOR mode makes the fill invert what is under it, and setPaintMode below restores normal
        // drawing for later painting.
        g2d.setXORMode(ConsoleBuffer.XOR_COLOR);
        int x = 0;
        // The highlight shape is relative to the layout's baseline, so the origin moves to the
        // row's top plus the ascent. For example, row 3 with line height 14 and ascent 11 gives y
        // 53. The translation is undone at the end.
        int y = row * view.getLineHeight() + (int)layout.getAscent();
        g2d.translate(x, y);
        g2d.setPaint(ConsoleBuffer.SELECTION_COLOR);
        g2d.fill(shape);
        g2d.setPaint(oldPaint);
        g2d.setPaintMode();
        g2d.translate(-x, -y);
    }

    private void updateSelection(Point p, boolean newSelection) {
        synchronized(view) {
            ScrollPane sp = view.getView();
            LinkedList layouts = view.getLayouts();
            int lineHeight = view.getLineHeight();
            // Returning here avoids a division by zero when the row is computed.
            if (lineHeight == 0)
                return;
            // Converts the mouse point to buffer coordinates by removing a fixed offset of 3
            // pixels and adding the scroll positions. With line height 14 and a converted y of 45,
            // the row is 3.
            int x = p.x - 3 + sp.getHorizontalValue();
            int y = p.y - 3 + sp.getVerticalValue();
            int row = y / lineHeight;
            int col = 0;
            if (row < 0)
                row = 0;
            else if (row >= layouts.size()) {
                row = layouts.size() - 1;
                col = ((String)view.getLines().get(row)).length();
            } else {
                TextLayout layout = (TextLayout)layouts.get(row);
                if (layout == null)
                    col = 0;
                else if (x >= layout.getAdvance())
                    col = ((String)view.getLines().get(row)).length();
                else
                    col = Math.max(0, layout.hitTestChar(x, y - row * lineHeight).getCharIndex());
            }
            if (newSelection) {
                selectionStartRow = row;
                selectionStartCol = col;
            }
            selectionEndRow = row;
            selectionEndCol = col;
            sp.getViewport().refresh();
        }
    }

    /**
     * Narrows the selection to the columns covered on this row: the first row runs from startCol
     * to its end, the last row from 0 to endCol, middle rows are whole, and a one-row selection
     * keeps both columns. The upper bound is capped at the layout's character count and the pair
     * is ordered, so reversed columns on one row still give a valid range.
     */
    private Shape getHighlightShape(int row, int startRow, int startCol, int endRow, int endCol, TextLayout layout) {
        if (startRow == endRow) {
            // keep values as is
        } else if (row == startRow) {
            // selection across multiple rows, extends to the end of the line
            endCol = layout.getCharacterCount();
        } else if (row == endRow)
            startCol = 0;
        else {
            startCol = 0;
            endCol = layout.getCharacterCount();
        }
        return layout.getLogicalHighlightShape(Math.min(startCol, endCol), Math.min(layout.getCharacterCount(), Math.max(startCol, endCol)));
    }
}
