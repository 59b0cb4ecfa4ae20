package app.layout;

import app.geom.Point2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;

/**
 * Layout stage that keeps a set of nodes in place. The nodes are selected
 * using a {@link app.linked.DataProvider} registered with {@link #FIXED_NODE_KEY}
 * which returns <code>true</code> for all nodes that are supposed to keep their
 * location. The stage records a reference point of the bounds of those nodes
 * before the run of the core layouter and, after the layout, moves the whole
 * graph by the difference.
 */
public class FixedNodeLayoutStage extends AbstractLayouter {

  /**
   * Reference point is the center of the fixed nodes' bounds; this is the default.
   */
  public final static byte POLICY_CENTER = 1;

  /**
   * Reference point is the top left corner of the fixed nodes' bounds.
   */
  public final static byte POLICY_TOP_LEFT = 2;

  private boolean fixLabelsInPlace;

  private boolean fixLabelPositions;

  private byte policy = POLICY_CENTER;

  public static final Object FIXED_NODE_KEY
          = "y.layout.FixNodeLayoutStage.FIXED_NODE_DPKEY";


  /**
   * Creates a new instance of FixedNodeLayoutStage.
   */
  public FixedNodeLayoutStage() {
  }

  /**
   * Creates a new instance of FixedNodeLayoutStage.
   */
  public FixedNodeLayoutStage(Layouter l) {
    super(l);
  }

  /**
   * Gets the current bounds policy.
   */
  public byte getPolicy() {
    return policy;
  }

  /**
   * Sets the current policy for the bounds calculation.
   */
  public void setPolicy(byte policy) {
    switch (policy) {
      case POLICY_CENTER:
      case POLICY_TOP_LEFT:
        this.policy = policy;
        return;

      default:
        throw new IllegalArgumentException("Invalid policy: " + policy);
    }
  }

  public boolean isFixLabelsInPlace() {
    return fixLabelsInPlace;
  }

  /**
   * When set to <code>true</code>, the edges whose end nodes are both fixed
   * are included in the bounds computation of the fixed nodes. The default is
   * <code>false</code>.
   */
  public void setFixLabelsInPlace(boolean fixLabelsInPlace) {
    this.fixLabelsInPlace = fixLabelsInPlace;
  }

  public boolean isFixLabelPositions() {
    return fixLabelPositions;
  }

  /**
   * Sets the flag that is passed on to the bounds computation of the fixed
   * nodes and edges. The default is <code>false</code>.
   */
  public void setFixLabelPositions(boolean fixLabelPositions) {
    this.fixLabelPositions = fixLabelPositions;
  }


  public boolean canLayout(Diagram graph) {
    return isLayoutable(graph);
  }

  /**
   * Fix certain nodes locations and call the internal layout algorithm.
   * After the internal layout algorithm is done, the graph is moved so that
   * the fixed nodes get back to their former location.
   * <p>
   * A calling client has to map a key on every node where value
   * <code>true</code> indicates that the location of this node is to be fixed.
   * </p>
   */
  public void doLayout(Diagram graph) {
    // get nodes that need to be fixed
    DataProvider fixed = graph.getDataProvider(FIXED_NODE_KEY);
    // Without a provider nothing is fixed and the graph is not moved afterwards.
    if (fixed == null) {
      runLayouter(graph);
      return;
    }
    ElementList nodeGroup = new ElementList();

    // fill this nodegroup with nodes from the node map
    for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
      Node3 node = nc.node();
      if (fixed.getBoolean(node)) {
        nodeGroup.add(node);
      }
    }

    // get bounds before layout
    Point2 before = getFixedPoint(graph, nodeGroup);
    // layout graph
    runLayouter(graph);

    // get bounds after layout
    Point2 after = getFixedPoint(graph, nodeGroup);


    // Null when no node is fixed: getBounds then returns a rectangle of width -1, which toPoint
    // maps to null.
    if ((before == null) || (after == null)) {
      // if no bounds available
      return;
    } else {
      // move everything back so that the fixed nodes keep their location
      double dx = before.getX() - after.getX();
      double dy = before.getY() - after.getY();
      EdgeRouter.moveNodesWithEdges(graph, graph.nodeCursor(), dx, dy);
    }
  }

  /**
   * Calculate the location of a point of a nodeGroup using policy of
   * this instance.
   */
  protected Point2 getFixedPoint(Diagram graph, ElementList nodeGroup) {
    return toPoint(getBounds(graph, nodeGroup));
  }

  /**
   * Convert to a point, using policy of this instance.
   */
  protected Point2 toPoint(Rectangle2D bounds) {
    // A negative width or height is the empty-group marker from getBounds.
    if (bounds == null || bounds.getWidth() < 0 || bounds.getHeight() < 0) {
      return null;
    }
    byte policy = getPolicy();
    switch (policy) {
      case POLICY_TOP_LEFT:
        return new Point2(bounds.getX(), bounds.getY());
      case POLICY_CENTER:
        return new Point2(bounds.getCenterX(), bounds.getCenterY());
      // Only reachable if getPolicy is overridden, since setPolicy accepts just the two policies.
      default:
        throw new IllegalArgumentException("Invalid policy: " + policy);
    }
  }

  /**
   * Calculate the bounds union for a group of nodes.
   * <p>
   * If fixLabelsInPlace is set, the edges whose end nodes both belong to the
   * group are included in the bounds computation.
   * </p>
   */
  protected Rectangle2D getBounds(Diagram graph, ElementList nodeGroup) {


    if (nodeGroup.isEmpty()) {
      // Width and height -1 mark an empty group; toPoint turns this into null.
      return new Rectangle2D.Double(0.0, 0.0, -1.0, -1.0);
    }

    EdgeList edgeGroup = new EdgeList();

    if (isFixLabelsInPlace()) {
      // get edges between the nodes of the group
      HashSet nodes = new HashSet(nodeGroup);
      HashSet mark = new HashSet();
      for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
        Edge ce = ec.current();
        if (mark.add(ce)) {
          // ce: edge with both end nodes fixed
          if (nodes.contains(ce.source()) && nodes.contains(ce.target())) {
            edgeGroup.add(ce);
          }
        }
      }
    }

    // get complete bounds
    return EdgeRouter.boundsWithLabels(graph,
            nodeGroup.cursor(),
            edgeGroup.cursor(),
            isFixLabelPositions());
  }
}
