// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor), written only with the members this project calls.
package com.jidesoft.editor;

import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.action.InputHandler;
import com.jidesoft.editor.caret.CaretPosition;
import com.jidesoft.editor.highlight.Highlighter;
import com.jidesoft.editor.marker.MarkerArea;
import com.jidesoft.editor.marker.MarkerModel;
import com.jidesoft.editor.tokenmarker.TokenMarker;
import com.jidesoft.shortcut.ShortcutSchemaManager;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.undo.UndoManager;

/**
 * A source code editor: a {@link CodeEditorPainter} (the text component that edits the
 * {@link SyntaxDocument}) in a scroll pane, with line numbers on the left and a marker column on
 * the right. A {@link TokenMarker} colors the text; an {@link InputHandler} runs the commands bound
 * to key strokes; {@link CodeInspector}s check the text after changes and set markers.
 */
public class CodeEditor extends JPanel {
    protected CodeEditorPainter _painter;
    protected int _horizontalOffset;
    protected Segment lineSegment = new Segment();
    protected Timer _inspectionTimer;
    private SyntaxDocument document;
    private TokenMarker tokenMarker;
    private final SyntaxStyleSchema styles = new SyntaxStyleSchema();
    private InputHandler inputHandler;
    private final JScrollPane scrollPane;
    private final LineNumberMargin lineNumberMargin = new LineNumberMargin();
    private final MarkerModel markerModel = new MarkerModel();
    private MarkerArea markerArea;
    private final List<CodeInspector> inspectors = new ArrayList<>();
    private boolean autoInspecting = true;
    private boolean caretVisible = true;
    private boolean lineHighlight = true;
    private boolean virtualSpaceAllowed;
    private int tabSize = 4;
    private final UndoManager undoManager = new UndoManager();
    private final FoldingModel foldingModel = new FoldingModel();
    private final SelectionModel selectionModel = new SelectionModel();
    private final Highlighter highlighter = () -> repaint();
    private final Highlighter fixedHighlighter = () -> repaint();
    private final CaretModel caretModel = new CaretModel();

    /** Folding of line ranges; this editor does not fold, so it can only be switched off. */
    public static class FoldingModel {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** The selection of the editor. */
    public class SelectionModel {
        public boolean hasSelection() {
            return hasSelectedText();
        }

        public void clearSelection() {
            int caret = getCaretPosition();
            _painter.select(caret, caret);
        }
    }

    /** The caret of the editor. */
    public class CaretModel {
        /** The caret place as line and column (there is no folding, so view and model agree). */
        public CaretPosition getViewPosition() {
            return offsetToModelPosition(getCaretPosition());
        }

        public CaretPosition getModelPosition() {
            return offsetToModelPosition(getCaretPosition());
        }
    }

