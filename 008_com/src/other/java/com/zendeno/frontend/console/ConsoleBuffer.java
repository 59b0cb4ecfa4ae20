/*
 * Keeps a console's scrollback and paints it as a ScrollModel. Incoming text is split on carriage
 * returns and newlines, and each row is kept twice: as its raw string in lines and as a TextLayout
 * in layouts, with both lists always the same length. Height and width are updated step by step as
 * rows are added, replaced or trimmed. attach must run before append, because the first append
 * reads its font context from the attached panel's graphics.
 */
package com.zendeno.frontend.console;

import com.sylanex.common.widgets.scroll.ScrollCanvas;
import com.sylanex.common.widgets.scroll.ScrollModel;
import com.sylanex.common.widgets.scroll.ScrollPanel;
import com.sylanex.common.widgets.scroll.ScrollView;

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
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

public class ConsoleBuffer implements ScrollModel {
    static final int MARGIN_X = 3;
    static final int MARGIN_Y = 3;

    static final Color BACKGROUND = Color.BLACK;
    static final Color FOREGROUND = Color.WHITE;
    static final Map<TextAttribute, Object> FONT_ATTRIBUTES = new HashMap<TextAttribute, Object>(4);

    static {
        FONT_ATTRIBUTES.put(TextAttribute.FAMILY, "MonoSpaced");
        FONT_ATTRIBUTES.put(TextAttribute.SIZE, 11f);
        FONT_ATTRIBUTES.put(TextAttribute.BACKGROUND, BACKGROUND);
        FONT_ATTRIBUTES.put(TextAttribute.FOREGROUND, FOREGROUND);
    }

    private int maxLines;
    private ScrollPanel terminal;
    /**
     * This stays null until the first append, which also tells append to seed the buffer's first
     * empty row.
     */
    private FontRenderContext fontRenderContext;
    /**
     * height is lineHeight times the row count. width is the longest row's character count times
     * charWidth, in pixels.
     */
    private int height;
    private int width;
    /**
     * This is zero until the first row is added. paint and getUnitIncrement treat zero as not yet
     * measured.
     */
    private int lineHeight;
    private int charWidth;
    private LinkedList<TextLayout> layouts = new LinkedList<TextLayout>();
    private LinkedList<String> lines = new LinkedList<String>();
    private NodeStyle mouseHandler;
    /**
     * Set by a lone carriage return, so the next text replaces the last row instead of extending
     * it.
     */
    private boolean carriageReturnPending = false;

    public ConsoleBuffer(int maxLines) {
        this.maxLines = maxLines;
        this.mouseHandler = new NodeStyle(this);
    }

    /**
     * Registers the selection mouse handler and binds the copy keystrokes to a copy action. It
     * also installs the transfer handler on the canvas.
     */
    public void attach(ScrollPanel terminal) {
        this.terminal = terminal;
        ScrollCanvas terminalPane = terminal.getCanvas();
        terminalPane.setBackground(BACKGROUND);
        terminalPane.addMouseListener(mouseHandler);
        terminalPane.addMouseMotionListener(mouseHandler);
        terminalPane.setInputMap(JComponent.WHEN_FOCUSED, createInputMap());
        terminalPane.setActionMap(createActionMap());
        ConsoleTransferHandler.install(terminalPane, this);
    }

    public synchronized void append(String string) {
        // The first call captures the render context and seeds one empty, unterminated row, so
        // later getLast calls always find a row.
        if (fontRenderContext == null) {
            fontRenderContext = ((Graphics2D) terminal.getGraphics()).getFontRenderContext();
            addLine("", false);
        }

        // Delimiters come back as tokens, so "ab\r\ncd" yields ab, \r, \n and cd. The \r sets the
        // pending flag, the \n clears it and terminates ab, and cd starts a new row.
        StringTokenizer tok = new StringTokenizer(string, "\r\n", true);
        while (tok.hasMoreTokens()) {
            String s = tok.nextToken();
            String line = expandTabs(s);
            if (line.equals("\r")) {
                carriageReturnPending = true;
            } else if (line.equals("\n")) {
                carriageReturnPending = false;
                newLine();
            } else {
                if (carriageReturnPending) {
                    overwriteLastLine();
                }
                appendToLast(line);
            }
        }
    }

