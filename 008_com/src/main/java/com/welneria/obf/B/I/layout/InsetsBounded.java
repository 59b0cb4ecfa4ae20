package com.welneria.obf.B.I.layout;

import com.welneria.obf.graph.geom.Insets2;

import java.awt.geom.Rectangle2D;

/**
 * Node type with insets, inner bounds and an auto-layout switch.
 */
public interface InsetsBounded {

  /**
   * Sets whether this node adjusts its bounds automatically.
   */
  public void setAutoLayout(boolean autoLayout);

  /**
   * Returns whether this node adjusts its bounds automatically.
   */
  public boolean isAutoLayout();

  /**
   * Returns the inner bounds of this node.
   */
  public Rectangle2D getBounds();

  /**
   * Sets the margin on each side of the inner bounds
   * ({@link #getBounds() bounds}) of this node.
   */
  public void setInsets(Insets2 insets);

  /**
   * Returns the margin on each side of the inner bounds
   * ({@link #getBounds() bounds}) of this node.
   */
  public Insets2 getInsets();

}
