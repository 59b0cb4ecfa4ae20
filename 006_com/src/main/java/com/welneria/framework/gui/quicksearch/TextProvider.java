/*
 * Supplies text directly, and SearchMatcher.getNodeText prefers it over asking any renderer.
 */
package com.welneria.framework.gui.quicksearch;

public abstract interface TextProvider
{
  public abstract String getText();
}
