package com.zendeno.frontend.classbrowser;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.language.LanguageSpecManager;

public class SourceCodeEditor extends CodeEditor {


    public SourceCodeEditor() {
        CodeEditor instance = this;
        LanguageSpecManager.getInstance().getLanguageSpec("Java").configureCodeEditor(instance);
        setEditable(false);
    }

    /**
     * Each line is followed by '\n', including the last one. An empty array gives empty text.
     */
    public void setLines(String[] lines) {
        StringBuffer buffer = new StringBuffer();
        for (String line : lines) {
            buffer.append(line).append('\n');
        }
        setText(buffer.toString());
    }

    public void clearText() {
        setText("");
    }

}
