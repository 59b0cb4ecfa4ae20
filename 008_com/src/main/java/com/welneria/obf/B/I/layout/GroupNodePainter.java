package com.welneria.obf.B.I.layout;

import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.geom.Box2;
import com.welneria.obf.graph.geom.Insets2;
import com.welneria.obf.diagram.ActionMapFactory;
import com.welneria.obf.graph.diagram.Flags;
import com.welneria.obf.diagram.GenericNode;
import com.welneria.obf.diagram.GraphComponent;
import com.welneria.obf.diagram.GraphView;
import com.welneria.obf.diagram.HitInfo;
import com.welneria.obf.diagram.HitInfo2;
import com.welneria.obf.diagram.ImagePainter;
import com.welneria.obf.diagram.Label;
import com.welneria.obf.diagram.PointerEvent;
import com.welneria.obf.diagram.RenderHints;
import com.welneria.obf.diagram.ShapeRenderer;
import com.welneria.obf.diagram.StateModel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;

/**
 * This painter can fill the node background with the graph structure
 * within the group node itself, if the
 * node is a {@link SizedNode}.
 */
public class GroupNodePainter implements GenericNode.Painter, GenericNode.Layouter, GenericNode.AttachListener, GenericNode.PointTester {

  /**
   * A reference label taken from a fresh SizedBox; sameStyle compares labels against it to decide
   * whether a label was left untouched.
   */
  private static final Label DEFAULT_STYLE =  new SizedBox().getLabel();

  /**
   * Property key under which a {@link GroupOpacity} for the group state
   * icon is stored on {@link GenericNode} instances.
   */
  public static final String STATE_STYLE_KEY = "y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE";


  private boolean showGroupIcon;
  private Label cachedStyle;

  private boolean iconsVisible = true;
  private Icon expandedIcon = StyleNode.EXPANDED_ICON;
  private Icon collapsedIcon = StyleNode.COLLAPSED_ICON;


  private final GenericNode.Painter delegate;

  /**
   * Constructs a group node painter using {@link ShapeRenderer}.
   */
  public GroupNodePainter() {
    this(new ShapeRenderer());
  }

  /**
   * Constructs a group node painter using a given delegate node painter.
   *
   * @param painter the delegate painter, i.e. the painter that is used to draw the shape
   *                of the node.
   */
  public GroupNodePainter(GenericNode.Painter painter) {
    this.delegate = painter;
  }

  /**
   * Returns the painter that is used to draw the shape of the node.
   */
  public GenericNode.Painter getDelegate() {
    return delegate;
  }

  /**
   * Paints the node by first using the delegate painter, then optionally drawing
   * the group icon and the group state.
   */
  public void paint(Flags node, Graphics2D gfx) {
    delegate.paint(node, gfx);

    // The nested graph preview is drawn only for a SizedNode whose getLocked() is true, and only
    // if showGroupIcon is set.
    if ((node instanceof SizedNode) && ((SizedNode) node).getLocked() && showGroupIcon) {
      paintGroupIcon(node, gfx);
    }
    paintGroupState(node, gfx, false);
  }

  /**
   * Paints the foreground using the delegate painter, then the group state.
   */
  public void paintForeground(Flags node, Graphics2D gfx) {
    delegate.paintForeground(node, gfx);
    paintGroupState(node, gfx, true);
  }


  /**
   * Utility method shared by paintForeground and paint.
   *
   * @param node       the owner node of the decoration
   * @param gfx        the graphics context to render to
   * @param foreground indicates whether this method is called for paint or paintForeground
   */
  protected void paintGroupState(Flags node, Graphics2D gfx, boolean foreground) {
    // Synchronised on the painter because getStateStyle changes one shared cached Label for every
    // node it paints.
    synchronized (this) {
      if (!RenderHints.DISABLED.equals(gfx.getRenderingHint(RenderHints.GROUP_STATE))) {
        float opacity = getStateOpacity(node);
        // Fully opaque state labels are painted directly; partial opacity needs an offscreen image
        // so the whole label fades as one.
        if (opacity >= 1) {
          getStateStyle(node).paint(gfx);
          if (EdgeReconnector.flowState == 0)return;
        }
        if (opacity > 0) {
          Label style = getStateStyle(node);
          Box2 box = style.getBox();
          // calculate suitable image size
          int width = (int) Math.ceil(box.x + box.width) - (int) Math.floor(box.x);
          int height = (int) Math.ceil(box.y + box.height) - (int) Math.floor(box.y);
          BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

          Graphics2D imgGfx = img.createGraphics();
          // move optimum image position to 0,0
          imgGfx.translate(-box.x, -box.y);
          style.paint(imgGfx);
          imgGfx.dispose();

          // The transform and composite are restored afterwards so later painting is not shifted
          // or faded.
          Composite oldComp = gfx.getComposite();
          AffineTransform at = gfx.getTransform();
          gfx.translate(box.x, box.y);
          gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
          gfx.drawImage(img, 0, 0, null);
          gfx.setTransform(at);
          gfx.setComposite(oldComp);
        }
      }
    }
  }

