/*
 * Keeps per-node and per-edge layout records for a LayoutGraph, together with running statistics
 * that forces read: node count, per-axis sums and squared sums of node centres, sums of node
 * weights, and the averages and spreads derived from them. The constructor builds a record for
 * every node and then every edge. advanceIteration recounts the statistics from the records and
 * adds records for edges that have none. Between recounts, LayoutNode keeps the sums current by
 * applying deltas through the static accessors at the bottom, and it reports each move back
 * through fireNodeMoved to registered listeners. applyPositions writes record centres back into
 * the graph's node bounds, and dispose releases both maps.
 */
package layout.force;

import app.layout.LayoutGraph;
import app.layout.NodeBounds;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import java.util.ArrayList;
import java.util.List;

public class ForceDirectedLayouter implements LayoutData {
   /**
    * Equals the default weight every new LayoutNode starts with, which initNodeLayouts also
    * assumes.
    */
   public static final double COOLING_RATE = 0.9;
   /**
    * Incremented once per advanceIteration.
    */
   protected int iterations;
   private int nodeCount;
   private int edgeCount;
   private MutableVector3 center;
   /**
    * Per-axis running sums of node centres; getAverageX/Y/Z divide these by nodeCount.
    */
   private MutableVector3 positionSum;
   /**
    * Per-axis sums of squared coordinates, paired with positionSum for the spread getters.
    */
   private MutableVector3 squaredSum;
   /**
    * Sum and squared sum of node weights, where a node's weight is what LayoutNode.getRadius
    * returns.
    */
   private double weightSum;
   private double squaredWeightSum;
   /**
    * Cached weightSum/nodeCount, refreshed by updateAverageWeight whenever the weight sums change.
    */
   private double averageWeight;
   private LayoutGraph graph;
   private TypedStore nodeLayoutMap;
   private EdgeMap edgeLayoutMap;
   private List listeners;
   // Checked by the layout loops; any non-zero value makes them stop early.
   public static int loopGuard;

   public ForceDirectedLayouter(LayoutGraph graph) {
      this.center = new Point3F();
      this.positionSum = new Point3F();
      this.squaredSum = new Point3F();
      this.listeners = new ArrayList();
      this.graph = graph;
      this.nodeLayoutMap = graph.createNodeMap();
      this.edgeLayoutMap = graph.createEdgeMap();
      // Must run last: building a LayoutNode moves it, which updates positionSum and calls
      // fireNodeMoved, so the sum vectors and the listener list have to exist first.
      this.initialize();
   }

   public void addListener(LayoutListener listener) {
      this.listeners.add(listener);
   }

   public void removeListener(LayoutListener listener) {
      // Removes only the first occurrence; a listener that is not registered is ignored.
      int index = this.listeners.indexOf(listener);
      if (index >= 0) {
         this.listeners.remove(index);
      }
   }

   /**
    * Builds one event and delivers it from a snapshot array, so a listener that adds or removes
    * listeners during delivery does not disturb the loop. No event is built while the list is
    * empty.
    */
   void fireNodeMoved(LayoutState node, double oldX, double oldY, double oldZ, double newX, double newY, double newZ) {
      int guard = loopGuard;
      if (!this.listeners.isEmpty()) {
         LayoutEvent event = new LayoutEvent(this, node, oldX, oldY, oldZ, newX, newY, newZ);
         LayoutListener[] snapshot = new LayoutListener[this.listeners.size()];
         this.listeners.toArray(snapshot);

         for(int i = 0; i < snapshot.length; ++i) {
            snapshot[i].layoutChanged(event);
            if (guard != 0) {
               break;
            }
         }

      }
   }

   private void initNodeLayouts(LayoutGraph graph) {
      int guard = loopGuard;

      for(NodeCursor cursor = graph.nodes(); cursor.hasCurrent(); cursor.next()) {
         Node3 node = cursor.current();
         // Each new record moves itself to its bounds centre, which adds that centre into
         // positionSum.
         this.nodeLayoutMap.setObject(node, this.createNodeLayout(node));
         if (guard != 0) {
            return;
         }

         if (guard != 0) {
            break;
         }
      }

      // Relies on nodeCount having been set by initialize and on every record starting with weight
      // 0.9. For example, 4 nodes give weightSum 3.6, squared sum 3.24 (4 × 0.81) and average
      // weight 0.9.
      this.weightSum = (double)this.nodeCount * 0.9;
      this.squaredWeightSum = 0.81 * (double)this.nodeCount;
      this.updateAverageWeight();
   }

