/*
 * Presents a Snippet as a JDT CompletionProposal so it can go through ProposalAdapter like JDT's
 * own proposals. The snippet's description serves as the signature and its completion text as the
 * completion, while the matched triggers form the name. The replace range is fixed at
 * construction.
 */
package com.welneria.codeeditor.analysis.eclipse.completion2;

import com.welneria.codeeditor.analysis.Snippet;

import org.eclipse.jdt.core.CompletionProposal;

public class SnippetProposal extends CompletionProposal {
    /**
     * The "|"-joined triggers that matched, returned by getName.
     */
    private final String match;

    private final Snippet template;

    /**
     * Set by the caller; collectProposals passes the token start and one past the token end.
     */
    private final int replaceStart;

    private final int replaceEnd;


    public SnippetProposal(String match, Snippet template, int replaceStart, int replaceEnd) {
        this.match = match;
        this.template = template;
        this.replaceStart = replaceStart;
        this.replaceEnd = replaceEnd;
    }


    @Override
    public int getKind() {
        // custom kind for snippets
        return 100;
    }

    @Override
    public char[] getSignature() {
        return template.getDescription().toCharArray();
    }

    @Override
    public char[] getCompletion() {
        return template.getCompletion().toCharArray();
    }

    @Override
    public char[] getName() {
        return match.toCharArray();
    }

    @Override
    public int getReplaceStart() {
        return replaceStart;
    }

    @Override
    public int getReplaceEnd() {
        return replaceEnd;
    }


    @Override
    public String toString() {
        return "[SNIPPET]{" +
                "match:" + new String(getName()) + ", completion:" + template.getCompletion() + ", description:" + template.getDescription() + "}";
    }
}
