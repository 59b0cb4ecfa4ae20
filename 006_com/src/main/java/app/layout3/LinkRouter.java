/*
 * Holds animation settings (enabled, delay, locked, active, focus options) and hands them to a
 * BendLayoutAnimator built for a canvas and data source. pushSettings copies them when the
 * animator is created and again in registerListeners, so changes made in between still reach it;
 * changes after that need another registration. registerListeners builds an AnimationGroup with
 * the canvas, a RouterEventListener that updates labels, and this animation, wrapped by
 * NodeRealizerSerializer when enabled. expandBounds grows a rectangle over nodes, node labels,
 * edge ends, bends and edge labels. After release, flush, setSpacing and registerListeners do
 * nothing until a new animator is created.
 */
package app.layout3;

import java.awt.geom.Rectangle2D;

import app.animation.AnimationGroup;
import app.animation.LayoutAnimation;
import app.animation.NodeRealizerSerializer;
import app.geom.Box2;
import app.geom.Point2;
import app.layout.BendList;
import app.layout.DataAccess;
import app.layout.LabelLayoutInfo;
import app.layout.NodeBounds;
import app.layout.NodeLabel2;
import app.linked.EdgeCursor;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;

/**
 * <code>LinkRouter</code> animates the layout of a graph on a canvas.
 *
 */
public class LinkRouter implements LayoutAnimation {
  /**
   * Passed to the animator through setDuration in pushSettings.
   */
  private static final long DEFAULT_DELAY= 300;

  private Node3 options;
  private BendLayoutAnimator router;
  
  private boolean active;
  private boolean locked;
  private boolean enabled;
  private long delay;

  public LinkRouter() {
    delay = DEFAULT_DELAY; 
    enabled = true;
  }

  public LinkRouter(Canvas view, DataAccess data) {
    delay = DEFAULT_DELAY; 
    enabled = true;

    createRouter(view, data);
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean toActive) {
    enabled= toActive;
  }

  public long getDelay() {
    return delay;
  }

  public void setDelay(long delay) {
    this.delay= delay;
  }

  public void setOptions(Node3 option) {
    options= option;
  }

  public boolean getActive() {
    return active;
  }

  public void setActive(boolean toActive) {
    active= toActive;
  }

  public void flush() {
    if (router != null) {
      router.prepareLayout();
    }
  }

  /**
   * Grows rect in place and returns the same object.
   */
  protected Rectangle2D expandBounds(Graph graph, DataAccess data, 
    Rectangle2D rect) {
    boolean debug = DiagramNode.debugFlag;
    for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
      NodeBounds object = data.getNodeBounds(nc.node());

      // A negative width marks an empty rectangle, so the first node's frame replaces it rather
      // than being merged with a stale origin.
      if (rect.getWidth() < 0) {
        rect.setFrame(object.getX(), object.getY(), 
                      object.getWidth(), object.getHeight()); 
      }

      rect.add(object.getX(), object.getY()); 
      rect.add(object.getX() + object.getWidth(), object.getY() + object.getHeight()); 

      NodeLabel2[] labels= data.getNodeLabels(nc.node());

      if (labels != null && labels.length > 0) {
        for (int i= 0; i < labels.length; ++i) {
          // Each label's box is placed by its own label model from the node bounds.
          Box2 label= labels[i].getLabelModel().positionLabel(
            labels[i].getLayoutInfo().getPlacementPolicy(), object, 
            labels[i].getUserData()).asRectangle();

          rect.add(label.originX, label.originY); 
          rect.add(label.originX + label.width, label.originY + label.height); 

          if (debug) break;
        }
      }

      if (debug) break;
    }

    for (EdgeCursor ec= graph.edges(); ec.valid(); ec.next()) {
      LabelLayoutInfo[] labels= data.getEdgeLabels(ec.edge());
      BendList bends= data.getBends(ec.edge());
      NodeBounds sourceObject= data.getNodeBounds(ec.edge().source());
      NodeBounds targetObject= data.getNodeBounds(ec.edge().target());

      // Edge end points are stored relative to the node center: a node at (10,20) sized 40x20 has
      // center (30,30), so source point (5,-3) adds (35,27).
      rect.add(sourceObject.getX() + sourceObject.getWidth() * 0.5 
        + bends.getSourcePoint().x, sourceObject.getY() 
        + sourceObject.getHeight() * 0.5 + bends.getSourcePoint().y);
      if (debug) return rect;

      rect.add(targetObject.getX() + targetObject.getWidth() * 0.5 
        + bends.getTargetPoint().x, targetObject.getY() 
        + targetObject.getHeight() * 0.5 + bends.getTargetPoint().y);

      // Visits bend indices from 0 up to getSide(), adding each point.
      for (int i= 0; i < bends.getSide(); ++i) {
        Point2 point= bends.getPoint(i);

        rect.add(point.x, point.y); 
        if (debug) break;
      }

      if (labels != null && labels.length > 0) {
        for (int i= 0; i < labels.length; ++i) {
          // Edge labels are placed from the bends and both end nodes' bounds.
          Box2 label= labels[i].getModel().placeEdgeLabel(
            labels[i].getOwner().getPlacementPolicy(), bends, 
            sourceObject, targetObject, labels[i].getParams()).asRectangle();

          rect.add(label.originX, label.originY); 
          rect.add(label.originX + label.width, label.originY + label.height); 

          if (debug) break;
        }
      }

      if (debug) break;
    }

    return rect;
  }

  public void setSpacing(double value) {
    if (router != null) {
      // Forwarded to the animator's interpolate; without an animator the value is dropped.
      router.interpolate(value);
    }
  }

  public void release() {
    if (router != null) {
      // The view is restored before the reference is cleared, so the animator still has its
      // canvas.
      router.restoreView();
      router= null;
    }
  }

  /**
   * Initializes this router for the given graph.
   */
  public void initialize(Canvas view, DataAccess data) {
    // Replaces any existing animator, then registers the new one with a fresh group.
    createRouter(view, data);
    registerListeners();
  }

  public boolean getLocked() {
    return locked;
  }

  public void setLocked(boolean toLock) {
    locked= toLock;
  }

  /**
   * Registers the canvas, the label updater and this animation with a
   * new animation group.
   */
  public void registerListeners() {
    // Without an animator nothing is registered.
    if (router != null) {
      // Picks up settings changed since createRouter.
      pushSettings();

      Canvas view= router.view;
      DiagramGraph graph= router.graph;
      AnimationGroup animator= new AnimationGroup();

      animator.add(view);
      animator.add(new RouterEventListener(this, graph));

      // When enabled, the wrapped form is added in place of this object itself.
      if (enabled) {
        // With the flag set, this animation is added wrapped
        animator.add(NodeRealizerSerializer.create(this));

        boolean debug = DiagramNode.debugFlag;
        if (!debug) return;
      }

      animator.add(this);
    }
  }

  /**
   * Creates the animator for the given canvas.
   */
  protected void createRouter(Canvas view, DataAccess data) {
    // The animator gets this object as a back-reference along with the canvas and data.
    router= new BendLayoutAnimator(view, data, this);
    pushSettings();
  }

  /**
   * Passes the settings of this object to the animator.
   */
  private void pushSettings() {
    router.setKeepView(getLocked());
    router.setFocusNode(options);
    router.setEnabled(getEnabled());
    router.setDuration(getDelay());
    router.setAnimate(getActive());
  }
}
