/*
 * Read-only Java source view: a code editor pane with Java syntax coloring, plus word-delimiter
 * and comment properties taken from the Java language spec.
 */
package com.zendeno.frontend.classbrowser;

import com.welneria.editor.CodeEditorPane;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.language.LanguageSpecManager;
import com.jidesoft.editor.tokenmarker.JavaTokenMarker;

public class SourceViewer extends CodeEditorPane {

    public SourceViewer() {
        setTokenMarker(new JavaTokenMarker());
        SyntaxDocument document = getDocument();
        LanguageSpec languageSpec = LanguageSpecManager.getInstance().getLanguageSpec("Java");
        document.putProperty("nonwordDelimiters", languageSpec.getNonwordDelimiters());
        document.putProperty("lineComment", languageSpec.getLineComment());
        document.putProperty("blockCommentStart", languageSpec.getBlockCommentStart());
        document.putProperty("blockCommentEnd", languageSpec.getBlockCommentEnd());
        setEditable(false);
    }

    public void setLines(String[] lines) {
        StringBuilder buffer = new StringBuilder();

        // Every line, the last one included, gets a trailing newline: {"a", "b"} gives "a\nb\n",
        // and an empty array gives empty text.
        for (String line : lines) {
            buffer.append(line).append('\n');
        }

        this.setText(buffer.toString());
    }

    public void clearText() {
        this.setText("");
    }

}
