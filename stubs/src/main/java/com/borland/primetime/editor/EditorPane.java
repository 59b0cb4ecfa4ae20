// Stand-in for the JBuilder OpenTools API, which only the JBuilder host supplies.
package com.borland.primetime.editor;

import javax.swing.JEditorPane;

/**
 * The IDE's text editor.
 */
public class EditorPane extends JEditorPane {

    public void gotoOffset(int offset) {
        setCaretPosition(Math.min(offset, getDocument().getLength()));
    }
}
