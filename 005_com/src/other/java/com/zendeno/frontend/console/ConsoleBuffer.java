/*
 * Holds a console's text as a bounded list of lines, with one TextLayout per line, and paints the
 * visible part into a scroll panel. Incoming text goes through append. It splits the text at CR
 * and LF and expands tabs. Each piece then extends the last line, replaces it after a lone CR, or
 * finishes it. addLine and removeFirstLine keep contentWidth, contentHeight and the line cap in
 * step. lines and layouts stay the same length, so one index addresses the same line in both, and
 * the selection handler relies on that. attach must run before the first append, which reads the
 * font context from the attached view's graphics.
 */
package com.zendeno.frontend.console;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.scroll.CachedView;
import com.welneria.framework.gui.scroll.Paintable;
import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.util.SwingHelper;
import com.install4j.api.Util;
import com.install4j.runtime.beans.LazyUiManagerColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Buffer for a console. Contains the text data and renders the buffer content. Maintains the scrollbars.
 */
public class ConsoleBuffer implements Paintable {

    static final int                    MARGIN                                                = 3;
    static final int                    PADDING                                               = 3;

    /**
     * Background and foreground for text and painting, each built from a UI-manager key and a
     * fixed fallback color. The selection handler's XOR highlight uses them too.
     */
    static final Color                  BACKGROUND_COLOR                                      = new LazyUiManagerColor("control", Color.BLACK, null);
    static final Color                  FOREGROUND_COLOR                                      = new LazyUiManagerColor("Label.foreground", Color.WHITE, null);

    /**
     * Font attributes shared by every line layout and by ConsoleFrame's size estimate. On macOS
     * the family is the first available from a list of monospaced fonts at 12 points; elsewhere it
     * is the logical Monospaced font at 11 points.
     */
    static final Map<TextAttribute,Object> TEXT_ATTRIBUTES;
    static {
        TEXT_ATTRIBUTES = new HashMap<TextAttribute,Object>(4);
        if (Util.isMacOS()) {
            TEXT_ATTRIBUTES.put(TextAttribute.FAMILY, SwingUtils.firstAvailableFont("Andale Mono", "Courier New", "Courier", "Monospaced"));
            TEXT_ATTRIBUTES.put(TextAttribute.SIZE, 12f);
        } else {
            TEXT_ATTRIBUTES.put(TextAttribute.FAMILY, "Monospaced");
            TEXT_ATTRIBUTES.put(TextAttribute.SIZE, 11f);
        }
        TEXT_ATTRIBUTES.put(TextAttribute.BACKGROUND, BACKGROUND_COLOR);
        TEXT_ATTRIBUTES.put(TextAttribute.FOREGROUND, FOREGROUND_COLOR);
    }

    /**
     * Upper bound on stored lines; addLine drops the oldest line once layouts has reached it.
     */
    private int                         maxLines;

    private ScrollPanel                 view;
    /**
     * Taken from the view's graphics on the first append and reused for every TextLayout. It stays
     * null until then, and append uses that null as its first-call marker.
     */
    private FontRenderContext           fontContext;

    /**
     * Sum of lineHeight over the stored lines; together with contentWidth it feeds getViewSize.
     */
    private int                         contentHeight;
    /**
     * Widest line measured as charWidth times its character count, which treats every character as
     * wide as "0".
     */
    private int                         contentWidth;
    /**
     * Measured once from a layout of "0" in addLine. Zero means no line has been added yet, and
     * paint, getUnitIncrement and the selection handler test for it.
     */
    private int                         lineHeight;
    private int                         charWidth;
    /**
     * One entry per entry in lines. An entry is null for an empty line, so readers must check it
     * before drawing.
     */
    private LinkedList<TextLayout>      layouts                                               = new LinkedList<TextLayout>();
    /**
     * Line text. A finished line keeps its trailing '\n', which lets copyToClipboard rebuild the
     * output with its breaks.
     */
    private LinkedList<String>          lines                                                 = new LinkedList<String>();
    
    private SelectionHandler            selection;
    
    /**
     * Set by a CR token and cleared only by an LF. While it is set, every text token first clears
     * the last line, so the token replaces the line's text instead of extending it.
     */
    private boolean                     carriageReturnPending                                 = false;

    public ConsoleBuffer(int maxLines) {
        this.maxLines = maxLines;
        selection = new SelectionHandler(this);
    }

    /**
     * Wires the viewport to this buffer. The selection handler receives presses and drags, the
     * copy bindings map to the transfer handler's copy action, and ConsoleTransferHandler exports
     * the text.
     */
    public void attach(ScrollPanel scrollPane) {
        this.view = scrollPane;
        CachedView viewport = scrollPane.getViewport();
        viewport.setBackground(BACKGROUND_COLOR);
        viewport.addMouseListener(selection);
        viewport.addMouseMotionListener(selection);
        viewport.setInputMap(JComponent.WHEN_FOCUSED, createInputMap());
        viewport.setActionMap(createActionMap());
        ConsoleTransferHandler.install(viewport, this);
    }

