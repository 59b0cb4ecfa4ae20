package com.welneria.codeeditor.analysis;

/**
 * One candidate signature of a method or constructor call, as listed in the parameter hints.
 */
public interface ProposalCandidate {

    /** @return the completion proposal of the candidate. */
    CompletionItem getItem();
}
