package com.welneria.codeeditor.analysis;

import java.util.List;

/**
 * The parameter hints at a call: the candidate signatures, the one that matches the arguments and
 * the parameter the caret is in.
 */
public interface Occurrence {

    /** @return the candidate signatures, possibly empty. */
    List<? extends ProposalCandidate> getCandidates();

    /** @return the index of the candidate that matches the call. */
    int getSelection();

    /** @return the index of the parameter at the caret, or null if the caret is in none. */
    Integer getActiveParameter();
}