    /**
     * Synchronized because reader threads call it while paint and the selection handler read the
     * same lists. Example: "a\rb\n" gives the tokens "a", "\r", "b" and "\n". "a" goes onto the
     * last line, CR sets the flag, "b" replaces the line, and LF finishes it as "b\n".
     */
    public synchronized void append(String s) {
        if (fontContext == null) {
            // Only on the first call: capture the render context and seed one empty line, so
            // finishLine and appendToLine always find a last line.
            fontContext = ((Graphics2D) view.getGraphics()).getFontRenderContext();
            // An empty first line is a better starting point than 0 lines when appending text
            addLine("", false);
        }
        // Returning the delimiters as tokens lets CR and LF drive the state. A CRLF pair arrives
        // as two tokens, and its LF finishes the line normally.
        StringTokenizer tok = new StringTokenizer(s, "\r\n", true);
        while (tok.hasMoreTokens()) {
            // Tabs are expanded per token, each one as four spaces with no tab-stop alignment.
            String token = expandTabs(tok.nextToken());

            if (token.equals("\r")) {
                carriageReturnPending = true;
            } else if (token.equals("\n")) {
                carriageReturnPending = false;
                finishLine();
            } else {
                if (carriageReturnPending) {
                    resetLastLine();
                }
                appendToLine(token);
            }
        }
    }

    /**
     * Joins the lines with no separator, because finished lines already end in '\n'. The
     * StringSelection acts as both the contents and the clipboard owner.
     */
    public synchronized void copyToClipboard() {
        Iterator it = lines.iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext())
            sb.append((String) it.next());
        StringSelection stringSelection = new StringSelection(sb.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
    }

    public synchronized String getSelectedText() {
        return selection.getSelectedText();
    }

    /**
     * These package-private accessors hand out the live lists, so callers must hold this buffer's
     * lock while using them, as updateSelection does.
     */
    LinkedList<String> getLines() {
        return lines;
    }

    LinkedList<TextLayout> getLayouts() {
        return layouts;
    }

    int getLineHeight() {
        return lineHeight;
    }

    ScrollPanel getView() {
        return view;
    }

    /**
     * Example: "a\tb" becomes "a", four spaces and "b", seven characters in all. A string without
     * a tab is returned unchanged.
     */
    private String expandTabs(String s) {
        int pos = s.indexOf('\t');
        if (pos > -1) {
            int start = 0;
            StringBuilder sb = new StringBuilder();
            while (pos > -1) {
                sb.append(s, start, pos);
                sb.append("    ");
                start = pos + 1;
                pos = s.indexOf('\t', start);
            }
            sb.append(s.substring(start));
            return sb.toString();
        } else
            return s;
    }

    /**
     * If the last line is already finished, an LF adds a new empty finished line, so "\n\n"
     * produces a blank line. Otherwise the break is added to the text only. The layout is left as
     * it is, since layouts never contain the break.
     */
    private void finishLine() {
        String lastLine = lines.getLast();
        if (endsWithLineBreak(lastLine)) {
            addLine("", true);
        } else {
            lines.removeLast();
            lines.addLast(lastLine + "\n");
        }
    }

    /**
     * Clears only the text. The old layout stays until the following appendToLine replaces it
     * through appendToPreviousLine. That path is always taken, because an empty string does not
     * count as ending with a break.
     */
    private void resetLastLine() {
        lines.removeLast();
        lines.addLast("");
    }

    private void appendToLine(String s) {
        if (endsWithLineBreak(lines.getLast())) {
            addLine(s, false);
        } else {
            appendToPreviousLine(s);
        }
    }

    /**
     * Rebuilds the last line from scratch. Its height is subtracted first because addLine adds it
     * back, which keeps contentHeight equal to the line count times lineHeight.
     */
    private void appendToPreviousLine(String s) {
        contentHeight -= lineHeight;
        layouts.removeLast();
        addLine(lines.removeLast() + s, false);
    }

    /**
     * Layouts are built without the trailing break. Empty text gets a null layout, because
     * TextLayout rejects an empty string.
     */
    private void addLine(String s, boolean endsWithLineBreak) {
        TextLayout layout = s.length() == 0 ? null : new TextLayout(s, TEXT_ATTRIBUTES, fontContext);
        // The cap is checked before adding, so layouts never holds more than maxLines entries.
        if (layouts.size() >= maxLines) {
            removeFirstLine();
        }
        layouts.addLast(layout);
        lines.addLast(s + (endsWithLineBreak ? "\n" : ""));
        // The metrics come from "0" on the first line added and stay fixed afterwards. lineHeight
        // is the truncated sum of ascent, descent and leading.
        if (lineHeight == 0) {
            TextLayout layoutZero = new TextLayout("0", TEXT_ATTRIBUTES, fontContext);
            lineHeight = (int) (layoutZero.getAscent() + layoutZero.getDescent() + layoutZero.getLeading());
            charWidth = (int) layoutZero.getAdvance();
        }
        contentHeight += lineHeight;
        // contentWidth only grows here, measured on s without the added break; it shrinks only in
        // removeFirstLine.
        contentWidth = Math.max(contentWidth, charWidth * s.length());
    }

