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
import javax.swing.undo.UndoManager;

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
        addAction("Undo", new AbstractAction("Undo") {
            @Override
            public void actionPerformed(ActionEvent e) {
                CodeEditor editor = getCodeEditor(e);
                UndoManager m = editor == null ? null : editor.getUndoManager();
                if (m != null && m.canUndo()) {
                    m.undo();
                }
            }
        });
        addAction("Redo", new AbstractAction("Redo") {
            @Override
            public void actionPerformed(ActionEvent e) {
                CodeEditor editor = getCodeEditor(e);
                UndoManager m = editor == null ? null : editor.getUndoManager();
                if (m != null && m.canRedo()) {
                    m.redo();
                }
            }
        });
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

    private static Action textAction(String name) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                CodeEditor editor = getCodeEditor(e);
                JTextComponent text = editor == null ? null : editor.getPainter();
                Action a = text == null ? null : text.getActionMap().get(name);
                if (a != null) {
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
