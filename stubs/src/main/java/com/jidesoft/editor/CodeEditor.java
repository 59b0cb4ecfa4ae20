// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor), written only with the members this project calls.
package com.jidesoft.editor;

import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.action.InputHandler;
import com.jidesoft.editor.caret.CaretEvent;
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
        installDocumentListener();
        initializeDefaultSettings(defaults);
        _painter.addCaretListener(e -> caretUpdated(new CaretEvent(this,
                e.getDot() == e.getMark() ? CaretEvent.CARET_MOVED : CaretEvent.SELECTION_CHANGED)));
    }

    /** Called when the caret moved or the selection changed; repaints the line numbers and text. */
    public void caretUpdated(CaretEvent e) {
        lineNumberMargin.repaint();
        _painter.repaint();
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
    private com.jidesoft.swing.Searchable searchable;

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
        UndoManager manager = document.getUndoManager();
        (manager != null ? manager : undoManager).discardAllEdits();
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

    /** The quick search of the text (typing while the text has the focus); installed on first use. */
    public com.jidesoft.swing.Searchable getSearchable() {
        if (searchable == null) {
            searchable = com.jidesoft.swing.SearchableUtils.installSearchable(_painter);
        }
        return searchable;
    }

    /** The offset at the point x, y of the painter. */
    public int xyToOffset(int x, int y) {
        return xToOffset(yToLine(y), x);
    }

    /** Selects from start to end (the caret ends at end) and scrolls the selection into view. */
    public void select(int start, int end) {
        select(start, end, false);
    }

    /**
     * Selects from start to end, the caret at end. With scrollToTop the first line of the selection
     * becomes the first visible line; otherwise the view scrolls only as far as needed.
     */
    public void select(int start, int end, boolean scrollToTop) {
        int length = getDocumentLength();
        _painter.setCaretPosition(Math.max(0, Math.min(start, length)));
        _painter.moveCaretPosition(Math.max(0, Math.min(end, length)));
        if (scrollToTop) {
            Rectangle visible = _painter.getVisibleRect();
            int y = _painter.getInsets().top + getLineNumber(start) * getLineHeight();
            _painter.scrollRectToVisible(new Rectangle(visible.x, y, 1, visible.height));
        } else {
            scrollToCaret();
        }
    }

    /** Shows a short message to the user over the editor. */
    public void showMessage(String message) {
        javax.swing.JOptionPane.showMessageDialog(this, message, null, javax.swing.JOptionPane.INFORMATION_MESSAGE);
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

    private boolean overwriteEnabled;

    public boolean isOverwriteEnabled() {
        return overwriteEnabled;
    }

    /** Whether typed characters replace the ones after the caret. */
    public void setOverwriteEnabled(boolean overwriteEnabled) {
        this.overwriteEnabled = overwriteEnabled;
        _painter.repaint();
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

    /** Policies of the editor's own: scroll bar as needed, never, always. */
    public static final int SCROLLBAR_AS_NEEDED = 0, SCROLLBAR_NEVER = 1, SCROLLBAR_ALWAYS = 2;

    /** Takes the editor's own policies or the {@link javax.swing.ScrollPaneConstants} ones. */
    public void setHorizontalScrollBarPolicy(int policy) {
        scrollPane.setHorizontalScrollBarPolicy(switch (policy) {
            case SCROLLBAR_AS_NEEDED -> JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
            case SCROLLBAR_NEVER -> JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
            case SCROLLBAR_ALWAYS -> JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS;
            default -> policy;
        });
    }

    /** Takes the editor's own policies or the {@link javax.swing.ScrollPaneConstants} ones. */
    public void setVerticalScrollBarPolicy(int policy) {
        scrollPane.setVerticalScrollBarPolicy(switch (policy) {
            case SCROLLBAR_AS_NEEDED -> JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
            case SCROLLBAR_NEVER -> JScrollPane.VERTICAL_SCROLLBAR_NEVER;
            case SCROLLBAR_ALWAYS -> JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
            default -> policy;
        });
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

    /**
     * Key events of the text arrive here first (subclasses may consume them), then go on to the
     * text component.
     */
    @Override
    protected void processKeyEvent(java.awt.event.KeyEvent e) {
        if (e.getSource() == _painter) {
            if (!e.isConsumed()) {
                _painter.processOwnKeyEvent(e);
            }
        } else {
            super.processKeyEvent(e);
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

    /**
     * Applies the settings every new editor starts with: the font, the input handler and a new
     * empty document. Called by the constructor; subclasses may prepare what {@link
     * #setDocument(SyntaxDocument)} needs before calling it.
     */
    public void initializeDefaultSettings(DefaultSettings settings) {
        if (settings.getFont() != null) {
            _painter.setFont(settings.getFont());
        }
        setInputHandler(settings.getInputHandler());
        setDocument(new SyntaxDocument());
    }

    // ---- editing commands ----

    private final List<String> clipboardHistory = new ArrayList<>();
    private String lastSearch;
    private boolean selectionRectangular;

    /** The undo manager the current document reports its edits to. */
    private UndoManager documentUndoManager() {
        UndoManager manager = document.getUndoManager();
        return manager != null ? manager : undoManager;
    }

    public void undo() {
        UndoManager manager = documentUndoManager();
        if (manager.canUndo()) {
            manager.undo();
        }
    }

    public void redo() {
        UndoManager manager = documentUndoManager();
        if (manager.canRedo()) {
            manager.redo();
        }
    }

    private void remember(String text) {
        if (text != null && !text.isEmpty()) {
            clipboardHistory.remove(text);
            clipboardHistory.add(0, text);
            while (clipboardHistory.size() > 20) {
                clipboardHistory.remove(clipboardHistory.size() - 1);
            }
        }
    }

    public void clipboardCopy() {
        remember(getSelectedText());
        _painter.copy();
    }

    public void clipboardCut() {
        remember(getSelectedText());
        _painter.cut();
    }

    public void clipboardPaste() {
        _painter.paste();
    }

    /** Lets the user pick one of the texts copied or cut before and pastes it. */
    public void pasteWithDialog() {
        List<String> choices = new ArrayList<>(clipboardHistory);
        try {
            Object current = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().getData(java.awt.datatransfer.DataFlavor.stringFlavor);
            if (current instanceof String text && !text.isEmpty()) {
                choices.remove(text);
                choices.add(0, text);
            }
        } catch (Exception ignored) {
            // no text on the system clipboard
        }
        if (choices.isEmpty()) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            return;
        }
        javax.swing.JList<String> list = new javax.swing.JList<>(choices.toArray(new String[0]));
        list.setSelectedIndex(0);
        list.setVisibleRowCount(10);
        int answer = javax.swing.JOptionPane.showConfirmDialog(this, new JScrollPane(list), "Paste",
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE);
        if (answer == javax.swing.JOptionPane.OK_OPTION && list.getSelectedValue() != null) {
            setSelectedText(list.getSelectedValue());
        }
    }

    /** Replaces the selection (or inserts at the caret) with the text. */
    public void setSelectedText(String text) {
        _painter.replaceSelection(text);
    }

    public void selectAll() {
        _painter.selectAll();
    }

    public boolean isSelectionRectangular() {
        return selectionRectangular;
    }

    /** Whether the selection is a column block (kept as a setting; the selection stays a run of text). */
    public void setSelectionRectangular(boolean rectangular) {
        selectionRectangular = rectangular;
        _painter.repaint();
    }

    private void edit(Runnable change) {
        document.beginCompoundEdit();
        try {
            change.run();
        } finally {
            document.endCompoundEdit();
        }
    }

    private void removeText(int start, int end) {
        try {
            if (end > start) {
                document.remove(start, end - start);
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void insertText(int offset, String text) {
        try {
            document.insertString(offset, text, null);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the selection, or the character after the caret. */
    public void deleteChar() {
        if (!isEditable()) {
            return;
        }
        if (hasSelectedText()) {
            setSelectedText("");
        } else {
            int caret = getCaretPosition();
            removeText(caret, Math.min(caret + 1, getDocumentLength()));
        }
    }

    /** Deletes the lines the caret or the selection touches. */
    public void deleteLine() {
        if (!isEditable()) {
            return;
        }
        int first = getLineNumber(getSelectionStart());
        int last = getLineNumber(getSelectionEnd());
        int end = Math.min(getLineEndOffset(last), getDocumentLength());
        // the last line has no line break of its own: take the one before it
        int start = getLineStartOffset(first) - (end == getDocumentLength() && first > 0 ? 1 : 0);
        edit(() -> removeText(start, end));
        setCaretPosition(start);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /** Deletes from the caret to the end of the word (or the run of other characters) after it. */
    public void deleteWord() {
        if (!isEditable()) {
            return;
        }
        if (hasSelectedText()) {
            setSelectedText("");
            return;
        }
        String text = getText();
        int caret = getCaretPosition();
        int end = caret;
        if (end < text.length()) {
            boolean word = isWordChar(text.charAt(end));
            while (end < text.length() && text.charAt(end) != '\n' && isWordChar(text.charAt(end)) == word) {
                end++;
            }
            if (end == caret) {
                end++;
            }
        }
        removeText(caret, end);
    }

    /** Selects the word at the caret. */
    public void selectWord() {
        String text = getText();
        int caret = getCaretPosition();
        int start = caret;
        int end = caret;
        while (start > 0 && isWordChar(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && isWordChar(text.charAt(end))) {
            end++;
        }
        _painter.select(start, end);
    }

    /** Inserts a copy of the selection after it, or a copy of the caret line below it. */
    public void duplicateSelection() {
        if (!isEditable()) {
            return;
        }
        if (hasSelectedText()) {
            String selected = getSelectedText();
            int end = getSelectionEnd();
            insertText(end, selected);
            _painter.select(end, end + selected.length());
        } else {
            int caret = getCaretPosition();
            int line = getLineNumber(caret);
            String lineText = getLineText(line);
            int lineEnd = getLineStartOffset(line) + lineText.length();
            insertText(lineEnd, "\n" + lineText);
            setCaretPosition(caret + lineText.length() + 1);
        }
    }

    /** Joins the caret line (or the selected lines) with the line after it. */
    public void joinLines() {
        if (!isEditable()) {
            return;
        }
        int first = getLineNumber(getSelectionStart());
        int last = Math.max(first + 1, getLineNumber(getSelectionEnd()));
        if (first + 1 >= getLineCount()) {
            return;
        }
        edit(() -> {
            for (int i = first; i < last && first + 1 < getLineCount(); i++) {
                int breakOffset = getLineStartOffset(first) + getLineText(first).length();
                String next = getLineText(first + 1);
                int indent = 0;
                while (indent < next.length() && Character.isWhitespace(next.charAt(indent))) {
                    indent++;
                }
                removeText(breakOffset, breakOffset + 1 + indent);
                if (breakOffset > 0 && indent < next.length() && !Character.isWhitespace(getText().charAt(breakOffset - 1))) {
                    insertText(breakOffset, " ");
                }
                setCaretPosition(breakOffset);
            }
        });
    }

    private String indentUnit() {
        return " ".repeat(Math.max(1, tabSize));
    }

    /** Indents the selected lines by one tab width, or inserts one at the caret. */
    public void indentSelection() {
        if (!isEditable()) {
            return;
        }
        if (!hasSelectedText()) {
            setSelectedText(indentUnit());
            return;
        }
        int first = getLineNumber(getSelectionStart());
        int last = getLineNumber(getSelectionEnd());
        if (last > first && getSelectionEnd() == getLineStartOffset(last)) {
            last--;
        }
        int lastLine = last;
        edit(() -> {
            for (int line = first; line <= lastLine; line++) {
                insertText(getLineStartOffset(line), indentUnit());
            }
        });
        _painter.select(getLineStartOffset(first), getLineStartOffset(lastLine) + getLineText(lastLine).length());
    }

    /** Takes up to one tab width of leading white space from the selected lines (or the caret line). */
    public void unindentSelection() {
        if (!isEditable()) {
            return;
        }
        boolean selection = hasSelectedText();
        int first = getLineNumber(getSelectionStart());
        int last = getLineNumber(getSelectionEnd());
        if (last > first && getSelectionEnd() == getLineStartOffset(last)) {
            last--;
        }
        int lastLine = last;
        edit(() -> {
            for (int line = first; line <= lastLine; line++) {
                String text = getLineText(line);
                int n = 0;
                if (!text.isEmpty() && text.charAt(0) == '\t') {
                    n = 1;
                } else {
                    while (n < tabSize && n < text.length() && text.charAt(n) == ' ') {
                        n++;
                    }
                }
                int start = getLineStartOffset(line);
                removeText(start, start + n);
            }
        });
        if (selection) {
            _painter.select(getLineStartOffset(first), getLineStartOffset(lastLine) + getLineText(lastLine).length());
        }
    }

    /** Turns the selection (or the word at the caret) to upper case, or to lower case if it is all upper case. */
    public void toggleCase() {
        if (!isEditable()) {
            return;
        }
        if (!hasSelectedText()) {
            selectWord();
        }
        String selected = getSelectedText();
        if (selected == null || selected.isEmpty()) {
            return;
        }
        int start = getSelectionStart();
        String upper = selected.toUpperCase();
        String changed = selected.equals(upper) ? selected.toLowerCase() : upper;
        edit(() -> setSelectedText(changed));
        _painter.select(start, start + changed.length());
    }

    // ---- search ----

    private String askFor(String title, String initial) {
        Object answer = javax.swing.JOptionPane.showInputDialog(this, title, title,
                javax.swing.JOptionPane.PLAIN_MESSAGE, null, null, initial);
        return answer == null || answer.toString().isEmpty() ? null : answer.toString();
    }

    private String searchSeed() {
        String selected = getSelectedText();
        return selected != null && !selected.isEmpty() && selected.indexOf('\n') < 0 ? selected : lastSearch;
    }

    /** Asks for a text and selects its next place after the caret. */
    public void find() {
        String text = askFor("Find", searchSeed());
        if (text != null) {
            lastSearch = text;
            findNext();
        }
    }

    /** Searches for the text typed so far, from the caret on. */
    public void quickSearch(String text) {
        String search = text == null || text.isEmpty() ? askFor("Search", searchSeed()) : text;
        if (search != null) {
            lastSearch = search;
            findNext();
        }
    }

    private boolean selectMatch(int index) {
        if (index < 0) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            return false;
        }
        _painter.select(index, index + lastSearch.length());
        scrollToCaret();
        return true;
    }

    /** Selects the next place of the last searched text after the caret, wrapping round at the end. */
    public void findNext() {
        if (lastSearch == null) {
            find();
            return;
        }
        String text = getText();
        int index = text.indexOf(lastSearch, getSelectionEnd());
        selectMatch(index >= 0 ? index : text.indexOf(lastSearch));
    }

    /** Selects the place of the last searched text before the selection, wrapping round at the start. */
    public void findPrevious() {
        if (lastSearch == null) {
            find();
            return;
        }
        String text = getText();
        int index = getSelectionStart() > 0 ? text.lastIndexOf(lastSearch, getSelectionStart() - 1) : -1;
        selectMatch(index >= 0 ? index : text.lastIndexOf(lastSearch));
    }

    /** Asks for a text and its replacement and replaces every place of it, as one undoable edit. */
    public void replace() {
        if (!isEditable()) {
            return;
        }
        javax.swing.JTextField searchField = new javax.swing.JTextField(searchSeed(), 25);
        javax.swing.JTextField replaceField = new javax.swing.JTextField(25);
        JPanel panel = new JPanel(new java.awt.GridLayout(0, 1));
        panel.add(new javax.swing.JLabel("Find:"));
        panel.add(searchField);
        panel.add(new javax.swing.JLabel("Replace with:"));
        panel.add(replaceField);
        int answer = javax.swing.JOptionPane.showConfirmDialog(this, panel, "Replace",
                javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE);
        String search = searchField.getText();
        if (answer != javax.swing.JOptionPane.OK_OPTION || search.isEmpty()) {
            return;
        }
        lastSearch = search;
        String replacement = replaceField.getText();
        edit(() -> {
            int index = getText().indexOf(search);
            while (index >= 0) {
                removeText(index, index + search.length());
                insertText(index, replacement);
                index = getText().indexOf(search, index + replacement.length());
            }
        });
    }

    /** Asks for a line number and moves the caret to the start of that line. */
    public void promptGotoLine() {
        String answer = askFor("Go to line (1-" + getLineCount() + ")", String.valueOf(getLineNumber(getCaretPosition()) + 1));
        if (answer == null) {
            return;
        }
        try {
            int line = Math.max(1, Math.min(getLineCount(), Integer.parseInt(answer.trim()))) - 1;
            setCaretPosition(getLineStartOffset(line));
            scrollToCaret();
            requestFocus();
        } catch (NumberFormatException e) {
            java.awt.Toolkit.getDefaultToolkit().beep();
        }
    }

    // ---- comments (markers from the document properties "lineComment", "blockCommentStart" and "blockCommentEnd") ----

    /**
     * Comments out the selected lines (or the caret line) with the document's line comment
     * marker, or, if every one of them is commented already, takes the markers away.
     */
    public void lineComments() {
        Object marker = document.getProperty("lineComment");
        if (!isEditable() || !(marker instanceof String prefix) || prefix.isEmpty()) {
            return;
        }
        int first = getLineNumber(getSelectionStart());
        int last = getLineNumber(getSelectionEnd());
        if (last > first && getSelectionEnd() == getLineStartOffset(last)) {
            last--;
        }
        boolean allCommented = true;
        for (int line = first; line <= last; line++) {
            if (!getLineText(line).stripLeading().startsWith(prefix)) {
                allCommented = false;
            }
        }
        int lastLine = last;
        boolean uncomment = allCommented;
        edit(() -> {
            for (int line = first; line <= lastLine; line++) {
                int start = getLineStartOffset(line);
                if (uncomment) {
                    String text = getLineText(line);
                    int at = text.indexOf(prefix);
                    removeText(start + at, start + at + prefix.length());
                } else {
                    insertText(start, prefix);
                }
            }
        });
    }

    /**
     * Puts the selection between the document's block comment markers, or takes them away if the
     * selection is such a comment already.
     */
    public void blockComments() {
        Object open = document.getProperty("blockCommentStart");
        Object close = document.getProperty("blockCommentEnd");
        if (!isEditable() || !(open instanceof String start) || !(close instanceof String end) || !hasSelectedText()) {
            return;
        }
        int from = getSelectionStart();
        String selected = getSelectedText();
        String trimmed = selected.strip();
        String replacement;
        if (trimmed.startsWith(start) && trimmed.endsWith(end) && trimmed.length() >= start.length() + end.length()) {
            int at = selected.indexOf(start);
            int endAt = selected.lastIndexOf(end);
            replacement = selected.substring(0, at) + selected.substring(at + start.length(), endAt) + selected.substring(endAt + end.length());
        } else {
            replacement = start + selected + end;
        }
        edit(() -> setSelectedText(replacement));
        _painter.select(from, from + replacement.length());
    }
}
