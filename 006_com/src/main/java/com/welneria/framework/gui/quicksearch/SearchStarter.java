package com.welneria.framework.gui.quicksearch;

/**
 * Something that can begin a quick search when asked by an action.
 */
public interface SearchStarter {
  public void startQuickSearch();

}