   private void initEdgeLayouts(LayoutGraph graph) {
      int guard = loopGuard;

      for(EdgeCursor cursor = graph.edges(); cursor.hasCurrent(); cursor.next()) {
         Edge edge = cursor.current();
         this.edgeLayoutMap.set(edge, this.createEdgeLayout(edge));
         if (guard != 0) {
            break;
         }
      }

   }

   /**
    * Statistics must come before ensureEdgeLayouts, because updateStatistics creates missing node
    * records and a new LayoutEdge looks up its endpoints' node records.
    */
   protected void advanceIteration() {
      ++this.iterations;
      this.updateStatistics();
      this.ensureEdgeLayouts();
   }

   /**
    * Only edges with no record get one; existing records, and any length set on them, are kept.
    */
   private void ensureEdgeLayouts() {
      int guard = loopGuard;
      this.edgeCount = this.graph.edgeCount();

      for(EdgeCursor cursor = this.graph.edges(); cursor.hasCurrent(); cursor.next()) {
         Edge edge = cursor.current();
         LayoutMetrics existing = (LayoutMetrics)this.edgeLayoutMap.get(edge);
         if (existing == null) {
            LayoutEdge created = this.createEdgeLayout(edge);
            this.edgeLayoutMap.set(edge, created);
         }

         if (guard != 0) {
            break;
         }
      }

   }

   private LayoutEdge createEdgeLayout(Edge edge) {
      return new LayoutEdge(this, edge);
   }

   /**
    * Rebuilds the counts and sums from scratch over the current nodes, creating a record for any
    * node that lacks one.
    */
   private void updateStatistics() {
      int guard = loopGuard;
      this.nodeCount = this.graph.nodeCount();
      this.weightSum = 0.0;
      this.squaredWeightSum = 0.0;
      this.positionSum.zero();
      this.squaredSum.zero();

      for(NodeCursor cursor = this.graph.nodes(); cursor.hasCurrent(); cursor.next()) {
         Node3 node = cursor.current();
         LayoutNode layout = (LayoutNode)this.nodeLayoutMap.getObject(node);
         if (guard != 0) {
            return;
         }

         if (layout == null) {
            layout = this.createNodeLayout(node);
            this.nodeLayoutMap.setObject(node, layout);
         }

         // getRadius on LayoutNode returns its weight field, not its size-based radius.
         double weight = layout.getRadius();
         this.weightSum += weight;
         this.squaredWeightSum += weight * weight;
         Vector2 position = layout.getCenter();
         this.positionSum.set(position);
         double x = position.getX();
         this.squaredSum.setX(this.squaredSum.getX() + x * x);
         double y = position.getY();
         this.squaredSum.setY(this.squaredSum.getY() + y * y);
         double z = position.getZ();
         this.squaredSum.setZ(this.squaredSum.getZ() + z * z);
      }

      this.updateAverageWeight();
   }

   protected LayoutNode createNodeLayout(Node3 node) {
      return new LayoutNode(this, node);
   }

   public int getIterations() {
      return this.iterations;
   }

   public double getWeightSpread() {
      return MathUtil.deviation(this.graph.size(), this.weightSum, this.squaredWeightSum);
   }

   public double getSpreadX() {
      return MathUtil.deviation(this.graph.size(), this.positionSum.getX(), this.squaredSum.getX());
   }

   public double getSpreadY() {
      return MathUtil.deviation(this.graph.size(), this.positionSum.getY(), this.squaredSum.getY());
   }

   public double getSpreadZ() {
      return MathUtil.deviation(this.graph.size(), this.positionSum.getZ(), this.squaredSum.getZ());
   }

   private void updateAverageWeight() {
      // Zero nodes give 0.0 instead of a division by zero. For example, 3 nodes with weightSum 2.4
      // give 0.8.
      this.averageWeight = this.nodeCount > 0 ? this.weightSum / (double)this.nodeCount : 0.0;
   }

