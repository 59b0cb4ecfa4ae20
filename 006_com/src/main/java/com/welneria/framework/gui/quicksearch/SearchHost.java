/*
 * Callbacks a QuickSearchController makes to begin, run and end a search.
 */
package com.welneria.framework.gui.quicksearch;

public abstract interface SearchHost
{
  public abstract void onSearchStart();
  
  public abstract boolean search(String searchText, QuickSearchMode mode);
  
  public abstract void onSearchEnd();
}
