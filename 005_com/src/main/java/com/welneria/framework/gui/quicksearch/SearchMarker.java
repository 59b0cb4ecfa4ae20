package com.welneria.framework.gui.quicksearch;

/**
 * A marker interface.
 *
 */
public interface SearchMarker {
}
