// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor), written only with the members this project calls.
package com.jidesoft.editor;

import com.jidesoft.editor.caret.CaretPosition;
import com.jidesoft.editor.tokenmarker.Token;
import com.jidesoft.editor.tokenmarker.TokenMarker;
import com.jidesoft.marker.MarkerModel;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;

/**
 * The text area of a {@link CodeEditor}: a text component that edits the editor's document (caret,
 * selection, typing, clipboard) and paints it itself, line by line, with the colors of the
 * editor's token marker and styles, the current line highlight, the selection, the markers and
 * the caret.
 */
public class CodeEditorPainter extends JTextArea implements TabExpander {
    protected CodeEditor _editor;
    protected FontMetrics _fm;
    protected int currentLineIndex = -1;
    protected Token currentLineTokens;
    private final Segment segment = new Segment();

    /** A caret that blinks and moves but leaves painting to {@link #paintCaret(Graphics, int)}. */
    private static final class HiddenPaintCaret extends DefaultCaret {
        @Override
        public void paint(Graphics g) {
        }

        @Override
        protected synchronized void damage(Rectangle r) {
            if (r != null && getComponent() != null) {
                getComponent().repaint(0, r.y, getComponent().getWidth(), r.height + 2);
            }
        }
    }

    public CodeEditorPainter(CodeEditor editor) {
        super(editor.getDocument());
        _editor = editor;
        HiddenPaintCaret caret = new HiddenPaintCaret();
        caret.setBlinkRate(UIManager.getInt("TextArea.caretBlinkRate") > 0 ? UIManager.getInt("TextArea.caretBlinkRate") : 500);
        setCaret(caret);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        setTabSize(editor.getTabSize());
        setLineWrap(false);
    }

    public CodeEditor getCodeEditor() {
        return _editor;
    }

    public int getCurrentLineIndex() {
        return currentLineIndex;
    }

    public void setCurrentLineIndex(int line) {
        currentLineIndex = line;
    }

    public Token getCurrentLineTokens() {
        return currentLineTokens;
    }

    public void setCurrentLineTokens(Token tokens) {
        currentLineTokens = tokens;
    }

    /** Height of one line of text. */
    /**
     * Key events typed into the text go through the editor's {@link CodeEditor#processKeyEvent},
     * so editor subclasses see them first; the editor hands them back to
     * {@link #processOwnKeyEvent(KeyEvent)}.
     */
    @Override
    protected void processKeyEvent(java.awt.event.KeyEvent e) {
        if (_editor != null) {
            _editor.processKeyEvent(e);
        } else {
            super.processKeyEvent(e);
        }
    }

    /** The text component's own handling of a key event (listeners, key bindings, typing). */
    void processOwnKeyEvent(java.awt.event.KeyEvent e) {
        super.processKeyEvent(e);
    }

    /** In overwrite mode a typed character replaces the one after the caret (not a line break). */
    @Override
    public void replaceSelection(String content) {
        int caret = getCaretPosition();
        if (_editor != null && _editor.isOverwriteEnabled() && content != null && content.length() == 1
                && getSelectionStart() == getSelectionEnd() && caret < getDocument().getLength()) {
            try {
                if (!"\n".equals(getDocument().getText(caret, 1))) {
                    select(caret, caret + 1);
                }
            } catch (BadLocationException ignored) {
                // nothing after the caret to overwrite
            }
        }
        super.replaceSelection(content);
    }

    /** The metrics of the painter's font. */
    public FontMetrics getFontMetrics() {
        return getFontMetrics(getFont());
    }

    public int getLineHeight() {
        return getFontMetrics(getFont()).getHeight();
    }

    /** Height of the caret: one line. */
    public int getCaretHeight() {
        return getLineHeight();
    }

    /** Y of the top of the line. */
    public int getCaretStartY(int line) {
        return getInsets().top + line * getLineHeight();
    }

    /** X of the column of the line. */
    public int columnToX(int line, int column) {
        int start = _editor.getLineStartOffset(line);
        int length = _editor.getLineText(line).length();
        return offsetToX(start + Math.max(0, Math.min(column, length)));
    }

    /** X of the text offset. */
    public int offsetToX(int offset) {
        try {
            Rectangle2D r = modelToView2D(Math.max(0, Math.min(offset, getDocument().getLength())));
            return r == null ? getInsets().left : (int) r.getX();
        } catch (BadLocationException e) {
            return getInsets().left;
        }
    }

    /** The text offset nearest to x on the line. */
    public int xToOffset(int line, int x) {
        return viewToModel2D(new Point(x, getCaretStartY(line) + getLineHeight() / 2));
    }

    /** Tab stops every tab size widths of 'm', counted from the left inset (as the text component does). */
    @Override
    public float nextTabStop(float x, int tabOffset) {
        int tab = Math.max(1, getTabSize()) * getFontMetrics(getFont()).charWidth('m');
        int left = getInsets().left;
        return left + (((int) x - left) / tab + 1) * tab;
    }

