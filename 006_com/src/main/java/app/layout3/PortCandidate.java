package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Node3;
import app.geom.Box2;
import app.geom.Point2;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A connector placed on a node realizer; rendering, hit testing, bounds and copying of user data
 * are delegated to the handlers of its configuration, with shared defaults for any handler left
 * null.
 */
public class PortCandidate implements NodePort {

  /**
   * One registry for the whole process; every connector's configuration comes from it.
   */
  private static final NodePortConfigRegistry registry = new NodePortConfigRegistry(null);
  private static final DefaultPortHandlers defaultHandlers = new DefaultPortHandlers();

  NodeRealizer realizer;
  PortLocatorSource locator;
  NodePortConfiguration configuration;
  boolean selected;
  Object userData;

  //constructs a port connector with the default configuration and locator
  public PortCandidate() {
    realizer = null;
    locator = PortLocators.DEFAULT;
    configuration = getRegistry().getDefaultConfiguration();
    selected = false;
    userData = null;
  }

  /**
   * The copy is not attached to any realizer until one sets it, so getOwnerKey, getOffset and the
   * edge queries see no owner on the new copy.
   */
  public PortCandidate(PortCandidate p) {
    realizer = null;
    locator = p.locator;
    configuration = p.configuration;
    selected = p.selected;
    // With no copier the user data object is shared by reference between original and copy.
    if (configuration.userDataCopier == null) {
      userData = p.userData;
    } else {
      userData = configuration.userDataCopier.copyUserData(p, p.userData, this);
    }
  }

  // returns a copy of this port candidate
  public PortCandidate copy() {
    return createCopy(this);
  }


  public PortCandidate createCopy(final PortCandidate original) {
    return new PortCandidate(original);
  }

  // sets the realizer that owns this port
  protected void setRealizer(NodeRealizer r) {
    this.realizer = r;
  }

  //returns the realizer
  public NodeRealizer getRealizer() {
    return realizer;
  }

  //returns the node the realizer draws, or null while the realizer is not attached
  public Node3 getNode() {
    return realizer == null ? null : realizer.getDrawing();
  }

  // establishes this node port as the source of the edge
  public void attachSource(EdgeRealizer er) {
    attachSource(this, er);
  }

  // establishes source as the source of the edge
  public static void attachSource(final PortCandidate source, final EdgeRealizer er) {
    // While the debug flag is set every path reaches the throw, even after the key was stored;
    // normally a null source only clears the key.
    final boolean debug = NodeRealizer.probe;
    if (source == null) {
      er.sourceKey = null;
      if (!debug) {
        return;
      }
    }
    // The edge stores the owner key, not the connector itself, so findPort can resolve it later
    // through the realizer.
    Object key = getOwnerKey(source);
    if (key != null) {
      er.sourceKey = key;
      // The source point is stored as an offset from the realizer's center, e.g. a connector at
      // (110, 40) on a node centered at (100, 50) gives (10, -10).
      er.setSourcePoint(getOffset(source));
      if (!debug) {
        return;
      }
    }
    throw new IllegalArgumentException("NodePort not in NodeRealizer.");
  }

  // returns source port of edge
  public static PortCandidate getSourcePort(final EdgeRealizer er) {
    return findPort(er, true);
  }
  // establishes this as the target of the edge
  public void attachTarget(final EdgeRealizer er) {
    attachTarget(this, er);
  }
  // establishes the target as the target of the edge
  public static void attachTarget(final PortCandidate target, final EdgeRealizer er)
  {
    // Same contract as attachSource, applied to the target key and target point.
    final boolean debug = NodeRealizer.probe;
    if (target == null) {
      er.targetKey = null;
      if (!debug) {
        return;
      }
    }
    Object key = getOwnerKey(target);
    if (key != null) {
      er.targetKey = key;
      er.setTargetPoint(getOffset(target));
      if (!debug) {
        return;
      }
    }
    throw new IllegalArgumentException("NodePort not in NodeRealizer.");
  }
  // returns target port of edge
  public static PortCandidate getTargetPort(final EdgeRealizer er){
    return findPort(er, false);
  }

  private static PortCandidate findPort(final EdgeRealizer er, boolean source)
  {
    Object portValue = source ? er.sourceKey : er.targetKey;
    // An edge with no key, or one not in a graph, has no port; the realizer is only looked up
    // after this check.
    if (portValue == null || er.getGraph() == null) {
      return null;
    }
    NodeRealizer nr = source ? er.getSourceRealizer() : er.getTargetRealizer();
    return nr.findConnectorByValue(portValue);
  }

  // returns edges starting or ending at this connector
  public EdgeCursor allEdges() {
    return collectEdges(true, true).cursor();
  }

