package com.zendeno.frontend.view.tree;

/**
 * A row that provides its own count for the second column.
 */
public interface Countable{
    /**
     * Returns the count shown in the second column of the row.
     *
     * @return count field
     */
    int getCount();
}
