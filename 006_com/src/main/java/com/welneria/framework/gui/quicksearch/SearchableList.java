/*
 * A list that acts as its own search host. A QuickSearchController attached through a key listener
 * calls search, which scans rows for the first one whose rendered text matches, then selects it,
 * scrolls to it and highlights it. matchIndex carries the current match between calls: typing more
 * characters refines from it, and next/previous step away from it. It returns to -1 when the
 * search ends. Item text and highlighting are reached by casting the cell renderer to
 * HighlightRenderer.
 */
package com.welneria.framework.gui.quicksearch;

import java.util.Vector;

import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

public class SearchableList extends QuickSearchComboBoxModel implements SearchStarter, SearchHost
{
  private QuickSearchController searchHandler;
  private int matchIndex = -1;
  private boolean caseSensitive;
  
  public SearchableList()
  {
    initDelegate();
  }
  
  public SearchableList(ListModel dataModel)
  {
    super(dataModel);
    initDelegate();
  }
  
  public SearchableList(Object[] listData)
  {
    super(listData);
    initDelegate();
  }
  
  public SearchableList(Vector listData)
  {
    super(listData);
    initDelegate();
  }
  
  private void initDelegate()
  {
    this.searchHandler = new QuickSearchController(this);
    addKeyListener(this.searchHandler.getKeyHandler());
    setCellRenderer(new SearchListCellRenderer());
  }
  
  public QuickSearchController getSearchHandler()
  {
    return this.searchHandler;
  }
  
  public boolean isCaseSensitive()
  {
    return this.caseSensitive;
  }
  
  /**
   * The new setting reaches only renderers installed after this call, because setCellRenderer is
   * where it is passed on.
   */
  public void setCaseSensitive(boolean caseSensitive)
  {
    this.caseSensitive = caseSensitive;
  }
  
  @Override
  public void startQuickSearch()
  {
    this.searchHandler.beginSearch(this);
  }
  
  @Override
  public void onSearchStart()
  {
    setSearchActive(true);
  }
  
  @Override
  public void setCellRenderer(ListCellRenderer cellRenderer)
  {
    super.setCellRenderer(cellRenderer);
    if ((cellRenderer instanceof HighlightRenderer)) {
      ((HighlightRenderer)cellRenderer).setCaseSensitive(this.caseSensitive);
    }
  }
  
  @Override
  public boolean search(String searchText, QuickSearchMode mode)
  {
    // The first search starts from the current selection if there is one, or from row 0 if not.
    // Later searches start from the last match.
    int start = getSelectedIndex();
    if ((this.matchIndex == -1) && (start > -1)) {
      this.matchIndex = start;
    }
    if (this.matchIndex == -1) {
      start = 0;
    } else {
      start = this.matchIndex;
    }
    // Example: with matchIndex 3, NEXT scans upward from 4 and PREVIOUS scans downward from 2.
    if (mode == QuickSearchMode.QUICKSEARCH_NEXT) {
      start++;
    } else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
      start--;
    }
    boolean found = searchFrom(start, searchText, mode);
    if (!found)
    {
      // A normal search that began at an earlier match wraps round once to row 0. Stepping past
      // either end finds nothing but still reports success, so the popup keeps its match colour
      // and the selection stays put.
      if ((mode == QuickSearchMode.QUICKSEARCH_NORMAL) && (this.matchIndex != -1)) {
        found = searchFrom(0, searchText, mode);
      }
      if (mode != QuickSearchMode.QUICKSEARCH_NORMAL) {
        found = true;
      }
    }
    return found;
  }
  
  @Override
  public void onSearchEnd()
  {
    ((HighlightRenderer)getCellRenderer()).clearHighlight();
    // The old match row is repainted so its highlight disappears.
    if (this.matchIndex != -1) {
      repaint(getCellBounds(this.matchIndex, this.matchIndex));
    }
    this.matchIndex = -1;
    setSearchActive(false);
  }
  
  protected String getItemText(int i)
  {
    HighlightRenderer renderer = (HighlightRenderer)getCellRenderer();
    // Renders the row unselected and unfocused only to read its text back from the renderer.
    renderer.getListCellRendererComponent(this, getModel().getElementAt(i), i, false, false);
    return renderer.getText();
  }
  
  protected char[] getSearchDelimiters()
  {
    // Null means there are no delimiters, so a match may end anywhere in the text. A subclass can
    // return characters that cut off the searchable part.
    return null;
  }
  
  private boolean searchFrom(int start, String pattern, QuickSearchMode mode)
  {
    // Kept so the previously highlighted row can be repainted after matchIndex moves.
    int prevMatch = this.matchIndex;
    int size = getModel().getSize();
    // Steps downward for PREVIOUS and upward otherwise, stopping at either end of the model
    // without wrapping.
    for (int i = start; (i > -1) && (i < size); i = mode == QuickSearchMode.QUICKSEARCH_PREVIOUS ? i - 1 : i+1)
    {
      String text = getItemText(i);
      if (text != null) {
        if (SearchMatcher.matchesBeforeDelimiters(text, getSearchDelimiters(), pattern, this.caseSensitive))
        {
          this.matchIndex = i;
          updateSelection(prevMatch);
          return true;
        }
      }
    }
    return false;
  }
  
  private void updateSelection(int prevMatch)
  {
    ((HighlightRenderer)getCellRenderer()).setHighlight(this.searchHandler.getSearchText(), this.matchIndex);
    if (prevMatch != -1) {
      repaint(getCellBounds(prevMatch, prevMatch));
    }
    scrollRectToVisible(getCellBounds(this.matchIndex, this.matchIndex));
    setSelectedIndex(this.matchIndex);
  }
}
