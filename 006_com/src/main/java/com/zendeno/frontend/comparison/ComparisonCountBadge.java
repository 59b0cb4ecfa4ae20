/*
 * Draws a square badge that shows a positive count in bold, centred in the panel, with a rounded
 * outline in the foreground colour. A count of zero or less blanks the text, and the outline is
 * then not drawn. setForeground passes the colour on to the inner label, so the text and the
 * outline use the same colour.
 */
package com.zendeno.frontend.comparison;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ComparisonCountBadge extends JPanel {

  /**
   * The side is twice the preferred height of a label holding one space, so the badge grows and
   * shrinks with the look-and-feel font.
   */
  private static final int BADGE_SIZE = new JLabel(" ").getPreferredSize().height * 2;
  public static final Dimension SIZE = new Dimension(BADGE_SIZE, BADGE_SIZE);
 
  
  private JLabel label;
  
  public ComparisonCountBadge() {
    super(false);

    setSize(SIZE);
    setMinimumSize(SIZE);
    setPreferredSize(SIZE);
    setOpaque(false);

    label = new JLabel();
    Font f = label.getFont();
    label.setFont(f.deriveFont(Font.BOLD, f.getSize() + 1));
    
    setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    
    add(label, c);
  }
  
  public void setCount(int n) {
    if (n > 0) {
      label.setText(String.valueOf(n));
    } else {
      setBorder(null);
      label.setText("");
    }
  }
  
  @Override
  protected void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    
    Graphics2D g = (Graphics2D) graphics.create();
    
    // The outline appears only while a count is shown, because setCount leaves the text empty for
    // values of zero or less.
    if (label.getText().length() > 0) {
      Color c = getForeground();
      // Pure black is softened to dark gray for the outline only; the label text keeps the colour
      // it was given.
      if (c.equals(Color.BLACK))
        c = Color.DARK_GRAY;
      g.setColor(c);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The rectangle is inset by one pixel and shrunk by three so the antialiased stroke stays
      // inside the bounds; both corner arcs are 11 pixels.
      g.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 11, 11);
    }
  }
  
  @Override
  public void setForeground(Color foreground) {
    super.setForeground(foreground);
    if (label == null)
      // called from the superclass constructor before the label exists
      return;
    
    this.label.setForeground(foreground);
  }
}
