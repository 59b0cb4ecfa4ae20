/*
 * Contract for list cell renderers that can mark the search match in one row, with a case option
 * and text readback.
 */
package com.welneria.framework.gui.quicksearch;

import javax.swing.ListCellRenderer;

public abstract interface HighlightRenderer
  extends ListCellRenderer
{
  public abstract void setHighlight(String searchText, int matchIndex);
  
  public abstract void setCaseSensitive(boolean caseSensitive);
  
  public abstract void clearHighlight();
  
  public abstract String getText();
}
