// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.language), written only with the members this project calls.
package com.jidesoft.editor.language;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.editor.tokenmarker.TokenMarker;
import java.util.function.Supplier;

/** What a code editor needs to know about a language: its token marker and comment syntax. */
public class LanguageSpec {
    private final String name;
    private final Supplier<TokenMarker> tokenMarker;
    private final String lineComment;
    private final String blockCommentStart;
    private final String blockCommentEnd;
    private final String nonwordDelimiters;

    LanguageSpec(String name, Supplier<TokenMarker> tokenMarker, String lineComment, String blockCommentStart,
                 String blockCommentEnd, String nonwordDelimiters) {
        this.name = name;
        this.tokenMarker = tokenMarker;
        this.lineComment = lineComment;
        this.blockCommentStart = blockCommentStart;
        this.blockCommentEnd = blockCommentEnd;
        this.nonwordDelimiters = nonwordDelimiters;
    }

    public String getName() {
        return name;
    }

    public String getLineComment() {
        return lineComment;
    }

    public String getBlockCommentStart() {
        return blockCommentStart;
    }

    public String getBlockCommentEnd() {
        return blockCommentEnd;
    }

    public String getNonwordDelimiters() {
        return nonwordDelimiters;
    }

    /** Gives the editor this language's token marker and comment settings. */
    public void configureCodeEditor(CodeEditor editor) {
        editor.setTokenMarker(tokenMarker.get());
        SyntaxDocument document = editor.getDocument();
        document.putProperty("lineComment", lineComment);
        document.putProperty("blockCommentStart", blockCommentStart);
        document.putProperty("blockCommentEnd", blockCommentEnd);
        document.putProperty("nonwordDelimiters", nonwordDelimiters);
    }
}
