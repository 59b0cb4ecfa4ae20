/*
 * Wraps a SnippetProposal in ProposalAdapter and returns it under its own type.
 */
package com.welneria.codeeditor.analysis.eclipse.completion2;

import com.welneria.codeeditor.analysis.eclipse.ProposalAdapter;
import com.welneria.codeeditor.completion.ScriptTemplate;

import org.eclipse.jdt.core.CompletionProposal;

public class SnippetProposalWrapper extends ProposalAdapter {
    public SnippetProposalWrapper(SnippetProposal snippet, ScriptTemplate template) {
        super(snippet, template);
    }

    public SnippetProposal getSnippet() {
        // The cast holds because the only constructor accepts just a SnippetProposal.
        return (SnippetProposal) super.getProposal();
    }


    @Override
    public CompletionProposal getProposal() {
        return getSnippet();
    }
}
