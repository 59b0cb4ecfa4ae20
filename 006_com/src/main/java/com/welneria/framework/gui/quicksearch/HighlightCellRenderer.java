/*
 * A list cell renderer panel that forwards the highlight state, the case option and text queries
 * to one inner SearchListCellRenderer. It also copies its own background and foreground onto that
 * renderer, so the inner text follows whatever colours the panel is given.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.ListCellRendererPanel;

import java.awt.Color;

import javax.swing.JList;

/**
 * A renderer panel that hands highlighting and text to an inner SearchListCellRenderer.
 */
public class HighlightCellRenderer extends ListCellRendererPanel implements HighlightRenderer
{
  private SearchListCellRenderer renderer;
  
  public HighlightCellRenderer()
  {
    this.renderer = new SearchListCellRenderer();
    this.renderer.setOpaque(false);
    // OPAQUE_KEY tells HighlightLabel.paintPlain to turn opacity on while it paints the highlight
    // strip. That way the highlight colour fills the strip even though the renderer is otherwise
    // transparent.
    this.renderer.putClientProperty(HighlightLabel.OPAQUE_KEY, Boolean.TRUE);
  }
  
  protected SearchListCellRenderer getRenderer()
  {
    return this.renderer;
  }
  
  @Override
  public void setHighlight(String text, int matchIndex)
  {
    this.renderer.setHighlight(text, matchIndex);
  }
  
  @Override
  public void setCaseSensitive(boolean b)
  {
    this.renderer.setCaseSensitive(b);
  }
  
  @Override
  public void clearHighlight()
  {
    this.renderer.clearHighlight();
  }
  
  @Override
  public String getText()
  {
    return this.renderer.getText();
  }
  
  @Override
  protected void applyBackground(Color bg)
  {
    // Colours applied to the panel are pushed to the inner renderer as well, so its text and
    // background follow the panel's selection state.
    super.applyBackground(bg);
    this.renderer.setBackground(bg);
  }
  
  @Override
  protected void applyForeground(Color fg)
  {
    super.applyForeground(fg);
    this.renderer.setForeground(fg);
  }
  
  protected void updateHighlight(JList list, int index)
  {
    this.renderer.updateHighlight(list, index);
  }
}
