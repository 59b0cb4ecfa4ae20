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

    /**
     * Scrolls so that the 0-based line becomes the first visible line (the caret goes to its start);
     * lines past the end go to the last line.
     */
    public void setFirstLine(int line) {
        int last = Math.max(0, getLineCount() - 1);
        int offset = getLineStartOffset(Math.max(0, Math.min(line, last)));
        select(offset, offset, true);
    }

    /**
     * Moves the caret to the start of the document; with select the text between the old caret and
     * the start is selected.
     */
    public void moveToDocumentStart(boolean select) {
        if (select) {
            select(getCaretPosition(), 0, false);
        } else {
            select(0, 0, false);
        }
    }

}
