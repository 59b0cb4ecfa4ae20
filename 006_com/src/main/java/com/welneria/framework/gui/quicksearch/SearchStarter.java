package com.welneria.framework.gui.quicksearch;

/**
 * Something that can begin a quick search when asked by an action.
 * <p>
 * Lets a component start a quick search without a key press.
 */
public interface SearchStarter {
  public void startQuickSearch();

  /*
   * Merged from SearchStarter.2.java, which declared the same interface and method with
   * redundant modifiers (kept here as text only, the declarations above are the live ones):
  public abstract interface SearchStarter
  {
    public abstract void startQuickSearch();
  }
   */
}
