package com.welneria.framework.gui.quicksearch;

/**
 * One quick search request: the text typed into the search bar and the bar's options for case
 * matching and CamelHump matching (where "CH" matches "CamelHump").
 */
public class SearchContext
{
  private final String searchText;
  private final boolean matchCase;
  private final boolean camelHumps;

  public SearchContext(String searchText, boolean matchCase, boolean camelHumps)
  {
    this.searchText = searchText == null ? "" : searchText;
    this.matchCase = matchCase;
    this.camelHumps = camelHumps;
  }

  public String getSearchText()
  {
    return searchText;
  }

  public boolean isMatchCase()
  {
    return matchCase;
  }

  public boolean isCamelHumps()
  {
    return camelHumps;
  }

  @Override
  public String toString()
  {
    return "SearchContext[" + searchText + ", matchCase " + matchCase + ", camelHumps " + camelHumps + "]";
  }
}