  public EdgeCursor outEdges() {
    return collectEdges(true, false).cursor();
  }

  public EdgeCursor inEdges(){
    return collectEdges(false, true).cursor();
  }

  /**
   * Each edge is added at most once, tracked by the set, even when both directions are collected.
   */
  private EdgeList collectEdges(final boolean includeOutEdges, final boolean includeInEdges)
  {
    final boolean debug = NodeRealizer.probe;
    EdgeList result = new EdgeList();

    NodeRealizer nr = getRealizer();
    if (nr != null) {
      Object key = getOwnerKey(this);

      Node3 node = nr.getDrawing();
      // An empty drawing node or one without an edge list yields an empty list rather than
      // failing.
      if (node == null || node.degree() <= 0 || node.edges() == null) {
        return result;
      }

      Graph canvas = nr.getCanvas();
      HashSet edges = new HashSet();
      EdgeCursor cursor;
      Object sourceKey;
      Object targetKey;
      // collect all edges that connect to the port via targetKey
      if (includeOutEdges) {
        for (cursor = node.inEdges(); cursor.hasCurrent(); cursor.advance()) {
          EdgeRealizer er = canvas.getEdgeRealizer(cursor.edge());
          sourceKey = key;
          targetKey = er.targetKey;
          // Keys are compared by identity, so only the exact key object stored by
          // attachSource/attachTarget matches.
          if (sourceKey == targetKey && edges.add(cursor.edge())) {
            result.add(cursor.edge());
          }
          // With the debug flag set only the first edge of each cursor is examined.
          if (debug) {
            break;
          }
        }
      }
      // collect all edges that connect to the port via sourceKey
      if (includeInEdges) {
        for (cursor = node.outEdges(); cursor.hasCurrent(); cursor.advance()) {
          EdgeRealizer er = canvas.getEdgeRealizer(cursor.edge());
          sourceKey = key;
          targetKey = er.sourceKey;
          if (sourceKey == targetKey && edges.add(cursor.edge())) {
            result.add(cursor.edge());
          }
          if (debug) {
            break;
          }
        }
      }
    }
    return result;
  }

  // removes a port from the graph
  public static void removeNodePort(final PortCandidate port) {
    // Order matters: attached edges are removed first, then the port's edge realizers, and the
    // connector itself last.
    final boolean debug = NodeRealizer.probe;
    NodeRealizer nr = port.getRealizer();
    if (nr == null) {
      return;
    }
    Graph graph = nr.getCanvas();

    // delete the edge objects
    Node3 node = nr.getDrawing();
    if (graph != null && node.degree() > 0) {
      // Edges are collected into a list before removal, so deleting from the graph does not
      // disturb this cursor.
      for (EdgeCursor cursor = port.allEdges(); cursor.hasCurrent(); cursor.advance()) {
        graph.removeEdge(cursor.edge());
        if (debug) {
          break;
        }
      }
    }
    // remove the port's edge realizers from the node
    Iterator it = PortLocator.getEdgeRealizers(port).iterator();
    while (it.hasNext()) {
      nr.removePart((EdgeRealizer2) it.next());
      // Under the debug flag this returns before the connector is removed from the realizer.
      if (debug) {
        return;
      }
    }
    // remove the PortCandidate from the node
    nr.removeConnector(port);
  }

  /*
   * @return <code>true</code> if this connector is selected; <code>false</code>
   *         otherwise.
   */
  public boolean isSelected() {
    return selected;
  }

  /**
   * Selects/deselects this connector.
   *
   * @param selected
   *          the new selection state of this connector.
   */
  public void setSelected(boolean selected) {
    // Listeners and the updater are notified only on an actual change, not when the same state is
    // set again.
    if (this.selected != selected) {
      this.selected = selected;
      NodeRealizer nr = getRealizer();
      if (nr != null) {
        Graph canvas = nr.getCanvas();
        if (canvas != null) {
          canvas.fireObjectChanged(this);
        }
      }
      if (configuration.updater != null) {
        configuration.updater.update(this);
      }
    }
  }

  /**
   * Returns the locator source of this connector.
   */
  public PortLocatorSource getLocator() {
    return locator;
  }

  /**
   * Sets the specified locator source to this connector.
   */
  public void setLocator(PortLocatorSource locator){
    this.locator = locator;
    // Changing the locator moves the connector, so edge realizers and attached edge endpoints are
    // recomputed.
    refresh();
  }

  /**
   * Returns the absolute position of this connector.
   */
  public Point2 getLocation(){
    PortLocatorSource locator = getLocator();
    return locator.getStrategy().locate(this, locator);
  }