    /**
     * Drops the oldest line and keeps the content size, the selection positions and the scroll
     * position consistent with the shorter list.
     */
    private void removeFirstLine() {
        contentHeight -= lineHeight;
        layouts.removeFirst();
        int widthOfRemoved = (lines.removeFirst().length() - 1) * charWidth; // -
                                                                             // 1
                                                                             // to
                                                                             // account
                                                                             // for
                                                                             // '\n'
        // Update remaining content width if the line removed was the longest
        // line
        if (widthOfRemoved == contentWidth) {
            // When the dropped line matched contentWidth, the remaining lines are rescanned for
            // the longest, each counted one shorter for its stored break.
            int longest = 0;
            for (String line : lines) {
                longest = Math.max(line.length() - 1, longest);
                if (longest == widthOfRemoved) {
                    break;
                }
            }
            contentWidth = longest * charWidth;
        }
        // Selection line indexes shift down by one so they stay on the same text.
        selection.onLineRemoved();
        final JScrollBar bar = view.getVerticalBar();
        // When the view is not at the bottom, the text under it moves up by one line. So, on the
        // event thread, suppressNextChange is called and the bar is scrolled one unit in the
        // negative direction.
        if (bar.getValue() + bar.getVisibleAmount() < bar.getMaximum() - 1) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    view.suppressNextChange();
                    view.scrollByUnits(bar, -1, 1);
                }
            });
        }
    }

    /**
     * A trailing CR also counts as a break, although append never stores one.
     */
    private boolean endsWithLineBreak(String s) {
        if (s.length() == 0) {
            return false;
        }
        char c = s.charAt(s.length() - 1);
        return c == '\n' || c == '\r';
    }

    private InputMap createInputMap() {
        InputMap im = new InputMap();
        SwingHelper.installCopyKeyBindings(im);
        return im;
    }

    /**
     * Maps "copy-to-clipboard" to Swing's transfer-handler copy action, which exports through the
     * handler installed in attach.
     */
    private ActionMap createActionMap() {
        ActionMap am = new ActionMap();
        am.put("copy-to-clipboard", TransferHandler.getCopyAction());
        return am;
    }

    // For Paintable
    @Override
    public Dimension getViewSize() {
        // Adds MARGIN on each side. Example: 80 characters of width 7 and 100 lines of height 13
        // give 566 by 1306.
        return new Dimension(contentWidth + 2 * MARGIN, contentHeight + 2 * MARGIN);
    }

    @Override
    public int getUnitIncrement(int dim) {
        // Horizontal scrolling moves 10 pixels and vertical scrolling one line. Before any line
        // exists the vertical step is 1, so the increment is never zero.
        if (dim == SwingConstants.HORIZONTAL) {
            return 10;
        }
        if (lineHeight == 0) {
            return 1;
        }
        return lineHeight;
    }

    @Override
    public int getBlockIncrement(int dim) {
        // A block is one full viewport width or height.
        CachedView cv = view.getViewport();
        if (dim == SwingConstants.HORIZONTAL) {
            return cv.getWidth();
        }
        return cv.getHeight();
    }

    @Override
    public boolean isFitWidth() {
        return false;
    }

    @Override
    public boolean isFitHeight() {
        return false;
    }

    @Override
    public void track(int dim, int d) {
    }

    @Override
    public synchronized void paint(CachedView cachedView, Graphics2D g2) {

        // Only rows touching the clip are drawn. Example: with lineHeight 13 and a clip from y 130
        // of height 65, rows 9 through 15 are drawn. That includes one extra row at each end,
        // bounded by 0 and the line count.
        if (lineHeight == 0) { // Buffer empty
            return;
        }

        Rectangle clip = SwingHelper.getClipRect(g2);
        // Fill canvas
        Paint pt = g2.getPaint();
        g2.setPaint(BACKGROUND_COLOR);
        g2.fill(clip);
        g2.setPaint(pt);

        int startLine = Math.max(0, clip.y / lineHeight - 1);
        int endLine = Math.min(layouts.size(), (clip.y + clip.height) / lineHeight + 1);
        // A list iterator walks forward from startLine, instead of an indexed lookup per row on
        // the linked list.
        ListIterator<TextLayout> li = layouts.listIterator(startLine);
        for (int i = startLine; i < endLine; i++) {
            TextLayout layout = li.next();
            // Empty lines have null layouts and draw nothing, selection included.
            if (layout != null) {
                // Each row's baseline is its top edge plus the layout's ascent.
                layout.draw(g2, 0, i * lineHeight + layout.getAscent());
                selection.paintSelection(i, layout, g2);
            }
        }
        g2.translate(-MARGIN, -MARGIN);
    }

}
