/*
 * Wraps an UndoableTextArea in a scroll pane and implements EditorView by passing caret,
 * selection, text, clipboard and undo calls to that text area. A document filter drops any insert
 * or replace whose text is exactly one newline. updateUndoRedo reads the text area's UndoSupport
 * and enables the toolbar's undo and redo actions. Because it needs both toolbar and textArea, the
 * constructor builds both of them before calling it.
 */
package com.welneria.editor;

import com.welneria.editor.action2.EditorUndoManager;
import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.undo.UndoSupport;
import com.welneria.framework.gui.undo.UndoableTextArea;
import com.welneria.manifest.model.DocumentModel;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class EditorPanel extends JPanel implements EditorView {
    private UndoableTextArea textArea;
    private DocumentModel source;
    private String title;
    private EditorMenuBuilder toolbar;

    public EditorPanel(DocumentModel source, String title) {
        this.source = source;
        this.title = title;
        // createToolbar is overridable and runs here, before textArea is assigned, so an override
        // cannot rely on the text area existing yet.
        toolbar = createToolbar();

        textArea = new UndoableTextArea(new EditorUndoManager(this));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        // Single-line content: a lone newline is not accepted
        ((AbstractDocument) textArea.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                // Only the exact string "\n" is dropped, as from pressing Enter; a pasted "a\nb"
                // is longer and passes through unchanged.
                if (text.equals("\n")) {
                    return;
                }
                super.insertString(fb, offset, text, attr);
            }

            @Override
            public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // Returning early also skips removing the replaced range, so pressing Enter over a
                // selection leaves the selected text in place.
                if (text.equals("\n")) {
                    return;
                }
                super.replace(fb, offset, length, text, attrs);
            }
        });

        // Sets the starting enabled state of the undo and redo actions from the new text area's
        // UndoSupport.
        updateUndoRedo();

        JScrollPane scrollPane = new JScrollPane(textArea);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }

    protected EditorMenuBuilder createToolbar() {
        return new EditorMenuBuilder(this);
    }

    @Override
    public boolean hasSelection2() {
        return textArea.getSelectionStart() != textArea.getSelectionEnd();
    }

    @Override
    public int getSelectionEnd() {
        return textArea.getSelectionEnd();
    }

    @Override
    public int getCaretPosition() {
        return textArea.getCaretPosition();
    }

    @Override
    public String getSelectedText() {
        return textArea.getSelectedText();
    }

    @Override
    public void setSelectedText(String text) {
        textArea.replaceSelection(text);
    }

    @Override
    public void setCaretPosition(int pos) {
        textArea.setCaretPosition(pos);
    }

    @Override
    public ShortcutSchemaManager getShortcutManager() {
        return null;
    }

    @Override
    public void undo() {
        textArea.getUndoSupport().undo();
    }

    @Override
    public void redo() {
        textArea.getUndoSupport().redo();
    }

    @Override
    public void clipboardCopy() {
        // With no selection the whole text is selected first, so copy puts all of it on the
        // clipboard, and that selection remains afterwards.
        if (!hasSelection2()) {
            textArea.selectAll();
        }
        textArea.getActionMap().get("copy-to-clipboard").actionPerformed(new ActionEvent(textArea, 0, null));
    }

    @Override
    public void clipboardCut() {
        // Same rule as copy: with nothing selected, cut copies and removes the entire text.
        if (!hasSelection2()) {
            textArea.selectAll();
        }
        textArea.getActionMap().get("cut-to-clipboard").actionPerformed(new ActionEvent(textArea, 0, null));
    }

    @Override
    public void clipboardPaste() {
        // Pasted text goes through the document filter above, so a clipboard holding exactly "\n"
        // pastes nothing.
        textArea.getActionMap().get("paste-from-clipboard").actionPerformed(new ActionEvent(textArea, 0, null));
    }

    @Override
    public String getText() {
        return textArea.getText();
    }

    @Override
    public void setText(String text) {
        textArea.setText(text);
    }

    @Override
    public void registerEditor() {
        Dialogs.getInstance().getHelpSupport().showTopic(title);
    }

    @Override
    public DocumentModel getEditorContext() {
        return source;
    }

    @Override
    public EditorMenuBuilder getMenuBuilder() {
        return toolbar;
    }

    @Override
    public void onClose() {
    }

    @Override
    public void updateUndoRedo() {
        UndoSupport undoManager = textArea.getUndoSupport();
        // getToolBarActions follows canUndo and getViewActions follows canRedo, each as of this
        // call.
        toolbar.getToolBarActions().setEnabled(undoManager.canUndo());
        toolbar.getViewActions().setEnabled(undoManager.canRedo());
    }

    @Override
    public void focusEditor() {
        textArea.requestFocus();
    }

    @Override
    public JComponent asComponent() {
        // Returns the inner text area, not this panel or its scroll pane.
        return textArea;
    }
}
