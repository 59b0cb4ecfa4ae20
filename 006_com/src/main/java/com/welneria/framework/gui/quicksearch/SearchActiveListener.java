/*
 * Receives a flag telling a component whether quick search is active.
 */
package com.welneria.framework.gui.quicksearch;

public abstract interface SearchActiveListener
{
  public abstract void setSearchActive(boolean active);
}
