package com.app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Abstract base class for panels displayed in lists.
 */
public abstract class ListItemPanel extends JPanel implements ListCellRenderer {
  public static final int ITEM_PADDING = 8;
  private static final String DISABLED_SHADOW_KEY = "Label.disabledShadow";
  private DefaultListCellRenderer delegate;

  protected ListItemPanel() {
    delegate = new DefaultListCellRenderer();
  }

  /**
   * The panel is reused for every cell, so colors and border are copied from the default renderer
   * each call.
   */
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    if (LookAndFeelUtils.isWindows()) {
      // opaque only when selected
      setOpaque(isSelected);
    } else {
      setOpaque(true);
    }
    // let the default renderer compute the colors and border
    delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    setBackground(delegate.getBackground());
    applyForeground(delegate.getForeground());
    setBorder(delegate.getBorder());
    return this;
  }

  /**
   * Apply color to any colored labels, etc.
   */
  protected void applyForeground(Color foreground) {}

  /**
   * Repaint requests are ignored.
   */

  public void repaint() {}

  public void repaint(long tm, int x, int y, int width, int height) {}

  public void repaint(Rectangle r) {}

  /**
   * Property change notifications are ignored.
   */
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {}

  public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {}

  public void firePropertyChange(String propertyName, char oldValue, char newValue) {}

  public void firePropertyChange(String propertyName, short oldValue, short newValue) {}

  public void firePropertyChange(String propertyName, int oldValue, int newValue) {}

  public void firePropertyChange(String propertyName, long oldValue, long newValue) {}

  public void firePropertyChange(String propertyName, float oldValue, float newValue) {}

  public void firePropertyChange(String propertyName, double oldValue, double newValue) {}

  public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}

  /**
   * Custom label to allow shadow color to be changed without affecting other labels.
   * The shadow color is put in the UI defaults table while the label paints.
   */
  public class ColoredLabel extends JLabel {
    private Color shadowColor;

    public void setShadowColor(Color color) {
      this.shadowColor = color;
    }

    /**
     * The shadow color lives in the shared UI defaults table; it is swapped in only for this paint
     * and restored afterwards.
     */
    protected void paintComponent(Graphics g) {
      Color temp = UIManager.getColor(DISABLED_SHADOW_KEY);
      try {
        UIManager.put(DISABLED_SHADOW_KEY, shadowColor);
        super.paintComponent(g);
      } finally {
        // If no shadow color was set before, the one put here stays in the defaults table.
        if (temp != null) {
          UIManager.put(DISABLED_SHADOW_KEY, temp);
        }
      }
    }
  }
}
