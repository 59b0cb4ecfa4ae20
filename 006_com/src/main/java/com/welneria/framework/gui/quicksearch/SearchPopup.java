/*
 * A small bordered panel with a bold "Search for: " prompt and a label that echoes the typed text,
 * shown during quick search. It widens in steps as the text grows, and syncSize returns it to its
 * starting size. Colour changes are queued with invokeLater. The value label shows the match or
 * mismatch colour, and the prompt alternates between the two blink colours.
 */
package com.welneria.framework.gui.quicksearch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

public class SearchPopup
  extends JPanel
{
  private static final Color BACKGROUND = new Color(253, 254, 226);
  
  static final Color MATCH_FG = Color.BLACK;
  static final Color MISMATCH_FG = Color.RED;  
  static final Color BLINK_ON_FG = Color.RED;
  static final Color BLINK_OFF_FG = Color.BLACK;
  
  JLabel promptLabel;
  JLabel valueLabel;
  
  public SearchPopup()
  {
    setLayout(new BorderLayout());
    
    this.promptLabel = new JLabel("Search for: ");
    // Style 1 is Font.BOLD.
    this.promptLabel.setFont(this.promptLabel.getFont().deriveFont(1));
    add(this.promptLabel, "West");
    
    this.valueLabel = new JLabel();
    add(this.valueLabel, "Center");
    
    setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createLineBorder(Color.BLACK), 
    	BorderFactory.createEmptyBorder(0, 2, 0, 2)));
  
    setBackground(BACKGROUND);
    
    syncSize();
  }
  
  public void syncSize()
  {
    Dimension promptSize = this.promptLabel.getPreferredSize();
    // The value area starts out as wide as the prompt.
    this.valueLabel.setPreferredSize(promptSize);
    setSize(getPreferredSize());
  }
  
  public void setSearchText(String s)
  {
    this.valueLabel.setText(s);
    ComponentUI cui = this.valueLabel.getUI();
    Dimension labelPrefSize = cui.getPreferredSize(this.valueLabel);
    Dimension labelSize = this.valueLabel.getSize();
    // Only growth is handled here: when the text no longer fits, the label widens by the prompt's
    // width. Example: with an 80 px prompt and an 80 px value label, text needing 95 px gives a
    // preferred width of 160, and the panel is resized to fit.
    if (labelPrefSize.width > labelSize.width)
    {
      Dimension promptSize = this.promptLabel.getSize();
      labelSize.width += promptSize.width;
      this.valueLabel.setPreferredSize(labelSize);
      setSize(getPreferredSize());
    }
  }
  
  public void setMatchState(boolean matched)
  {
    // invokeLater runs the colour change on the event dispatch thread, whichever thread calls
    // this.
    SwingUtilities.invokeLater(new MatchedColorTask(this, matched));
  }
  
  public void setBlinkState(boolean on)
  {
    SwingUtilities.invokeLater(new BlinkColorTask(this, on));   
  }
}