  /**
   * Determines the opacity value for the group state rendering.
   * This method uses the value stored under the
   * {@link #STATE_STYLE_KEY} property for determining the opacity.
   *
   * @param node - the node to check for state opacity
   * @return the opacity value (between 0 and 1)
   */
  protected float getStateOpacity(Flags node) {
    // Nodes with no GroupOpacity under the property key, or that are not GenericNodes, are painted
    // fully opaque.
    if (node instanceof GenericNode) {
      Object o = ((GenericNode) node).getProperty("y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE");
      if (o instanceof GroupOpacity) {
        return ((GroupOpacity) o).getOpacity();
      }
    }
    // default is opaque rendering
    return 1;
  }

    /**
     * Paints a scaled picture of the node's subgraph inside the content area, which is the node
     * size minus the group insets and any space taken by the label.
     */
    protected void paintGroupIcon(Flags node, Graphics2D gfx) {
        Node2 executionGraphNode = node.getNode();
        EdgeReconnector hr = lookupRealizer(executionGraphNode.getGraph());
        if (hr == null) return;
        if (!hr.canExpand(executionGraphNode)) return;

        // this will retrieve the subgraph corresponding to the given node
        final GraphView subview = (GraphView) hr.getView(executionGraphNode);

        Insets2 insets = getGroupInsets(node);

        // Area and center of the content region inside the insets; the label switch below may
        // shrink and shift them.
        double h = node.getHeight() - insets.top - insets.bottom;
        double w = node.getWidth() - insets.left - insets.right;

        double px = 0.5d * w + node.getX() + insets.left;
        double py = 0.5d * h + node.getY() + insets.top;

        if (node.getHandleCount() > 0) {
            Label label = node.getLabel();
            if (label.isVisible()) {
                // The label's gap is subtracted only for layout position 1, and the center moves
                // by half the gap so the remaining area stays centered.
                switch (label.getLayoutPosition()) {
                    case 1:
                        // reserve the label's space on the side it is placed on
                        switch (label.getLayoutMode()) {
                            case 102:
                            case 117:
                            case 118:
                                h -= label.getHorizontalGap();
                                py += label.getHorizontalGap() / 2.0d;
                                if (EdgeReconnector.flowState == 0) break;
                                // fall through
                            case 101:
                            case 119:
                            case 120:
                                h -= label.getHorizontalGap();
                                py -= label.getHorizontalGap() / 2.0d;
                                if (EdgeReconnector.flowState == 0) break;
                                // fall through
                            case 115:
                                w -= label.getVerticalGap();
                                px += label.getVerticalGap() / 2.0d;
                                if (EdgeReconnector.flowState == 0) break;
                                // fall through
                            case 116:
                                w -= label.getVerticalGap();
                                px -= label.getVerticalGap() / 2.0d;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Areas of 5 units or less on either side are too small to show the subgraph.
        if (w <= 5d || h <= 5d) return;

        AffineTransform at = gfx.getTransform();
        gfx.translate(px, py);
        Rectangle box = subview.getGraphBounds();
        // A uniform scale fits the subgraph bounds inside w by h without distortion; the translate
        // then centers the bounds on px, py.
        double scale = Math.min(w / box.getWidth(), h / box.getHeight());
        gfx.scale(scale, scale);
        gfx.translate(-box.getCenterX(), -box.getCenterY());

        // check whether the associated group is visible at all at current zoom level
        double s = scale * at.getScaleX();
        Double limit = (Double) gfx.getRenderingHint(RenderHints.SCALE_LIMIT);
        ImagePainter strokedPainter = new ImagePainter();
        if (limit == null || s > limit) {
            strokedPainter.paintFull(gfx, subview); //we paint completely if the limit is below the current zoom level
            // or there is no limit specified
            if (EdgeReconnector.flowState == 0) {
                gfx.setTransform(at);
                return;
            }
        }

        // When the limit is set and full painting was not chosen, the simplified painting is used
        // down to a quarter of the limit; below that nothing is drawn.
        if (4 * s > limit) {
            strokedPainter.paintSimplified(gfx, subview); //simplified painting if the zoom level is below the limit but not below a quarter of it
        }

        gfx.setTransform(at);
    }

  /**
   * Returns the margin used between the group node frame and the group node content.
   *
   * @return {@link SizedNode#getMargin()} for sized nodes and (15,15,15,15) otherwise
   */
  protected Insets2 getGroupInsets(Flags node) {
    if (node instanceof SizedNode) {
      return ((SizedNode) node).getMargin();
    } else {
      // Nodes that are not SizedNodes get a fixed 15 unit margin on every side.
      return new Insets2(15.0, 15.0, 15.0, 15.0);
    }
  }

  /**
   * Returns the expanded icon used for group nodes.
   *
   * @return the expanded icon
   */
  public Icon getExpandedIcon() {
    return expandedIcon;
  }

  /**
   * Changes the expanded icon used for group nodes.
   *
   * @param icon the expanded icon
   */
  public void setExpandedIcon(Icon icon) {
    this.expandedIcon = icon;
  }

  /**
   * Returns the collapsed icon used for group nodes.
   *
   * @return the collapsed icon
   */
  public Icon getCollapsedIcon() {
    return collapsedIcon;
  }

  /**
   * Changes the collapsed icon used for group nodes.
   *
   * @param icon the collapsed icon.
   */
  public void setCollapsedIcon(Icon icon) {
    this.collapsedIcon = icon;
  }

  /**
   * Sets the icons-visible indicator.
   *
   * @param showIcon the indicator whether the icons for group nodes will be shown
   */
  public void setIconsVisible(boolean showIcon) {
    this.iconsVisible = showIcon;
  }

  /**
   * Gets the icons-visible indicator.
   *
   * @return the icons-visible indicator
   */
  public boolean isIconsVisible() {
    return iconsVisible;
  }

  /**
   * Get a label for the current node state (collapsed or expanded group node).
   *
   * @return a label that should be used to decorate the group node in the current state.
   */
  protected Label getStateStyle(Flags node) {
    if (cachedStyle == null) {
      cachedStyle = new Label();
      cachedStyle.setLayoutMode((byte) 117);
      // Layout mode and offset are set only once, when the cached label is first created.
      cachedStyle.setOffset(1.0);
    }
    cachedStyle.setOwner(null);

    if (node instanceof SizedNode) {
      boolean expanded = ((SizedNode) node).getLocked();
      if (expanded) {
        if (cachedStyle.getIcon() != expandedIcon) {
          cachedStyle.setIcon(expandedIcon);
        } else {
          cachedStyle.setOwner(node);
          return cachedStyle;
        }
        if (EdgeReconnector.flowState == 0) {
          cachedStyle.setOwner(node);
          return cachedStyle;
        }
      }
      if (cachedStyle.getIcon() != collapsedIcon) {
        cachedStyle.setIcon(collapsedIcon);
      } else {
        cachedStyle.setOwner(node);
        return cachedStyle;
      }
      if (EdgeReconnector.flowState == 0) {
        cachedStyle.setOwner(node);
        return cachedStyle;
      }
    }
    // Nodes that are not SizedNodes get a state label with no icon.
    if (cachedStyle.getIcon() != null) {
      cachedStyle.setIcon(null);
    }
    cachedStyle.setOwner(node);
    return cachedStyle;
  }

  /**
   * Looks up the registered {@link EdgeReconnector} for the container graph.
   *
   * @param graph the graph to query for the realizer
   */
  protected EdgeReconnector lookupRealizer(Graph graph) {
    return EdgeReconnector.forGraph(graph);
  }

  /**
   * Gets the indicator whether the group icon will be drawn in the nodes' bounds.
   *
   * @return the indicator whether the group icon will be drawn in the nodes' bounds
   */
  public boolean isShowGroupIcon() {
    return showGroupIcon;
  }

  /**
   * Specifies whether the group icon will be drawn in the nodes' bounds.
   *
   * @param showGroupIcon the indicator whether the group icon will be drawn in the nodes' bounds
   */
  public void setShowGroupIcon(boolean showGroupIcon) {
    this.showGroupIcon = showGroupIcon;
  }

  /**
   * Creates an {@link HitInfo2 event handler}
   * for mouse clicks if the event location is on the group
   * node expand/collapse icon.
   */
  public HitInfo2 createClickHandler(Flags node, GraphComponent view, double x, double y, HitInfo ii) {
    // A handler is returned only when the click lands on the state label of a SizedBox; otherwise
    // the result is null.
    if (node instanceof SizedBox) {
      Label label = getStateStyle(node);
      if (label.containsPoint(x, y)) {
        return new GroupClickHandler(node, view) {
          protected boolean containsPoint(Flags node, double x, double y) {
            return getStateStyle(node).containsPoint(x, y);
          }
        };
      }
    }
    return null;
  }

  /**
   * Assigns a custom label style to a {@link SizedBox} whose label still has the default style.
   */
  public void configureGroupStyle(Flags groupNode) {
    if (groupNode instanceof SizedBox) {
      Label s = ((SizedBox) groupNode).getLabel();
      // The style is replaced only while the label still equals the default on every compared
      // property, so custom settings are not overwritten.
      if (s != null && sameStyle(s)) {
        s.setLayoutMode((byte) 102);
        s.setFontSize(16);
        s.setBackground(Color.darkGray);
        s.setForeground(Color.white);
        s.setTextAlign((byte) 2);
        s.setFlags((byte) 1);
        s.setOffset(0.0);
      }
    }
  }

  /**
   * Uses the non-short-circuit & operator, so every getter runs even after the first mismatch.
   * Model, position and user data are compared by class only.
   */
  private boolean sameStyle(Label s) {
    return
            DEFAULT_STYLE.getFontStyle() == s.getFontStyle() &
                    DEFAULT_STYLE.getTextAlign() == s.getTextAlign() &
                    equalsOrSameClass(DEFAULT_STYLE.getBackground(), s.getBackground(), false) &
                    equalsOrSameClass(DEFAULT_STYLE.getBox(), s.getBox(), false) &
                    equalsOrSameClass(DEFAULT_STYLE.getConfigurationName(), s.getConfigurationName(), false) &
                    DEFAULT_STYLE.getVerticalAlign() == s.getVerticalAlign() &
                    DEFAULT_STYLE.getX() == s.getX() &
                    DEFAULT_STYLE.getFontSize2() == s.getFontSize2() &
                    equalsOrSameClass(DEFAULT_STYLE.getFont(), s.getFont(), false) &
                    DEFAULT_STYLE.getHorizontalGap() == s.getHorizontalGap() &
                    DEFAULT_STYLE.getHorizontalAlign() == s.getHorizontalAlign() &
                    equalsOrSameClass(DEFAULT_STYLE.getIcon(), s.getIcon(), false) &
                    equalsOrSameClass(DEFAULT_STYLE.getFontName(), s.getFontName(), false) &
                    DEFAULT_STYLE.getIconGap() == s.getIconGap() &
                    equalsOrSameClass(DEFAULT_STYLE.getInsets(), s.getInsets(), false) &
                    equalsOrSameClass(DEFAULT_STYLE.getModel(), s.getModel(), true) &
                    equalsOrSameClass(DEFAULT_STYLE.getBorderColor(), s.getBorderColor(), false) &
                    DEFAULT_STYLE.getLayoutPosition() == s.getLayoutPosition() &
                    equalsOrSameClass(DEFAULT_STYLE.getPosition(), s.getPosition(), true) &
                    equalsOrSameClass(DEFAULT_STYLE.getLayout(), s.getLayout(), false) &
                    DEFAULT_STYLE.getLayoutMode() == s.getLayoutMode() &
                    DEFAULT_STYLE.getRotation() == s.getRotation() &
                    equalsOrSameClass(DEFAULT_STYLE.getText(), s.getText(), false) &
                    equalsOrSameClass(DEFAULT_STYLE.getForeground(), s.getForeground(), false) &
                    equalsOrSameClass(DEFAULT_STYLE.getLayoutBoundsRaw(), s.getLayoutBoundsRaw(), false) &
                    equalsOrSameClass(DEFAULT_STYLE.getUserData(), s.getUserData(), true) &
                    DEFAULT_STYLE.getIconPosition() == s.getIconPosition() &
                    DEFAULT_STYLE.getVerticalGap() == s.getVerticalGap();
  }

  /**
   * When classes is true the objects' classes are compared instead of the objects; two nulls
   * match.
   */
  private static boolean equalsOrSameClass(Object o1, Object o2, boolean classes) {
    if (classes) {
      if (o1 != null)
        o1 = o1.getClass();
      if (o2 != null)
        o2 = o2.getClass();
    }
    return o1 == o2 || (o1 != null && o1.equals(o2));
  }


  public boolean contains(Flags node, double x, double y) {
    // When the delegate cannot test points, a closed rectangle test on the node bounds is used
    // instead. In either case a hit on a visible label also counts.
    if (delegate instanceof GenericNode.PointTester) {
      if (((GenericNode.PointTester) delegate).contains(node, x, y)) {
        return true;
      }
    } else {
      if (x >= node.getX() && x <= node.getX() + node.getWidth() &&
              y >= node.getY() && y <= node.getY() + node.getHeight()) {
        return true;
      }
    }

    if (node.getHandleCount() > 0) {
      if (node.getLabel().containsPoint(x, y)) {
        return true;
      }
    }
    return false;
  }


  /**
   * This StateModel redirects click events on a group node
   * to the graph component's expand or collapse action.
   */
  public static abstract class GroupClickHandler extends StateModel {

    private final Flags node;
    private final GraphComponent view;

    protected GroupClickHandler(Flags node, GraphComponent view) {
      this.node = node;
      this.view = view;
    }

    public boolean mousePressed(PointerEvent e) {
      return containsPoint(node, e.getX(), e.getY());
    }

    public void mouseClicked(PointerEvent e) {
      // A click outside the icon deselects this handler.
      if (!containsPoint(node, e.getX(), e.getY())) {
        deselect();
        return;
      }
      if (e.getId() == MouseEvent.MOUSE_CLICKED) {
        Node2 n = node.getNode();
        if(null== n ||null== n.getGraph())return;
        EdgeReconnector hr = EdgeReconnector.forGraph(view.getModel());
        // The expand action is tried before collapse.
        if (hr != null && hr.isApplicable(n.getGraph())) {
          if (hr.canExpand(n)) {
            runExpand(n, hr);
            if (EdgeReconnector.flowState == 0)return;
          }
          if (hr.canCollapse(n)) {
            runCollapse(n, hr);
          }
        }
      }
    }

    protected abstract boolean containsPoint(Flags node, double x, double y);

    /**
     * Gets the expand action from the graph component and runs it.
     */
    protected void runExpand(Node2 node, EdgeReconnector hr) {
      performAction(node, ActionMapFactory.EXPAND_GROUP, view);
    }

    /**
     * Gets the collapse action from the graph component and runs it.
     */
    protected void runCollapse(Node2 node, EdgeReconnector hr) {
      performAction(node, ActionMapFactory.COLLAPSE_GROUP, view);
    }

    /**
     * @param node the node to expand or collapse
     * @param key  the action key
     * @param view the graph view to use
     */
    private static void performAction(Node2 node, Object key, GraphComponent view) {
      Action a = findAction(key, view);
      // The node is made the only selected node before the action runs, since the action is given
      // no node.
      if (a != null) {
        if (node != null) {
          GraphView g = view.getModel();
          g.unselectAll();
          g.setNodeSelected(node, true);
        }
        a.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_FIRST, ""));
      }
    }

    private static Action findAction(Object key, GraphComponent view) {
      // Actions are looked up in the canvas's ActionMap first; if none is found, a new map is
      // built from ActionMapFactory for each lookup.
      ActionMap map = view.getCanvasComponentJ().getActionMap();
      if (map != null) {
        Action a = map.get(key);
        if (a != null) return a;
      }
      return new ActionMapFactory(view).createActionMap().get(key);
    }

  }

  /**
   * Settable opacity for decorations.
   *
   */
  public static final class GroupOpacity {
    private float opacity;

    public float getOpacity() {
      return opacity;
    }

    /**
     * Values are clamped to the range 0 to 1.
     */
    public void setOpacity(float opacity) {
      if (opacity < 0) {
        this.opacity = 0;
        if (EdgeReconnector.flowState == 0) return;
      }
      if (opacity > 1) {
        this.opacity = 1;
        if (EdgeReconnector.flowState == 0) return;
      }
      this.opacity = opacity;
    }
  }

}
