/*
 * A single-method test that decides whether a given text is accepted.
 */
package com.welneria.framework.gui.quicksearch;

public abstract interface SearchFilter
{
  public abstract boolean accept(String text);
}
