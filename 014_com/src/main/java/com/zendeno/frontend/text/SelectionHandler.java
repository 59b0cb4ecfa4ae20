/*
 * Tracks a text selection in a TextViewer from mouse presses and drags, as two line/column
 * positions: an anchor fixed on press and a caret that follows the mouse. updateSelection turns a
 * screen point into a line and column using the viewer's scroll offsets, line height and per-line
 * TextLayouts, then refreshes the canvas. paintSelection draws the XOR highlight for one line from
 * its layout, and getSelectedText extracts the covered text. Both order the two ends by line
 * before use. stepBack moves both ends up one line.
 */
package com.zendeno.frontend.text;

import com.welneria.framework.gui.scroll.ScrollPanel;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.util.LinkedList;
import java.util.ListIterator;

public class SelectionHandler extends MouseAdapter implements MouseMotionListener
{
    /**
     * Supplies the lines, layouts, line height and scroll panel, and is also the monitor held
     * while a mouse position is resolved.
     */
    private final TextViewer textViewer;
    /**
     * Lines are indexes into the viewer's lines and columns are character offsets. The anchor only
     * changes on a press; a drag moves just the caret.
     */
    private int anchorLine = 0;
    private int anchorCol = 0;
    private int caretLine = 0;
    private int caretCol = 0;

    public SelectionHandler(TextViewer textViewer)
    {
        this.textViewer = textViewer;
    }

    public void mousePressed(MouseEvent e)
    {
        updateSelection(e.getPoint(), true);
    }

    public void mouseDragged(MouseEvent e)
    {
        updateSelection(e.getPoint(), false);
    }

    public void mouseMoved(MouseEvent e)
    {
    }

    public String getSelectedText()
    {
        // An empty selection yields null rather than an empty string.
        if (anchorLine == caretLine && anchorCol == caretCol)
        {
            return null;
        }

        int startLine, endLine, startColumn, endColumn;
        // Ends are ordered by line only; on a single line the columns may still be reversed, which
        // the min/max below handles.
        if (caretLine >= anchorLine)
        {
            startLine = anchorLine;
            endLine = caretLine;
            startColumn = anchorCol;
            endColumn = caretCol;
        } else
        {
            startLine = caretLine;
            endLine = anchorLine;
            startColumn = caretCol;
            endColumn = anchorCol;
        }

        StringBuilder sb = new StringBuilder();
        // The iterator starts at startLine and advances one line per loop pass, matching i.
        ListIterator<String> lines = textViewer.getLines().listIterator(startLine);
        for (int i = startLine; i <= endLine; i++)
        {
            String line = lines.next();
            if (i == startLine && i == endLine)
            {
                sb.append(line.substring(Math.min(startColumn, endColumn),
                        Math.max(startColumn, endColumn)));
            } else if (i == startLine)
            {
                sb.append(line.substring(startColumn));
            } else if (i == endLine)
            {
                sb.append(line.substring(0, endColumn));
            } else
            {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    public void stepBack()
    {
        if (anchorLine == 0)
        {
            anchorCol = 0;
        } else
        {
            anchorLine--;
        }
        if (caretLine == 0)
        {
            caretCol = 0;
        } else
        {
            caretLine--;
        }
    }

    public void paintSelection(int line, TextLayout layout, Graphics2D g)
    {
        int start, end, startColumn, endColumn;
        if (caretLine >= anchorLine)
        {
            start = anchorLine;
            end = caretLine;
            startColumn = anchorCol;
            endColumn = caretCol;
        } else
        {
            start = caretLine;
            end = anchorLine;
            startColumn = caretCol;
            endColumn = anchorCol;
        }
        // Nothing is painted for a line outside the ordered range, or when both columns are equal.
        if (line < start || line > end || startColumn == endColumn)
        {
            return;
        }
        // A null shape ends painting before the Graphics state is changed, so nothing needs
        // restoring.
        Shape shape = getHighlightShape(line, start, startColumn, end, endColumn, layout);
        if (shape == null)
        {
            return;
        }
        Paint oldPaint = g.getPaint();
        g.setXORMode(TextViewer.XOR_COLOR);
        int x = 0;
        int y = line * textViewer.getLineHeight() + (int) layout.getAscent();
        g.translate(x, y);
        g.setPaint(TextViewer.SELECTION_COLOR);
        g.fill(shape);
        // Paint, paint mode and translation are all restored so that later drawing with the same
        // Graphics is unaffected.
        g.setPaint(oldPaint);
        g.setPaintMode();
        g.translate(-x, -y);
    }

    private void updateSelection(Point point, boolean reset)
    {
        synchronized (textViewer)
        {
            ScrollPanel scrollPanel = textViewer.getScrollPanel();
            LinkedList layouts = textViewer.getLayouts();
            int lineSpacing = textViewer.getLineHeight();
            // A zero line height means there is nothing to map to yet, and it would also make the
            // division below fail.
            if (lineSpacing == 0)
            {
                return;
            }
            int x = point.x - 3 + scrollPanel.getScrollX();
            int y = point.y - 3 + scrollPanel.getScrollY();
            int line = y / lineSpacing;
            int posInLine = 0;
            if (line < 0)
            {
                line = 0;
            } else if (line >= layouts.size())
            {
                // below the last line: place the caret at the end of the text
                line = layouts.size() - 1;
                posInLine = textViewer.getLines().get(line).length();
            } else
            {
                TextLayout tl = (TextLayout) layouts.get(line);
                // A line with no layout maps to column 0. A point past the line's advance maps to
                // its end. Otherwise the layout is hit-tested with y taken relative to the line's
                // top.
                if (tl == null)
                {
                    posInLine = 0;
                } else if (x >= tl.getAdvance())
                {
                    posInLine = textViewer.getLines().get(line).length();
                } else
                {
                    TextHitInfo hitInfo = tl.hitTestChar(x, y - line * lineSpacing);
                    // The hit index is clamped to 0 so it never goes negative.
                    posInLine = Math.max(0, hitInfo.getCharIndex());

                }
            }
            // A press starts a new selection by moving the anchor as well; a drag only extends it.
            if (reset)
            {
                anchorLine = line;
                anchorCol = posInLine;
            }
            caretLine = line;
            caretCol = posInLine;
            // The refresh makes the highlight repaint at the new caret position.
            scrollPanel.getCanvas().refresh();
        }
    }

    /**
     * On a multi-line selection, the first line runs from its column to the layout's end and the
     * last line from 0 to its column. The columns are then ordered and the end is clamped to the
     * character count. Example: one line with anchor 8 and caret 3 highlights 3..8.
     */
    private Shape getHighlightShape(int line, int startLine, int startColumn, int endLine, int endColumn, TextLayout textLayout)
    {
        // in a multi-line selection, lines other than the first and last are highlighted completely
        if (startLine != endLine)
        {
            if (line == startLine)
            {
                endColumn = textLayout.getCharacterCount();
            } else if (line == endLine)
            {
                startColumn = 0;
            } else
            {
                startColumn = 0;
                endColumn = textLayout.getCharacterCount();
            }
        }
        return textLayout.getLogicalHighlightShape(Math.min(startColumn, endColumn),
                Math.min(textLayout.getCharacterCount(), Math.max(startColumn, endColumn)));
    }
}
