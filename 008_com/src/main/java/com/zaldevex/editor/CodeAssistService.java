/*
 * Declares the source-analysis operations an editor calls on raw text: completion items and
 * Javadoc links at an offset, problem lists, tooltip text, compilation, a completion trigger and a
 * JDK-change notice.
 */
package com.zaldevex.editor;

import com.A.B.C.completion.CompletionItem;
import com.A.B.C.completion.MemberInfo;

import java.util.List;

public interface CodeAssistService {
    List<CompletionItem> getCompletionItems(String text, int offset);
    List<MemberInfo> getProblems(String text);
    void triggerCompletion();
    void compile();
    void onJdkChanged();
    String getTooltipText(String text);
    String getJavadocLink(String text, int offset);

}
