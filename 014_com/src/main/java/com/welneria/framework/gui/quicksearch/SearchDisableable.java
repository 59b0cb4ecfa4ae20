package com.welneria.framework.gui.quicksearch;

/**
 * Implemented by components that can switch their key-stroke handling off during a search.
 */
public interface SearchDisableable {

    /**
     * Disables the search-while-type when the given parameter is true, otherwise enables it.
     * @param searchDisabled the desired state.
     */
    public void setSearchDisabled(boolean searchDisabled);
}
