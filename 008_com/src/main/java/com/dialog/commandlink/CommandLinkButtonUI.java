/*
 * Paints an Option as a command link with a rounded border and, while it is hovered or focused, a
 * rounded vertical gradient behind its content. paint picks one of five shared borders from the
 * rollover, focus and default state on every pass, fills the gradient, and then lets BasicButtonUI
 * draw the icon. paintIcon shifts the icon by one pixel while the button is pressed. Every method
 * casts to Option, so this UI only serves Option buttons.
 */
package com.dialog.commandlink;

import com.sylanex.widgets.RoundedLineBorder;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Command link button UI.
 *
 */
public class CommandLinkButtonUI extends BasicButtonUI {
  /**
   * Used as the arc of the borders and of the gradient's clip, so the fill follows the border
   * corners.
   */
  private static final int CORNER_RADIUS = 4;
  private static final Color SELECTED_BORDER_COLOR = new Color(0x6ce1ff);
  private static final Color ROLLOVER_BORDER_COLOR = new Color(0xb9d7fc);
  private static final Color FOCUS_BORDER_COLOR = new Color(0xdadada);
  private static final Color ROLLOVER_FOCUS_BORDER_COLOR = new Color(0x7da2ce);
  private static final Border NORMAL_BORDER = new RoundedLineBorder(Color.WHITE, CORNER_RADIUS);
  private static final Border SELECTED_BORDER = new RoundedLineBorder(SELECTED_BORDER_COLOR, CORNER_RADIUS);
  private static final Border ROLLOVER_BORDER = new RoundedLineBorder(ROLLOVER_BORDER_COLOR, CORNER_RADIUS);
  private static final Border FOCUS_BORDER = new RoundedLineBorder(FOCUS_BORDER_COLOR, CORNER_RADIUS);
  private static final Border ROLLOVER_FOCUS_BORDER = new RoundedLineBorder(ROLLOVER_FOCUS_BORDER_COLOR, CORNER_RADIUS);

  private static final Color ROLLOVER_TOP_COLOR = new Color(0xfdfeff);
  private static final Color ROLLOVER_BOTTOM_COLOR = new Color(0xf3f8ff);

  private static final Color ROLLOVER_FOCUS_TOP_COLOR = new Color(0xddecfd);
  private static final Color ROLLOVER_FOCUS_BOTTOM_COLOR = new Color(0xc2dcfd);

  private static final Color FOCUS_TOP_COLOR = new Color(0xfbfbfb);
  private static final Color FOCUS_BOTTOM_COLOR = new Color(0xe6e6e6);

  /**
   * Static and reset by setRoundRect on each paint, so one shape serves every button.
   */
  private static RoundRectangle2D clipShape = new RoundRectangle2D.Double();

  public CommandLinkButtonUI() {
  }
  
  /**
   * paint depends on the model's isRollover, which only changes when rollover is enabled.
   * Non-opaque lets the parent show wherever no gradient is drawn.
   */
  public void installUI(JComponent c) {
    super.installUI(c);
    Option button = (Option) c;
    button.setRolloverEnabled(true);
    button.setOpaque(false);
    button.setBorder(NORMAL_BORDER);
  }

  public void paint(Graphics g, JComponent c) {
    Graphics2D g2 = (Graphics2D) g;
    
    Option button = (Option) c;
    boolean rollover = button.getModel().isRollover();
    boolean hasFocus = button.hasFocus();
    Border border;
    // The order of priority is rollover with focus, then rollover, then focus, then default, then
    // normal. For example, a hovered default option gets the rollover border. The default border
    // shows only when the button is neither hovered nor focused.
    if (rollover && hasFocus) 	
      border = ROLLOVER_FOCUS_BORDER;
	else if (rollover) 
      border = ROLLOVER_BORDER;
	else if (hasFocus) 
      border = FOCUS_BORDER; 
	else if (button.isDefault()) 
      border = SELECTED_BORDER;
	else 
      border = NORMAL_BORDER;
      
	button.setBorder(border);
    // In neither state nothing is filled here, so the parent's background shows behind the
    // content.
    if (rollover || hasFocus) {
      g2.setColor(Color.BLUE);
      clipShape.setRoundRect(0, 0, button.getWidth(), button.getHeight(), CORNER_RADIUS, CORNER_RADIUS);
      g2.setClip(clipShape);

      Color paintTop;
      Color paintBottom;
      if (rollover && hasFocus) {
        paintTop = ROLLOVER_FOCUS_TOP_COLOR;
        paintBottom = ROLLOVER_FOCUS_BOTTOM_COLOR;
      } else if (rollover) {
        paintTop = ROLLOVER_TOP_COLOR;
        paintBottom = ROLLOVER_BOTTOM_COLOR;
      } else {
        paintTop = FOCUS_TOP_COLOR;
        paintBottom = FOCUS_BOTTOM_COLOR;
      }
      // For a 60-pixel-high button the top color sits at y 0 and the bottom color at y 59.
      g2.setPaint(new GradientPaint(0, 0, paintTop, 0, button.getHeight() - 1, paintBottom));
      g2.fillRect(0, 0, button.getWidth(), button.getHeight());
    }
    super.paint(g2, c);
  }

  /**
   * Armed means pressed. Translating back afterwards keeps later painting on the same Graphics
   * unshifted.
   */
  protected void paintIcon(Graphics g, JComponent c, Rectangle rect) {
    boolean armed = ((Option) c).getModel().isArmed();
    if (armed) {
      g.translate(1, 1);
    }
    super.paintIcon(g, c, rect);
    if (armed) {
      g.translate(-1, -1);
    }
  }
}