    @Override
    protected void paintComponent(Graphics g) {
        _fm = getFontMetrics(getFont());
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
        int lineHeight = getLineHeight();
        Insets in = getInsets();
        int lineCount = _editor.getLineCount();
        int first = Math.max(0, (clip.y - in.top) / lineHeight);
        int last = Math.min(lineCount - 1, (clip.y + clip.height - in.top) / lineHeight);
        TokenMarker marker = _editor.getTokenMarker();
        if (marker != null) {
            for (int line = 0; line < first; line++) {
                _editor.getLineText(line, segment);
                marker.markTokens(segment, line);
            }
        }
        CaretPosition caret = _editor.offsetToModelPosition(getCaretPosition());
        CaretPosition mark = _editor.offsetToModelPosition(getCaret().getMark());
        for (int line = first; line <= last; line++) {
            int y = in.top + line * lineHeight;
            int lineStart = _editor.getLineStartOffset(line);
            if (_editor.isLineHighlight() && line == caret.line && !_editor.hasSelectedText()) {
                paintLineHighlight(g, y, lineHeight, caret, mark, lineStart);
            }
            int lineEnd = lineStart + _editor.getLineText(line).length();
            paintHighlight(g, line, y, caret, mark, lineEnd);
            paintMarkers(g, line, y, lineStart, lineEnd);
            _editor.getLineText(line, segment);
            paintSyntaxLine(g, marker, in.left, line, lineStart, segment.count, caret, mark, getFont(),
                    getBackground(), lineHeight, y + _fm.getAscent() + 1, false);
            if (line == caret.line) {
                paintCaret(g, line);
            }
        }
    }

    /** Paints the background of the caret line. */
    protected void paintLineHighlight(Graphics g, int y, int lineHeight, CaretPosition start, CaretPosition end,
                                      int lineStartOffset) {
        g.setColor(_editor.getLineHighlightColor());
        g.fillRect(0, y, getWidth(), lineHeight);
    }

    /** Paints the selected part of the line. */
    protected void paintHighlight(Graphics g, int line, int y, CaretPosition caret, CaretPosition mark, int lineEnd) {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        if (selStart == selEnd) {
            return;
        }
        int lineStart = _editor.getLineStartOffset(line);
        if (selEnd < lineStart || selStart > lineEnd) {
            return;
        }
        int x1 = offsetToX(Math.max(selStart, lineStart));
        int x2 = selEnd > lineEnd ? getWidth() : offsetToX(selEnd);
        Color c = getSelectionColor();
        g.setColor(c != null ? c : new Color(0xB5D5FF));
        g.fillRect(x1, y, Math.max(1, x2 - x1), getLineHeight());
    }

    private void paintMarkers(Graphics g, int line, int y, int lineStart, int lineEnd) {
        MarkerModel model = _editor.getMarkerModel();
        for (MarkerModel.Marker m : model.getMarkers()) {
            if (m.getEndOffset() < lineStart || m.getStartOffset() > lineEnd) {
                continue;
            }
            SyntaxStyle style = _editor.getStyles().getStyle(m.getType());
            int x1 = offsetToX(Math.max(m.getStartOffset(), lineStart));
            int x2 = m.getEndOffset() > lineEnd ? getWidth() : offsetToX(m.getEndOffset());
            if (style != null) {
                style.paintMarker(g, x1, x2, y + _fm.getAscent(), _fm);
            } else if (_editor.getMarkerArea() != null && _editor.getMarkerArea().getMarkerColor(m.getType()) != null) {
                g.setColor(_editor.getMarkerArea().getMarkerColor(m.getType()));
                int uy = y + _fm.getAscent() + 2;
                for (int x = x1; x < x2; x += 4) {
                    g.drawLine(x, uy, x + 2, uy + 2);
                    g.drawLine(x + 2, uy + 2, x + 4, uy);
                }
            }
        }
    }

    /**
     * Paints the tokens of the line from x on the baseline underlineY - 1; answers the x after the
     * last character.
     */
    protected int paintSyntaxLine(Graphics g, TokenMarker tokenMarker, int x, int line, int offset, int length,
                                  CaretPosition start, CaretPosition end, Font defaultFont, Color background,
                                  int height, int underlineY, boolean asis) {
        _editor.getLineText(line, segment);
        Token tokens = tokenMarker == null ? new Token(segment.count, Token.NULL) : tokenMarker.markTokens(segment, line);
        if (tokenMarker == null) {
            tokens.next = new Token(0, Token.END);
        }
        if (line == currentLineIndex || currentLineIndex < 0) {
            currentLineTokens = tokens;
        }
        int baseline = underlineY - 1;
        int segStart = segment.offset;
        int tokenOffset = offset;
        SyntaxStyleSchema styles = _editor.getStyles();
        for (Token t = tokens; t != null && t.id != Token.END; t = t.next) {
            segment.count = t.length;
            SyntaxStyle style = styles.getStyle(t.id);
            g.setFont(defaultFont);
            g.setColor(getForeground());
            if (t.id != Token.NULL && style != null) {
                style.setGraphicsFlags(g, defaultFont);
                if (style.getForeground() == null) {
                    g.setColor(getForeground());
                }
            }
            x = (int) Utilities.drawTabbedText(segment, (float) x, (float) baseline, (java.awt.Graphics2D) g, this, tokenOffset);
            segment.offset += t.length;
            tokenOffset += t.length;
        }
        segment.offset = segStart;
        return x;
    }

    /** Paints the caret if it is on the line and visible. */
    protected void paintCaret(Graphics g, int line) {
        if (!_editor.isCaretVisible() || !getCaret().isVisible() || !isEditable() && !hasFocus()) {
            return;
        }
        int x = offsetToX(getCaretPosition());
        int y = getCaretStartY(line);
        g.setColor(_editor.getCaretColor());
        if (_editor.isOverwriteEnabled() || _editor.isBlockCaret()) {
            g.setXORMode(getBackground());
            g.fillRect(x, y, _fm.charWidth('w'), getCaretHeight() - 1);
            g.setPaintMode();
        } else {
            g.drawLine(x, y, x, y + getCaretHeight() - 1);
        }
    }
}