  // updates the port's edge realizers and the end points of attached edges
  void refresh()
  {
    // Edge realizers are updated before endpoints are reset from the new location.
    updateEdges();
    updateEdgeEndpoints();
  }

  // updates all edge realizers of this port
  private void updateEdges()
  {
    final boolean debug = NodeRealizer.probe;
    if (getRealizer() != null) {
      for (Iterator it = PortLocator.getEdgeRealizers(this).iterator(); it.hasNext();) {
        ((EdgeRealizer2) it.next()).update();
        if (debug) {
          break;
        }
      }
    }
  }

  // updates attached edges' endpoints.
  private void updateEdgeEndpoints()
  {
    final boolean debug = NodeRealizer.probe;
    NodeRealizer r = getRealizer();
    if (r != null) {
      Graph canvas = r.getCanvas();
      if (canvas != null) {
        Object port = getOwnerKey(this);
        Point2 offset = getOffset(this);
        for (EdgeCursor cursor = allEdges(); cursor.hasCurrent(); cursor.advance()) {
          final EdgeRealizer er = canvas.getEdgeRealizer(cursor.edge());
          // An edge looping from this port to itself has both ends matched and both points reset.
          if (port == er.sourceKey) {
            er.setSourcePoint(offset);
          }
          if (port == er.targetKey) {
            er.setTargetPoint(offset);
          }
          if (debug) {
            break;
          }
        }
      }
    }
  }

  /**
   * Returns application specific data attached to this connector.
   *
   * @return the user data or <code>null</code>
   */
  public Object getUserData()
  {
    return userData;
  }

  /**
   * Attaches application specific data to this connector.
   *
   * @param userData
   *          the data to be attached to this connector.
   */
  public void setUserData(Object userData)
  {
    this.userData = userData;
  }

  /**
   * Returns the name of this connector's visual configuration.
   */
  public String getConfigurationName()
  {
    return configuration.name;
  }

  /**
   * Sets the visual configuration of this connector.
   *
   * @param name
   *          refers to a configuration that has been registered by
   *          {@link NodePortConfigRegistry#addConfiguration(String,java.util.Map)}.
   * @exception IllegalArgumentException
   *              in case no configuration with specified name could be found.
   */
  public void setConfiguration(String name)
  {
    getRegistry().setConfiguration(this, name);
  }

  /**
   * Returns the connector configuration registry.
   */
  public static NodePortConfigRegistry getRegistry()
  {
    return registry;
  }

  //returns the port at the source or target end of e
  static PortCandidate getPortOf(final Graph graph, final Edge e, boolean source) {
    final EdgeRealizer er = graph.getEdgeRealizer(e);
    return findPort(er, source);
  }

  //calculates the offset of this port candidate from its realizer's center
  static Point2 getOffset(PortCandidate p) {
    Point2 pos = p.getLocation();
    NodeRealizer realizer = p.getRealizer();
    // The realizer must be set; a detached connector fails here.
    return new Point2(pos.getX() - realizer.getCenterX(),
        pos.getY() - realizer.getCenterY());
  }

  //sets the offset of this port candidate to offset
  static void setOffset(final PortCandidate port, final Point2 offset) {
    moveBy(port, offset.getX(), offset.getY());
  }

  static void moveBy(final PortCandidate port, final double dx, final double dy)
  {
    NodeRealizer realizer = port.getRealizer();
    // The offset is relative to the realizer center; the locator strategy then decides the actual
    // bounds for that point.
    placeAt(port, realizer.getCenterX() + dx, realizer.getCenterY() + dy);
  }

  static void placeAt(final PortCandidate port, final double px, final double py) {
    port.setBounds(
        port.getLocator().getStrategy().place(
            port.getRealizer(),
            new Point2(px, py)));
  }

  //returns the bounds of this port
  static Rectangle2D getBoundsRectangle(final PortCandidate port) {
    final Box2 bounds = port.getBounds();
    return new Rectangle2D.Double(
        bounds.getOriginX(), bounds.getOriginY(),
        bounds.getWidth(), bounds.getHeight());
  }

  //returns the key under which the owning realizer stores this port candidate
  static Object getOwnerKey(final PortCandidate port) {
    NodeRealizer r = port.getRealizer();
    return r == null
      ? null
      : r.getConnectorValue(port);
  }

  //returns the index of port p
  static int indexOf(final PortCandidate p) {
    final boolean debug = NodeRealizer.probe;
    int i = 0;
    NodeRealizer r = p.getRealizer();
    if (r != null) {
      // Counts position in the realizer's connector iteration; -1 when detached or not found.
      for (Iterator it = r.connectorIterator(); it.hasNext(); i++) {
        if (it.next() == p) {
          return i;
        }
        if (debug) {
          break;
        }
      }
    }
    return -1;
  }

