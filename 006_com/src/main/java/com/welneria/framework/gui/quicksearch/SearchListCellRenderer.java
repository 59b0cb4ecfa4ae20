package com.welneria.framework.gui.quicksearch;

import com.jidesoft.list.StyledListCellRenderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JList;

/**
 * A list renderer that highlights the search text in the row at the match index (the list
 * counterpart of the table renderer SearchCellRenderer2).
 */
public class SearchListCellRenderer
  extends StyledListCellRenderer
  implements HighlightRenderer
{
  private String searchText;
  private int matchIndex;
  private MatchRange matchRange = new MatchRange();
  private boolean highlighted;
  private boolean caseSensitive;
  
  @Override
  public void setHighlight(String searchText, int matchIndex)
  {
    this.searchText = searchText;
    this.matchIndex = matchIndex;
  }
  
  public boolean isCaseSensitive()
  {
    return this.caseSensitive;
  }
  
  @Override
  public void setCaseSensitive(boolean caseSensitive)
  {
    this.caseSensitive = caseSensitive;
  }
  
  @Override
  public void clearHighlight()
  {
    this.searchText = null;
  }
  
  protected int computeOffset(int index, String text)
  {
    // Start offset of the search within the row text; 0 here, subclasses may skip a prefix.
    return 0;
  }
  
  @Override
  public void paint(Graphics g)
  {
    super.paint(g);
    if ((this.highlighted) && (this.matchRange.isValid())) {
      HighlightLabel.paintHighlight(g, this, this.matchRange);
    }
  }
  
  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    updateHighlight(list, index);
    return this;
  }
  
  public void updateHighlight(JList list, int index)
  {
    // Only the row at the match index, while search text is set and there is a list, is
    // highlighted.
    this.highlighted = ((this.searchText != null) && (list != null) && (index == this.matchIndex));
    if (this.highlighted)
    {
      String s = getText();
      int offset = computeOffset(index, s);
      SearchMatcher.findRange(s, this.searchText, this.matchRange, offset, this.caseSensitive);
    }
  }
}
