/*
 * Action behind the Java home editor's browse button: it opens the JVM list panel's directory
 * chooser at the currently typed path and writes a chosen directory back into the editor.
 */
package com.zendeno.frontend.jvmsearch;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

class BrowseAction implements ActionListener {

    final JvmHomeEditor editor;

    BrowseAction(JvmHomeEditor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent evt) {
        String javaHome = editor.jreTable.chooseJdkHome(new File(editor.getTextField().getText()));
        // A null result means the chooser was dismissed, so the text is left unchanged.
        if (javaHome != null) {
            editor.getTextField().setText(javaHome);
            editor.focusAndSelectAll();
        }
    }

}
