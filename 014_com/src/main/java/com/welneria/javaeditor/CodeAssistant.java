package com.welneria.javaeditor;

import com.welneria.a.b.completion.CodeAssistItem;
import com.welneria.a.b.completion.CompletionProposal;
import com.welneria.editor.source.SourceWrapper;

import java.util.List;

public interface CodeAssistant {
    /**
     * The text is the full editor text and pos the caret offset; the editor treats a null result
     * as no completions.
     */
    List<CompletionProposal> findCompletions(String text, int pos);
    /**
     * The result may be null, which the inspector treats as no markers.
     */
    List<CodeAssistItem> findInspections(String text);
    void triggerCompletion();
    void testCompile();
    void reloadDocumentation();
    String findJavadocLink(String suggestion);
    /**
     * @param text the editor text
     * @param pos caret position
     * @return null if no Javadoc
     */
    String findJavadocLinkAt(String text, int pos);
    SourceWrapper getContext();
}
