package com.A.A.B.chooser;

// Entry with id.
public interface Identified {
    /**
     * Matched with equals when keeping a combo selection.
     */
    public String getId();
}
