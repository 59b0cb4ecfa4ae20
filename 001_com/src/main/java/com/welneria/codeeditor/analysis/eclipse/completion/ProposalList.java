package com.welneria.codeeditor.analysis.eclipse.completion;

import com.welneria.codeeditor.analysis.Occurrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parameter hints at a call: the candidate overloads, the index of the one matching the call
 * (-1 for none) and the index of the argument at the caret (-1 for none).
 */
public class ProposalList implements Occurrence {
    /** No candidates; it cannot be added to. */
    public static final ProposalList EMPTY = new ProposalList(Collections.emptyList());

    private final List<Candidate> candidates;
    private int index = -1;
    private int offset = -1;

    public ProposalList() {
        this(new ArrayList<>());
    }

    private ProposalList(List<Candidate> candidates) {
        this.candidates = candidates;
    }

    @Override
    public List<Candidate> getCandidates() {
        return candidates;
    }

    public List<Candidate> getItems() {
        return candidates;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public int getSelection() {
        return index;
    }

    @Override
    public Integer getActiveParameter() {
        return offset < 0 ? null : offset;
    }
}
