/*
 * Tracks a selection in the console buffer as two line and offset positions: an anchor set on
 * mouse press and an end moved on each drag. Both positions index the buffer's lines and layouts
 * lists, so the buffer calls onLineRemoved when it drops its first line. ConsoleBuffer.paint calls
 * paintSelection for each drawn non-empty line, and getSelectedText extracts the covered text.
 * Both first order the two positions by line, so a selection dragged upward behaves like one
 * dragged downward.
 */
package com.zendeno.frontend.console;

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

/**
 * Manages the selection highlighting for {@link ConsoleBuffer}
 */
public class SelectionHandler extends MouseAdapter implements MouseMotionListener {

    private final ConsoleBuffer     buffer;

    /**
     * Anchor position, set only on mouse press.
     */
    private int                     startLine                 = 0;
    private int                     startOffset               = 0;

    /**
     * Moving end, set on press and on every drag. Equal start and end positions mean there is no
     * selection.
     */
    private int                     endLine                   = 0;
    private int                     endOffset                 = 0;

    public SelectionHandler(ConsoleBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        updateSelection(e.getPoint(), true);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        updateSelection(e.getPoint(), false);
    }

    public String getSelectedText() {
        if (startLine == endLine && startOffset == endOffset) {
            return null;
        }
        int firstLine;
        int lastLine;
        int firstOffset;
        int lastOffset;
        // Ordered by line only; on a single line, min and max sort out the offsets below.
        if (endLine >= startLine) {
            firstLine = startLine;
            lastLine = endLine;
            firstOffset = startOffset;
            lastOffset = endOffset;
        } else {
            firstLine = endLine;
            lastLine = startLine;
            firstOffset = endOffset;
            lastOffset = startOffset;
        }
        StringBuilder sb = new StringBuilder();
        ListIterator<String> li = buffer.getLines().listIterator(firstLine);
        for (int i = firstLine; i <= lastLine; i++) {
            String curLine = li.next();
            if (i == firstLine && i == lastLine) {
                sb.append(curLine, Math.min(firstOffset, lastOffset), Math.max(firstOffset, lastOffset));
            } else if (i == firstLine) {
                sb.append(curLine.substring(firstOffset));
            } else if (i == lastLine) {
                sb.append(curLine, 0, lastOffset);
            } else {
                sb.append(curLine);
            }
        }
        return sb.toString();
    }

    public void onLineRemoved() {
        if (startLine == 0) {
            startOffset = 0;
        } else {
            startLine--;
        }
        if (endLine == 0) {
            endOffset = 0;
        } else {
            endLine--;
        }
    }

    /**
     * Draws in XOR mode against the background color, so the highlight inverts the text already
     * drawn. The translation puts the origin at the row's baseline, as ConsoleBuffer.paint does,
     * and it is undone afterwards along with the paint mode.
     */
    public void paintSelection(int lineNum, TextLayout layout, Graphics2D g2) {
        int firstLine;
        int lastLine;
        int firstOffset;
        int lastOffset;
        if (endLine >= startLine) {
            firstLine = startLine;
            lastLine = endLine;
            firstOffset = startOffset;
            lastOffset = endOffset;
        } else {
            firstLine = endLine;
            lastLine = startLine;
            firstOffset = endOffset;
            lastOffset = startOffset;
        }
        if (lineNum < firstLine || lineNum > lastLine || firstOffset == lastOffset)
            return;
        Shape highlight = computeHighlight(lineNum, firstLine, firstOffset, lastLine, lastOffset, layout);
        if (highlight == null)
            return;
        Paint pt = g2.getPaint();
        g2.setXORMode(ConsoleBuffer.BACKGROUND_COLOR);
        int tx = 0;
        int ty = lineNum * buffer.getLineHeight() + (int) layout.getAscent();
        g2.translate(tx, ty);
        g2.setPaint(ConsoleBuffer.FOREGROUND_COLOR);
        g2.fill(highlight);
        g2.setPaint(pt);
        g2.setPaintMode();
        g2.translate(-tx, -ty);
    }

    /**
     * Locks the buffer because reader threads change its lists. The mouse point becomes content
     * coordinates by removing MARGIN and adding the scroll offsets.
     */
    private void updateSelection(java.awt.Point p, boolean start) {
        synchronized (buffer) {
            ScrollPanel view = buffer.getView();
            LinkedList<TextLayout> layouts = buffer.getLayouts();
            int lineHeight = buffer.getLineHeight();
            if (lineHeight == 0) {
                return;
            }

            int px = p.x - ConsoleBuffer.MARGIN + view.getHorizontalValue();
            int py = p.y - ConsoleBuffer.MARGIN + view.getVerticalValue();
            int lineNum = py / lineHeight;
            int offset = 0;
            if (lineNum < 0) {
                lineNum = 0;
            } else if (lineNum >= layouts.size()) {
                lineNum = layouts.size() - 1;
                offset = buffer.getLines().get(lineNum).length();
            } else {
                TextLayout layout = layouts.get(lineNum);
                if (layout != null) {
                    if (px >= layout.getAdvance()) {
                        // Past the end of the drawn text, the offset is the full stored length,
                        // including any '\n'. An empty line with a null layout gives offset 0.
                        offset = buffer.getLines().get(lineNum).length();
                    } else {
                        TextHitInfo hitInfo = layout.hitTestChar(px, py - lineNum * lineHeight);
                        // A negative hit index is clamped to 0.
                        offset = Math.max(0, hitInfo.getCharIndex());
                    }
                }
            }
            if (start) {
                startLine = lineNum;
                startOffset = offset;
            }
            endLine = lineNum;
            endOffset = offset;

            // Repaints the viewport so paint redraws the highlight.
            view.getViewport().refresh();
        }
    }

    /**
     * For a multi-line selection, the first line is highlighted from its offset to its end, the
     * last line from 0 to its offset, and the lines between in full. The end is capped at the
     * layout's character count, because the stored text can be one longer than the layout, which
     * leaves out the '\n'.
     */
    private Shape computeHighlight(int lineNum, int firstLine, int firstOffset, int lastLine, int lastOffset, TextLayout layout) {
        if (firstLine != lastLine) {
            if (lineNum == firstLine) {
                lastOffset = layout.getCharacterCount();
            } else if (lineNum == lastLine) {
                firstOffset = 0;
            } else {
                firstOffset = 0;
                lastOffset = layout.getCharacterCount();
            }
        }
        int highlightStart = Math.min(firstOffset, lastOffset);
        int highlightEnd = Math.min(layout.getCharacterCount(), Math.max(firstOffset, lastOffset));
        return layout.getLogicalHighlightShape(highlightStart, highlightEnd);
    }

}
