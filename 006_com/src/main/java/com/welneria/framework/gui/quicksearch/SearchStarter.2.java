package com.welneria.framework.gui.quicksearch;

/**
 * Lets a component start a quick search without a key press.
 */
public abstract interface SearchStarter
{
  public abstract void startQuickSearch();
}
