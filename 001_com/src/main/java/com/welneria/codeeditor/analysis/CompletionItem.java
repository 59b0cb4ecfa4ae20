package com.welneria.codeeditor.analysis;

/**
 * A completion proposal as the editor sees it: the fields of a JDT completion proposal, with all
 * offsets in editor positions. Kinds are JDT's proposal kinds; snippets use kind 100.
 */
public interface CompletionItem {

    int getAdditionalFlags();

    int getKind();

    int getCompletionLocation();

    int getTokenStart();

    int getTokenEnd();

    char[] getCompletion();

    int getReplaceStart();

    int getReplaceEnd();

    int getRelevance();

    char[] getDeclarationSignature();

    char[] getDeclarationKey();

    char[] getName();

    char[] getSignature();

    char[] getKey();

    int getFlags();

    CompletionItem[] getRequiredProposals();

    int getAccessibility();

    boolean isConstructor();

    char[][] getParameterNames();
}
