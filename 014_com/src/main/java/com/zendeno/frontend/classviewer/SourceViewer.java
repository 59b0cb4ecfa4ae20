/*
 * Read-only code editor set up with the Java language spec. setLines appends a newline after every
 * line, including the last, and then replaces the whole text.
 */
package com.zendeno.frontend.classviewer;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.language.LanguageSpecManager;

public class SourceViewer extends CodeEditor {

    public SourceViewer() {
        LanguageSpecManager.getInstance().getLanguageSpec("Java").configureCodeEditor(this);
        setEditable(false);
    }

    public void setLines(String[] lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append('\n');
        }
        setText(builder.toString());
    }

    public void clearText() {
        setText("");
    }
}
