package com.welneria.obf.B.I.layout;

import com.welneria.obf.graph.geom.Insets2;
import com.welneria.obf.graph.geom.Size;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import com.welneria.obf.diagram.Bounds2;
import com.welneria.obf.graph.diagram.Flags;
import com.welneria.obf.diagram.GroupShape;

/**
 * GroupShape wrapper type for {@link InsetsBounded}
 * nodes. It delegates the methods of the {@link InsetsBounded} interface
 * to the layout node of the active shape, i.e.
 * <tt>getActiveShape().getLayoutNode().yourMethod()</tt>
 */
public class DelegatingNode extends GroupShape implements InsetsBounded, Bounds2 {

  /**
   * Constructs a new <code>DelegatingNode</code>.
   */
  public DelegatingNode() {
  }

  /**
   * Constructs a <code>DelegatingNode</code> with the specified delegate node
   * constituting the active shape of this group shape node.
   *
   * @param groupNodeRealizer the delegate node.
   */
  public DelegatingNode(Flags groupNodeRealizer) {
    super(groupNodeRealizer);
  }

  /*
   * Creates a new DelegatingNode that wraps the given node.
   */
  public Flags wrapNode(Flags node) {
    return new DelegatingNode(node);
  }

  // -- delegating methods



  public Insets2 getInsets() {
    Flags delegate = getActiveShape();
    if (delegate != null) {
      InsetsBounded ml = delegate.getLayoutNode();
      if (ml != null) {
        return ml.getInsets();
      }
    }
    return new Insets2(0.0, 0.0, 0.0, 0.0);
  }

  public void setAwtInsets(Insets insets) {
    setInsets(new Insets2(insets));
  }

  public void setInsets(Insets2 insets) {
    Flags delegate = getActiveShape();
    if (delegate != null) {
      InsetsBounded ml = delegate.getLayoutNode();
      if (ml != null) {
        ml.setInsets(insets);
      }
    }
  }

  public boolean isAutoLayout() {
    Flags delegate = getActiveShape();
    if (delegate != null) {
      InsetsBounded ml = delegate.getLayoutNode();
      if (ml != null) {
        return ml.isAutoLayout();
      }
    }
    return false;
  }

  public void setAutoLayout(boolean value) {
    Flags delegate = getActiveShape();
    if (delegate != null) {
      InsetsBounded ml = delegate.getLayoutNode();
      if (ml != null) {
        ml.setAutoLayout(value);
      }
    }
  }

  public Rectangle2D getBounds() {
    Flags delegate = getActiveShape();
    if (delegate != null) {
      InsetsBounded ml = delegate.getLayoutNode();
      if (ml != null) {
        return ml.getBounds();
      }
    }
    // A negative width and height mark the bounds as empty.
    return new Rectangle(0, 0, -1, -1);
  }

  public Size getMinSize() {
    Flags delegate = getActiveShape();
    if (delegate != null) {
      Bounds2 ml = delegate.getLocator();
      if (ml != null) {
        return ml.getMinSize();
      }
    }
    return new Size(0.0d, 0.0d);
  }

  public Size getMaxSize() {
    Flags delegate = getActiveShape();
    if (delegate != null) {
      Bounds2 ml = delegate.getLocator();
      if (ml != null) {
        return ml.getMaxSize();
      }
    }
    return new Size(Double.MAX_VALUE, Double.MAX_VALUE);
  }
}