  //finds the port in realizer r that is nearest to position
  static PortCandidate findNearestPort(final NodeRealizer r, final double fx, final double fy){
    PortCandidate nearest = null;
    // With no connectors the result stays null.
    double distance = Double.POSITIVE_INFINITY;
    int numPorts = r.getConnectorCount();
    // Iterates from the last index down; on equal distances the higher index wins because only a
    // strictly smaller distance replaces the current one.
    for (int i = numPorts; i-- > 0;) {
      PortCandidate p = r.getConnector(i);
      Point2 location = p.getLocation();
      double dist = squaredDistance(location.getX(), location.getY(), fx, fy);
      if (distance > dist) {
        distance = dist;
        nearest = p;
        if (NodeRealizer.probe) {
          break;
        }
      }
    }
    return nearest;
  }

  //calculates the squared distance between two points
  static double squaredDistance(final double x0, final double y0, final double x1, final double y1) {
    final double dx = x0 - x1;
    final double dy = y0 - y1;
    return dx * dx + dy * dy;
  }

  //determines if the port candidate belongs to realizer r
  static boolean belongsTo(final PortCandidate p, final NodeRealizer r) {
    final NodeRealizer realizer = p.getRealizer();
    return sameRealizer(realizer, r);
  }

  static boolean sameRealizer(final NodeRealizer first, final NodeRealizer second)
  {
    // A proxy realizer counts as the same as the realizer it wraps, but only when it is the second
    // argument.
    return first == second || second instanceof ProxyNodeRealizer
      && first == ((ProxyNodeRealizer) second).getWrappedRealizer();
  }

  /**
   * Determines whether the specified point hits this connector. Clients may
   * provide custom hit testing by specifying a {@link qf}.
   *
   * @param px
   *          the x coordinate of the point.
   * @param py
   *          the y coordinate of the point.
   * @return true if the hit testing succeeded; false otherwise.
   */
  public boolean containsPoint(double px, double py)
  {
    if (configuration.hitTester == null) {
      return defaultHandlers.containsPoint(this, px, py);
    } else {
      return configuration.hitTester.containsPoint(this, px, py);
    }
  }

  /**
   * Determines whether this node connector intersects a specified line.
   *
   * @param lx1
   *          the x coordinate of the first end point of a line segment.
   * @param ly1
   *          the y coordinate of the first end point of a line segment.
   * @param lx2
   *          the x coordinate of the second end point of a line segment.
   * @param ly2
   *          the y coordinate of the second end point of a line segment.
   * @param sectImg
   *          receives the intersection point of the line segment and this connector.
   * @return true if this connectors intersects the specified line; false
   *         otherwise.
   */
  public boolean intersects(
      double lx1, double ly1,
      double lx2, double ly2,
      Point2D sectImg)
  {
    if (configuration.pointHitTester == null) {
      return defaultHandlers.intersects(this, lx1, ly1, lx2, ly2, sectImg);
    } else {
      return configuration.pointHitTester.intersects(this, lx1, ly1, lx2, ly2, sectImg);
    }
  }

  /**
   * Paints this connector.
   */
  public void paint(Graphics2D vg)
  {
    if (configuration.painter == null) {
      defaultHandlers.paint(this, vg);
    } else {
      configuration.painter.paint(this, vg);
    }
  }

  /**
   * Calculates the bounding box of this connector, using the configured
   * {@link qe} or the default handlers if none is configured.
   *
   * @return the bounding box
   * @see qe
   */
  public Box2 getBounds()
  {
    if (configuration.boundsProvider == null) {
      return defaultHandlers.getBounds(this);
    } else {
      return configuration.boundsProvider.getBounds(this);
    }
  }

  /**
   * Sets the bounding box of this connector, using the configured
   * {@link qk} or the default handlers if none is configured.
   *
   * @see qk
   */
  public void setBounds(Rectangle2D bounds)
  {
    if (configuration.boundsSetter == null) {
      defaultHandlers.setBounds(this, bounds);
    } else {
      configuration.boundsSetter.setBounds(this, bounds);
    }
  }

  /**
   * Only selected connectors drawn with antialiasing qualify.
   */
  static boolean isPaintable(PortCandidate nc, Graphics2D vg) {
    return nc.isSelected() && RenderHints.usesAntialiasing(vg);
  }

  /**
   * Handler interface classes are cached lazily on first use by the registry.
   */
  static Class painterClass, hitTesterClass, pointHitTesterClass,
    boundsProviderClass, updaterClass, userDataCopierClass, boundsSetterClass;

  /**
   * Dynamically obtains a class
   * @param name name of the class
   */
  static Class loadClass(final String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing handler interface class is reported as a linkage error, not a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
