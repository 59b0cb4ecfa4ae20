package com.welneria.codeeditor.analysis;

/**
 * The Javadoc target of a symbol: the page reference to open and whether a symbol was resolved at
 * all.
 */
public interface Javadoc2 {

    /** @return true if the request resolved to a symbol. */
    boolean getSymbol();

    /** @return the Javadoc page of the symbol, relative to a Javadoc root or as a URL. */
    String getReferences();
}