    /** Line numbers beside the text. */
    private final class LineNumberMargin extends JComponent {
        LineNumberMargin() {
            setForeground(Color.GRAY);
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(_painter.getFont());
            int digits = Math.max(2, String.valueOf(getLineCount()).length());
            return new Dimension(fm.charWidth('0') * digits + 10, _painter.getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Rectangle clip = g.getClipBounds();
            g.setColor(_painter.getBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            g.setFont(_painter.getFont());
            FontMetrics fm = g.getFontMetrics();
            int lh = _painter.getLineHeight();
            int top = _painter.getInsets().top;
            int first = Math.max(0, (clip.y - top) / lh);
            int last = Math.min(getLineCount() - 1, (clip.y + clip.height - top) / lh);
            g.setColor(getForeground());
            for (int line = first; line <= last; line++) {
                String s = String.valueOf(line + 1);
                g.drawString(s, getWidth() - 5 - fm.stringWidth(s), top + line * lh + fm.getAscent() + 1);
            }
        }
    }

    public CodeEditor() {
        super(new BorderLayout());
        document = new SyntaxDocument();
        document.setUndoManager(undoManager);
        tabSize = 4;
        _painter = createCodeEditorPainter(this);
        DefaultSettings defaults = DefaultSettings.getDefaults();
        if (defaults.getFont() != null) {
            _painter.setFont(defaults.getFont());
        }
        scrollPane = new JScrollPane(_painter) {
            @Override
            public JScrollBar createVerticalScrollBar() {
                JScrollBar bar = CodeEditor.this.createScrollBar(JScrollBar.VERTICAL);
                return bar != null ? bar : super.createVerticalScrollBar();
            }

            @Override
            public JScrollBar createHorizontalScrollBar() {
                JScrollBar bar = CodeEditor.this.createScrollBar(JScrollBar.HORIZONTAL);
                return bar != null ? bar : super.createHorizontalScrollBar();
            }
        };
        scrollPane.setRowHeaderView(lineNumberMargin);
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
        setInputHandler(defaults.getInputHandler());
        installDocumentListener();
        _painter.addCaretListener(e -> {
            lineNumberMargin.repaint();
            _painter.repaint();
        });
    }

    private final DocumentListener documentListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            changed(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            changed(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
        }
    };

    private DocumentEvent lastEvent;

    private void installDocumentListener() {
        document.addDocumentListener(documentListener);
    }

    private void changed(DocumentEvent e) {
        lastEvent = e;
        lineNumberMargin.revalidate();
        lineNumberMargin.repaint();
        if (autoInspecting && !inspectors.isEmpty()) {
            if (_inspectionTimer == null) {
                _inspectionTimer = new Timer(400, ev -> inspectCode());
                _inspectionTimer.setRepeats(false);
            }
            _inspectionTimer.restart();
        }
    }

    protected CodeEditorPainter createCodeEditorPainter(CodeEditor editor) {
        return new CodeEditorPainter(editor);
    }

    /** Makes a scroll bar for the scroll pane of the editor; null for the default one. */
    protected JScrollBar createScrollBar(int orientation) {
        return null;
    }

    public CodeEditorPainter getPainter() {
        return _painter;
    }

    public SyntaxDocument getDocument() {
        return document;
    }

    public void setDocument(SyntaxDocument document) {
        if (this.document != null) {
            this.document.removeDocumentListener(documentListener);
        }
        this.document = document;
        if (document.getUndoManager() == null) {
            document.setUndoManager(undoManager);
        }
        document.addDocumentListener(documentListener);
        _painter.setDocument(document);
        repaint();
    }

    public String getText() {
        return _painter.getText();
    }

    public void setText(String text) {
        _painter.setText(text);
        _painter.setCaretPosition(0);
        undoManager.discardAllEdits();
    }

    public int getDocumentLength() {
        return document.getLength();
    }

    public TokenMarker getTokenMarker() {
        return tokenMarker;
    }

    public void setTokenMarker(TokenMarker tokenMarker) {
        this.tokenMarker = tokenMarker;
        _painter.repaint();
    }

    public SyntaxStyleSchema getStyles() {
        return styles;
    }

    public InputHandler getInputHandler() {
        return inputHandler;
    }

    /** Sets who turns key strokes into the editor's commands. */
    public void setInputHandler(InputHandler handler) {
        if (inputHandler != null) {
            _painter.removeKeyListener(inputHandler);
        }
        inputHandler = handler;
        if (handler != null) {
            _painter.addKeyListener(handler);
        }
    }

    /** The shortcut schemas the input handler uses, if it is a {@link DefaultInputHandler}. */
    public ShortcutSchemaManager getShortcutSchemaManager() {
        return inputHandler instanceof DefaultInputHandler ? ((DefaultInputHandler) inputHandler).getShortcutSchemaManager() : null;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public boolean isEditable() {
        return _painter.isEditable();
    }

    public void setEditable(boolean editable) {
        _painter.setEditable(editable);
    }

    public int getCaretPosition() {
        return _painter.getCaretPosition();
    }

    public void setCaretPosition(int offset) {
        _painter.setCaretPosition(Math.max(0, Math.min(offset, getDocumentLength())));
    }

    public int getSelectionStart() {
        return _painter.getSelectionStart();
    }

    public int getSelectionEnd() {
        return _painter.getSelectionEnd();
    }

    public void setSelectionStart(int offset) {
        _painter.setSelectionStart(offset);
    }

    public void setSelectionEnd(int offset) {
        _painter.setSelectionEnd(offset);
    }

    public String getSelectedText() {
        return _painter.getSelectedText();
    }

    public boolean hasSelectedText() {
        return _painter.getSelectionStart() != _painter.getSelectionEnd();
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public CaretModel getCaretModel() {
        return caretModel;
    }

    /** Moves the caret one character left; with select the selection grows. */
    public void moveToPreviousChar(boolean select) {
        int pos = Math.max(0, getCaretPosition() - 1);
        if (select) {
            _painter.moveCaretPosition(pos);
        } else {
            _painter.setCaretPosition(pos);
        }
    }

    public int getLineCount() {
        return document.getDefaultRootElement().getElementCount();
    }

    /** The line that holds the offset. */
    public int getLineNumber(int offset) {
        return document.getDefaultRootElement().getElementIndex(Math.max(0, Math.min(offset, getDocumentLength())));
    }

    public int getLineStartOffset(int line) {
        Element root = document.getDefaultRootElement();
        if (line < 0 || line >= root.getElementCount()) {
            return -1;
        }
        return root.getElement(line).getStartOffset();
    }

    public int getLineEndOffset(int line) {
        Element root = document.getDefaultRootElement();
        if (line < 0 || line >= root.getElementCount()) {
            return -1;
        }
        return root.getElement(line).getEndOffset();
    }

    public String getLineText(int line) {
        return document.getLineText(line);
    }

    /** Puts the text of the line into the segment; false if there is no such line. */
    public boolean getLineText(int line, Segment segment) {
        int start = getLineStartOffset(line);
        if (start < 0) {
            segment.array = new char[0];
            segment.offset = 0;
            segment.count = 0;
            return false;
        }
        int length = document.getLineText(line).length();
        try {
            document.getText(start, length, segment);
            return true;
        } catch (BadLocationException e) {
            return false;
        }
    }

    /** The text of the line that holds the caret. */
    public String getCaretLineText() {
        return getLineText(getLineNumber(getCaretPosition()));
    }

    /** Same as {@link #getCaretLineText()}. */
    public String getCurrentLineText() {
        return getCaretLineText();
    }

    public int getLineHeight() {
        return _painter.getLineHeight();
    }

    /** The first line that can be seen. */
    public int getFirstLine() {
        Rectangle visible = _painter.getVisibleRect();
        return Math.max(0, (visible.y - _painter.getInsets().top) / getLineHeight());
    }

    /** How many lines fit into the visible part. */
    public int getVisibleLines() {
        return Math.max(1, _painter.getVisibleRect().height / getLineHeight());
    }

    public int getTabSize() {
        return tabSize;
    }

    public void setTabSize(int tabSize) {
        this.tabSize = tabSize;
        if (_painter != null) {
            _painter.setTabSize(tabSize);
        }
    }

    public CaretPosition offsetToModelPosition(int offset) {
        int line = getLineNumber(offset);
        return new CaretPosition(line, offset - Math.max(0, getLineStartOffset(line)));
    }

    public int modelPositionToOffset(CaretPosition position) {
        int start = getLineStartOffset(Math.max(0, Math.min(position.line, getLineCount() - 1)));
        int length = getLineText(position.line).length();
        return Math.max(0, start) + Math.max(0, Math.min(position.column, length));
    }

    /** There is no folding: view and model positions are the same. */
    public CaretPosition viewToModelPosition(CaretPosition position) {
        return new CaretPosition(position.line, position.column);
    }

    public CaretPosition modelToViewPosition(CaretPosition position) {
        return new CaretPosition(position.line, position.column);
    }

    /** The line at y (painter coordinates). */
    public int yToLine(int y) {
        return Math.max(0, Math.min(getLineCount() - 1, (y - _painter.getInsets().top) / getLineHeight()));
    }

    /** The column at x of the line. */
    public int xToColumn(int line, int x) {
        return xToOffset(line, x) - Math.max(0, getLineStartOffset(line));
    }

    public int xToOffset(int line, int x) {
        return _painter.xToOffset(line, x);
    }

    public int columnToX(int line, int column) {
        return _painter.columnToX(line, column);
    }

    public int offsetToX(int offset) {
        return _offsetToX(offset);
    }

    public int _offsetToX(int offset) {
        return _painter.offsetToX(offset);
    }

    /** Scrolls so that the caret can be seen. */
    public void scrollToCaret() {
        try {
            java.awt.geom.Rectangle2D r = _painter.modelToView2D(getCaretPosition());
            if (r != null) {
                _painter.scrollRectToVisible(r.getBounds());
            }
        } catch (BadLocationException ignored) {
        }
    }

    /** Screen location of the bottom left corner of the caret. */
    public Point getCaretLocationOnScreen() {
        Point p = new Point(_painter.offsetToX(getCaretPosition()),
                _painter.getCaretStartY(getLineNumber(getCaretPosition())) + getLineHeight());
        if (_painter.isShowing()) {
            SwingUtilities.convertPointToScreen(p, _painter);
        }
        return p;
    }

    public boolean isCaretVisible() {
        return caretVisible;
    }

    public void setCaretVisible(boolean caretVisible) {
        this.caretVisible = caretVisible;
        _painter.repaint();
    }

    public boolean isBlockCaret() {
        return false;
    }

    public boolean isOverwriteEnabled() {
        return false;
    }

    public Color getCaretColor() {
        Color c = _painter.getCaretColor();
        return c != null ? c : _painter.getForeground();
    }

    public boolean isLineHighlight() {
        return lineHighlight;
    }

    /** Whether the caret line gets a background. */
    public void setLineHighlight(boolean lineHighlight) {
        this.lineHighlight = lineHighlight;
        _painter.repaint();
    }

    public Color getLineHighlightColor() {
        Color bg = _painter.getBackground();
        if (bg == null) {
            return new Color(0xFFFAE3);
        }
        boolean dark = (bg.getRed() + bg.getGreen() + bg.getBlue()) / 3 < 128;
        return dark ? bg.brighter() : new Color(Math.max(0, bg.getRed() - 8), Math.max(0, bg.getGreen() - 8), Math.max(0, bg.getBlue() - 20));
    }

    public void setLineNumberVisible(boolean visible) {
        scrollPane.setRowHeaderView(visible ? lineNumberMargin : null);
    }

    public boolean isLineNumberVisible() {
        return scrollPane.getRowHeader() != null && scrollPane.getRowHeader().getView() == lineNumberMargin;
    }

    public JComponent getLineNumberMargin() {
        return lineNumberMargin;
    }

    public boolean isVirtualSpaceAllowed() {
        return virtualSpaceAllowed;
    }

    /** Whether the caret may go past the end of a line (not supported: the setting is kept only). */
    public void setVirtualSpaceAllowed(boolean allowed) {
        this.virtualSpaceAllowed = allowed;
    }

    public void setHorizontalScrollBarPolicy(int policy) {
        scrollPane.setHorizontalScrollBarPolicy(policy);
    }

    public void setVerticalScrollBarPolicy(int policy) {
        scrollPane.setVerticalScrollBarPolicy(policy);
    }

    public FoldingModel getFoldingModel() {
        return foldingModel;
    }

    public Highlighter getHighlighter() {
        return highlighter;
    }

    public Highlighter getFixedHighlighter() {
        return fixedHighlighter;
    }

    public MarkerModel getMarkerModel() {
        return markerModel;
    }

    public MarkerArea getMarkerArea() {
        return markerArea;
    }

    /** Shows the marker area right of the text (called by {@link MarkerArea}'s constructor). */
    public void setMarkerArea(MarkerArea area) {
        if (markerArea != null) {
            remove(markerArea);
        }
        markerArea = area;
        if (area != null) {
            add(area, BorderLayout.EAST);
        }
        revalidate();
    }

    public void addCodeInspector(CodeInspector inspector) {
        if (inspector != null) {
            inspectors.add(inspector);
        }
    }

    public void removeCodeInspector(CodeInspector inspector) {
        inspectors.remove(inspector);
    }

    public boolean isAutoInspecting() {
        return autoInspecting;
    }

    /** Whether the inspectors run by themselves shortly after each change. */
    public void setAutoInspecting(boolean autoInspecting) {
        this.autoInspecting = autoInspecting;
    }

    /** Runs all code inspectors now. */
    public void inspectCode() {
        if (markerArea != null) {
            markerArea.setInspecting(true);
        }
        try {
            for (CodeInspector inspector : new ArrayList<>(inspectors)) {
                inspector.inspect(this, lastEvent, markerModel);
            }
        } finally {
            if (markerArea != null) {
                markerArea.setInspecting(false);
            }
        }
    }

    @Override
    public void requestFocus() {
        _painter.requestFocus();
    }

    @Override
    public boolean requestFocusInWindow() {
        return _painter.requestFocusInWindow();
    }

}
