// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.action), written only with the members this project calls.
package com.jidesoft.editor.action;

import com.jidesoft.editor.CodeEditor;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * Turns key events of a {@link CodeEditor} into commands. Commands are {@link Action}s registered
 * under a name with {@link #addAction(String, Action)}; an action finds its editor with
 * {@link #getCodeEditor(EventObject)}.
 */
public abstract class InputHandler extends KeyAdapter {
    private static final Map<String, Action> ACTIONS = new LinkedHashMap<>();

    static {
        addAction("Clipboard Cut", textAction(DefaultEditorKit.cutAction));
        addAction("Clipboard Copy", textAction(DefaultEditorKit.copyAction));
        addAction("Clipboard Paste", textAction(DefaultEditorKit.pasteAction));
        addAction("Select All", textAction(DefaultEditorKit.selectAllAction));
        addAction("Undo", editorAction("Undo", CodeEditor::undo));
        addAction("Redo", editorAction("Redo", CodeEditor::redo));
        addAction("Delete Line", new AbstractAction("Delete Line") {
            @Override
            public void actionPerformed(ActionEvent e) {
                CodeEditor editor = getCodeEditor(e);
                if (editor == null || !editor.isEditable()) {
                    return;
                }
                int line = editor.getLineNumber(editor.getCaretPosition());
                int start = editor.getLineStartOffset(line);
                int end = Math.min(editor.getLineEndOffset(line), editor.getDocumentLength());
                try {
                    editor.getDocument().remove(start, end - start);
                } catch (BadLocationException ignored) {
                    // the line is gone already
                }
            }
        });
        addAction("Duplicate Line", new AbstractAction("Duplicate Line") {
            @Override
            public void actionPerformed(ActionEvent e) {
                CodeEditor editor = getCodeEditor(e);
                if (editor == null || !editor.isEditable()) {
                    return;
                }
                int line = editor.getLineNumber(editor.getCaretPosition());
                try {
                    editor.getDocument().insertString(editor.getLineStartOffset(line), editor.getLineText(line) + "\n", null);
                } catch (BadLocationException ignored) {
                    // the line is gone already
                }
            }
        });
    }

    // The rest of the editor's built-in commands, under the names the keymaps use.
    static {
        addAction("Backspace", textAction(DefaultEditorKit.deletePrevCharAction));
        addAction("Delete to Word Start", textAction(DefaultEditorKit.deletePrevWordAction));
        addAction("Delete", editorAction("Delete", CodeEditor::deleteChar));
        addAction("Delete to Word End", editorAction("Delete to Word End", CodeEditor::deleteWord));
        addAction("Delete Current Line", editorAction("Delete Current Line", CodeEditor::deleteLine));
        addAction("Insert Line Break", textAction(DefaultEditorKit.insertBreakAction));
        addAction("Split Line", editorAction("Split Line", editor -> {
            int caret = editor.getCaretPosition();
            editor.setSelectedText("\n");
            editor.setCaretPosition(caret);
        }));
        addAction("Start New Line", editorAction("Start New Line", editor -> {
            int line = editor.getLineNumber(editor.getCaretPosition());
            editor.setCaretPosition(editor.getLineStartOffset(line) + editor.getLineText(line).length());
            editor.setSelectedText("\n");
        }));
        addAction("Indent Selection", editorAction("Indent Selection", CodeEditor::indentSelection));
        addAction("Unindent Selection", editorAction("Unindent Selection", CodeEditor::unindentSelection));
        addAction("Join Lines", editorAction("Join Lines", CodeEditor::joinLines));
        addAction("Toggle Insert/Overwrite", editorAction("Toggle Insert/Overwrite", editor -> editor.setOverwriteEnabled(!editor.isOverwriteEnabled())));
        addAction("Toggle Rectangular Selection", editorAction("Toggle Rectangular Selection", editor -> editor.setSelectionRectangular(!editor.isSelectionRectangular())));
        addAction("Move Caret to Line Start", textAction(DefaultEditorKit.beginLineAction));
        addAction("Move Caret to Line End", textAction(DefaultEditorKit.endLineAction));
        addAction("Select to Line Start", textAction(DefaultEditorKit.selectionBeginLineAction));
        addAction("Select to Line End", textAction(DefaultEditorKit.selectionEndLineAction));
        addAction("Move Caret to Document Start", textAction(DefaultEditorKit.beginAction));
        addAction("Move Caret to Document End", textAction(DefaultEditorKit.endAction));
        addAction("Select to Document Start", textAction(DefaultEditorKit.selectionBeginAction));
        addAction("Select to Document End", textAction(DefaultEditorKit.selectionEndAction));
        addAction("Page Up", textAction(DefaultEditorKit.pageUpAction));
        addAction("Page Down", textAction(DefaultEditorKit.pageDownAction));
        addAction("Select to Previous Page", textAction("selection-page-up"));
        addAction("Select to Next Page", textAction("selection-page-down"));
        addAction("Move Caret to Previous Char", textAction(DefaultEditorKit.backwardAction));
        addAction("Select Previous Char", textAction(DefaultEditorKit.selectionBackwardAction));
        addAction("Move Caret to Previous Word", textAction(DefaultEditorKit.previousWordAction));
        addAction("Select Previous Word", textAction(DefaultEditorKit.selectionPreviousWordAction));
        addAction("Move Caret to Next Char", textAction(DefaultEditorKit.forwardAction));
        addAction("Select Next Char", textAction(DefaultEditorKit.selectionForwardAction));
        addAction("Move Caret to Next Word", textAction(DefaultEditorKit.nextWordAction));
        addAction("Select Next Word", textAction(DefaultEditorKit.selectionNextWordAction));
        addAction("Move Caret to Previous Line", textAction(DefaultEditorKit.upAction));
        addAction("Select Previous Line", textAction(DefaultEditorKit.selectionUpAction));
        addAction("Move Caret to Next Line", textAction(DefaultEditorKit.downAction));
        addAction("Select Next Line", textAction(DefaultEditorKit.selectionDownAction));
        addAction("Goto Line", editorAction("Goto Line", CodeEditor::promptGotoLine));
        addAction("Duplication Selection", editorAction("Duplication Selection", CodeEditor::duplicateSelection));
        addAction("Line Comments", editorAction("Line Comments", CodeEditor::lineComments));
        addAction("Block Comments", editorAction("Block Comments", CodeEditor::blockComments));
        addAction("Clipboard Paste with Dialog", editorAction("Clipboard Paste with Dialog", CodeEditor::pasteWithDialog));
        addAction("Find", editorAction("Find", CodeEditor::find));
        addAction("Find Next Occurrence", editorAction("Find Next Occurrence", CodeEditor::findNext));
        addAction("Find Previous Occurrence", editorAction("Find Previous Occurrence", CodeEditor::findPrevious));
        addAction("Replace", editorAction("Replace", CodeEditor::replace));
        addAction("Quick Search", editorAction("Quick Search", editor -> editor.quickSearch("")));
        addAction("Repeat", new AbstractAction("Repeat") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Action last = lastAction;
                if (last != null && last != this) {
                    last.actionPerformed(e);
                }
            }
        });
        addAction("Toggle Case", editorAction("Toggle Case", CodeEditor::toggleCase));
        addAction("Escape", editorAction("Escape", editor -> editor.getSelectionModel().clearSelection()));
    }

    /** The command run last through {@link #editorAction} or {@link #textAction}, for "Repeat". */
    private static Action lastAction;

    private static Action editorAction(String name, java.util.function.Consumer<CodeEditor> command) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                CodeEditor editor = getCodeEditor(e);
                if (editor != null) {
                    lastAction = this;
                    command.accept(editor);
                }
            }
        };
    }

    private static Action textAction(String name) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                CodeEditor editor = getCodeEditor(e);
                JTextComponent text = editor == null ? null : editor.getPainter();
                Action a = text == null ? null : text.getActionMap().get(name);
                if (a != null) {
                    lastAction = this;
                    a.actionPerformed(new ActionEvent(text, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
                }
            }
        };
    }

    protected InputHandler() {
    }

    /** Registers the command under the name (replacing an earlier one). */
    public static void addAction(String name, Action action) {
        ACTIONS.put(name, action);
    }

    public static Action getAction(String name) {
        return ACTIONS.get(name);
    }

    /** The code editor the event came from (the editor itself or a component inside it), or null. */
    public static CodeEditor getCodeEditor(EventObject e) {
        if (e == null) {
            return null;
        }
        Object source = e.getSource();
        if (source instanceof CodeEditor) {
            return (CodeEditor) source;
        }
        if (source instanceof Component) {
            return (CodeEditor) SwingUtilities.getAncestorOfClass(CodeEditor.class, (Component) source);
        }
        return null;
    }
}