   /**
    * Returns the same shared vector on every call and overwrites it each time, so a caller that
    * keeps it will see it change on the next call.
    */
   public Vector2 getCenter() {
      this.center.setX(this.getAverageX());
      this.center.setY(this.getAverageY());
      this.center.setZ(this.getAverageZ());
      return this.center;
   }

   public double getAverageX() {
      return this.nodeCount > 0 ? this.positionSum.getX() / (double)this.nodeCount : 0.0;
   }

   public double getAverageY() {
      return this.nodeCount > 0 ? this.positionSum.getY() / (double)this.nodeCount : 0.0;
   }

   public double getAverageZ() {
      return this.nodeCount > 0 ? this.positionSum.getZ() / (double)this.nodeCount : 0.0;
   }

   public LayoutState getNodeLayout(Node3 node) {
      return (LayoutState)this.nodeLayoutMap.getObject(node);
   }

   public LayoutNode getLayoutNode(Node3 node) {
      return (LayoutNode)this.nodeLayoutMap.getObject(node);
   }

   private void initialize() {
      this.edgeCount = this.graph.edgeCount();
      this.nodeCount = this.graph.nodeCount();
      this.initNodeLayouts(this.graph);
      this.initEdgeLayouts(this.graph);
   }

   /**
    * Expects a record for every graph node. It turns each centre into a top-left corner; for
    * example, centre (100, 40) with size 30×20 puts bounds at (85, 30). The z coordinate is not
    * used.
    */
   public void applyPositions() {
      int guard = loopGuard;

      for(NodeCursor cursor = this.graph.nodes(); cursor.hasCurrent(); cursor.next()) {
         Node3 node = cursor.current();
         LayoutNode layout = this.getLayoutNode(node);
         NodeBounds bounds = this.graph.getBounds(node);
         bounds.setLocation(layout.getX() - bounds.getWidth() / 2.0, layout.getY() - bounds.getHeight() / 2.0);
         if (guard != 0) {
            break;
         }
      }

   }

   int getEdgeCount() {
      return this.edgeCount;
   }

   public LayoutGraph getGraph() {
      return this.graph;
   }

   public double getAverageWeight() {
      return this.averageWeight;
   }

   public int getNodeCount() {
      return this.nodeCount;
   }

   public double getAspectRatio() {
      // The factors of 2 cancel, so this equals spreadY/spreadX; a zero spreadX yields infinity or
      // NaN under double division.
      return this.getSpreadY() * 2.0 / (this.getSpreadX() * 2.0);
   }

   public LayoutMetrics getEdgeLayout(Edge edge) {
      return (LayoutMetrics)this.edgeLayoutMap.get(edge);
   }

   public LayoutEdge getLayoutEdge(Edge edge) {
      return (LayoutEdge)this.edgeLayoutMap.get(edge);
   }

   /**
    * Accepts only the graph this layouter was built with. Afterwards the maps and graph are null,
    * so lookups that use them will fail.
    */
   public void dispose(LayoutGraph graph) {
      if (graph != this.graph) {
         throw new IllegalStateException();
      } else {
         graph.disposeNodeMap(this.nodeLayoutMap);
         this.nodeLayoutMap = null;
         graph.disposeEdgeMap(this.edgeLayoutMap);
         this.edgeLayoutMap = null;
         this.graph = null;
      }
   }

   /**
    * These static accessors let LayoutNode read the graph and apply deltas to the shared sums
    * directly, so a move or weight change updates the statistics without a full recount.
    */
   static LayoutGraph graphOf(ForceDirectedLayouter layouter) {
      return layouter.graph;
   }

   static MutableVector3 positionSumOf(ForceDirectedLayouter layouter) {
      return layouter.positionSum;
   }

   static MutableVector3 squaredSumOf(ForceDirectedLayouter layouter) {
      return layouter.squaredSum;
   }

   static double addWeightSum(ForceDirectedLayouter layouter, double delta) {
      return layouter.weightSum += delta;
   }

   static double addSquaredWeightSum(ForceDirectedLayouter layouter, double delta) {
      return layouter.squaredWeightSum += delta;
   }

   static void recalculateAverageWeight(ForceDirectedLayouter layouter) {
      layouter.updateAverageWeight();
   }
}
