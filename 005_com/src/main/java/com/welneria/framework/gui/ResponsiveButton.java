/*
 * Switches between long and short text as the watched source is resized. The first resize records
 * the parent's width. The long text stays while the source is wider than its preferred width. Once
 * it is short, the long text returns only when the parent grows past the smallest width at which
 * it last fit.
 */
package com.welneria.framework.gui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

public class ResponsiveButton extends JButton {
  private enum ButtonSize {
    SMALL, LARGE;
  }

  private int fullWidth = -1;
  private ButtonSize size = ButtonSize.LARGE;

  public ResponsiveButton(String textLarge, String textSmall, Icon icon, JComponent source) {
    super(textLarge, icon);
    source.addComponentListener(new ComponentListener() {

      @Override
      public void componentResized(ComponentEvent e) {
        // Requires source to have a parent whenever it is resized.
        int w = source.getParent().getSize().width;
        if (fullWidth < 0) {
          fullWidth = w;
        }
        if (source.getWidth() > source.getPreferredSize().width
            && (size == ButtonSize.LARGE || w > fullWidth)) {
          size = ButtonSize.LARGE;
          setText(textLarge);
          fullWidth = Math.min(fullWidth, w);
        } else {
          size = ButtonSize.SMALL;
          setText(textSmall);
        }
      }



      @Override
      public void componentShown(ComponentEvent e) {

      }

      @Override
      public void componentMoved(ComponentEvent e) {

      }

      @Override
      public void componentHidden(ComponentEvent e) {

      }
    });
  }
}