    /**
     * Completed rows already end in \n, so the text is joined without separators. The
     * StringSelection acts as both the contents and the clipboard owner.
     */
    public synchronized void copyAll() {
        ListIterator<String> it = lines.listIterator();
        StringBuffer text = new StringBuffer();
        while (it.hasNext()) {
            String line = it.next();
            text.append(line);
        }
        StringSelection ss = new StringSelection(text.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
    }

    public synchronized String getText() {
        return mouseHandler.getSelectedText();
    }

    LinkedList<String> getLines() {
        return lines;
    }

    LinkedList<TextLayout> getLayouts() {
        return layouts;
    }

    int getLineHeight() {
        return lineHeight;
    }

    ScrollPanel getTerminal() {
        return terminal;
    }

    /**
     * Each tab becomes four spaces whatever its column, so "a\tb" becomes "a    b".
     */
    private String expandTabs(String line) {
        int i = line.indexOf('\t');
        if (i > -1) {
            int pos = 0;
            StringBuffer expanded = new StringBuffer();
            while (i > -1) {
                expanded.append(line.substring(pos, i));
                expanded.append("    ");
                pos = i + 1;
                i = line.indexOf('\t', pos);
            }
            expanded.append(line.substring(pos));
            return expanded.toString();
        } else {
            return line;
        }
    }

    /**
     * If the last row is already terminated, an empty terminated row is added. Otherwise \n is
     * added to the stored string only, and its layout and height stay as they are.
     */
    private void newLine() {
        String last = lines.getLast();
        if (endsWithNewline(last)) {
            addLine("", true);
        } else {
            lines.removeLast();
            lines.addLast(last + "\n");
        }
    }

    /**
     * Only the string is emptied. The next appendToLast then sees an unterminated row and swaps
     * out its old layout through appendToLastLayout.
     */
    private void overwriteLastLine() {
        lines.removeLast();
        lines.addLast("");
    }

    private void appendToLast(String text) {
        String last = lines.getLast();
        if (endsWithNewline(last)) {
            addLine(text, false);
        } else {
            appendToLastLayout(text);
        }
    }

    /**
     * Drops the last row's layout and height, then adds the joined string back through addLine.
     * For example, "ab" followed by "cd" becomes one row, "abcd".
     */
    private void appendToLastLayout(String text) {
        height -= lineHeight;
        layouts.removeLast();
        String line = lines.removeLast() + text;
        addLine(line, false);
    }

    /**
     * TextLayout rejects empty strings, so an empty row is stored as a null layout, which paint
     * skips. The trim runs before the add, which keeps at most maxLines rows.
     */
    private void addLine(String line, boolean newline) {
        TextLayout layout = line.length() == 0 ? null : new TextLayout(line, FONT_ATTRIBUTES, fontRenderContext);
        if (layouts.size() >= maxLines) {
            trimOldest();
        }

        layouts.addLast(layout);
        lines.addLast(line + (newline ? "\n" : ""));

        // Metrics are measured once from "0", which works for the monospaced font. For example,
        // ascent 9.2, descent 2.4 and leading 0 truncate to a lineHeight of 11.
        if (lineHeight == 0) {
            TextLayout sizeLayout = new TextLayout("0", FONT_ATTRIBUTES, fontRenderContext);
            lineHeight = (int) (sizeLayout.getAscent() + sizeLayout.getDescent() + sizeLayout.getLeading());
            charWidth = (int) sizeLayout.getAdvance();
        }
        height += lineHeight;
        width = Math.max(width, charWidth * line.length());
    }

    /**
     * The -1 removes the row's trailing \n from its length. If the removed row was the widest,
     * width is recomputed, stopping early at the first row that is just as wide.
     */
    private void trimOldest() {
        height -= lineHeight;
        layouts.removeFirst();
        int removedWidth = lines.removeFirst().length() - 1;
        removedWidth *= charWidth;
        if (removedWidth == width) {
            int currentRed = 0;
            ListIterator<String> it = lines.listIterator();
            while (it.hasNext()) {
                String line = it.next();
                currentRed = Math.max(line.length() - 1, currentRed);
                if (currentRed == removedWidth) {
                    break;
                }
            }
            width = currentRed * charWidth;
        }
        // Row indices shift by one, so the selection is cleared.
        mouseHandler.clearSelection();

        JScrollBar scrollBar = terminal.getVerticalBar();
        // When the view is not at the bottom, the scroll bars are adjusted later on the event
        // thread to make up for the row removed from the top.
        if (scrollBar.getValue() + scrollBar.getVisibleAmount() < scrollBar.getMaximum() - 1) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    terminal.updateScrollBars();
                    terminal.adjustScrollBar(scrollBar, -1, 1);
                }
            });
        }
    }

    /**
     * A trailing \r also counts as terminated. An empty string does not, which is how the seeded
     * row and overwritten rows get extended.
     */
    private boolean endsWithNewline(String line) {
        if (line.length() == 0) {
            return false;
        }
        char last = line.charAt(line.length() - 1);
        return last == '\n' || last == '\r';
    }

    /**
     * Copies only the text-area keystrokes that the look and feel binds to copy-to-clipboard, so
     * no editing keys are bound.
     */
    private InputMap createInputMap() {
        InputMap inputMap = new InputMap();
        InputMap focusInputMap = (InputMap) UIManager.get("TextArea.focusInputMap");
        if (focusInputMap != null) {
            KeyStroke[] keys = focusInputMap.keys();
            if (keys != null) {
                for (KeyStroke key : keys) {
                    if (key == null) {
                        continue;
                    }
                    Object actionName = focusInputMap.get(key);
                    if (actionName == null) {
                        continue;
                    }
                    if (actionName.equals("copy-to-clipboard")) {
                        inputMap.put(key, "copy-to-clipboard");
                    }
                }
            }
        }
        return inputMap;
    }

    private ActionMap createActionMap() {
        ActionMap actionMap = new ActionMap();
        actionMap.put("copy-to-clipboard", TransferHandler.getCopyAction());
        return actionMap;
    }

    @Override
    public Dimension getContentSize() {
        return new Dimension(width + 2 * MARGIN_X, height + 2 * MARGIN_Y);
    }

    @Override
    public int getUnitIncrement(int orientation) {
        if (orientation == 0) {
            return 10;
        } else {
            return lineHeight == 0 ? 1 : lineHeight;
        }
    }

    @Override
    public int getVisibleLength(int orientation) {
        ScrollView source = terminal.getCanvas();
        return orientation == 0 ? source.getWidth() : source.getHeight();
    }

    @Override
    public void scrollTo(int orientation, int value) {
        //ignored
    }

    @Override
    public boolean tracksViewportWidth() {
        return false;
    }

    @Override
    public boolean tracksViewportHeight() {
        return false;
    }

    /**
     * The clip is widened by 10 pixels above and below and filled with the background. Each layout
     * is then drawn at its baseline, with the selection painted over it.
     */
    @Override
    public synchronized void paint(ScrollView view, Graphics2D g2) {
        if (lineHeight == 0) {
            return;
        }

        g2.translate(MARGIN_X, MARGIN_Y);

        Rectangle clip = g2.getClipBounds();
        clip.height += 20;
        clip.y -= 10;
        g2.setClip(clip);

        Paint paint = g2.getPaint();
        g2.setPaint(BACKGROUND);
        g2.fill(clip);
        g2.setPaint(paint);

        // One extra row is taken on each side. For lineHeight 13 and a clip at y 0 with height
        // 100, the widened clip is at y -10 with height 120, which gives rows 0 to 8.
        int startLine = Math.max(0, clip.y / lineHeight - 1);
        int endLine = Math.min(layouts.size(), (clip.y + clip.height) / lineHeight + 1);

        ListIterator<TextLayout> it = layouts.listIterator(startLine);
        for (int i = startLine; i < endLine; i++) {
            TextLayout layout = it.next();
            if (layout != null) {
                layout.draw(g2, 0f, i * lineHeight + layout.getAscent());
                mouseHandler.paintSelection(i, layout, g2);
            }
        }

        g2.translate(-MARGIN_X, -MARGIN_Y);
    }
}
