package com.welneria.codeeditor.analysis.eclipse.completion;

import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.analysis.ProposalCandidate;

import java.util.ArrayList;
import java.util.List;

/**
 * One overload offered in the parameter hints: its proposal and its parameters as
 * "Type name" strings.
 */
public class Candidate implements ProposalCandidate {
    private CompletionItem proposal;
    private List<String> parameters = new ArrayList<>();

    public void setProposal(CompletionItem proposal) {
        this.proposal = proposal;
    }

    @Override
    public CompletionItem getItem() {
        return proposal;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return String.join(", ", parameters);
    }
}
