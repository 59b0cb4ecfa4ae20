/*
 * Routes the edges of a LayoutGraph as a directed layout. prepareLayout installs a private
 * NodeSize copy per edge under EDGE_DATA_KEY. If fewer edges carry target groups than source
 * groups, it flips the graph's bends, label flags, group keys and size dimensions. It then builds
 * per-edge source and target PortData maps, relaxes some of those ports and runs an EdgeLayouter
 * configured through a PortConfigurator. Afterwards it flips back, restores or removes the
 * temporary data and finishes with an OrthogonalPortLayouter. setShowLabels and setLabelsRequired
 * decide whether the own LabelTranslator is registered and whether label placement is on.
 */
package graph.layout.directed;

import graph.centrality.Feature;
import app.linked.TypedStore;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.Graph;
import graph.layout.LabelKeys;
import graph.layout.LabelTranslator;
import app.layout.LayoutGraph;
import graph.layout.LabelLayoutTranslator;
import app.layout.align.FixedNodesStage;
import graph.layout.EdgeLayouter;
import app.layout.PortConstraintKeys;
import app.layout.OrthogonalPortLayouter;
import graph.layout.directed.routing.PortData;
import graph.layout.directed.routing.PortConfigurator;
import graph.layout.BaseLayouter;
import graph.layout.SpacingSettings;
import graph.layout.PortInfo;
import graph.transform.EndpointKey;
import graph.transform.GraphRemover;
import graph.transform.MapFactory;

import java.util.HashMap;
import java.util.Map;

public class DirectedEdgeLayout extends BaseLayouter {
   /**
    * Key of the per-edge NodeSize provider; the static block sets it to
    * DirectedKeys.EDGE_DATA_KEY, the same value WrappedEdgeLayout uses.
    */
   public static final Object EDGE_DATA_KEY;
   /**
    * Key of a per-edge boolean provider; edges reading true get directed port values in
    * setUpEdgePorts and make their whole bend group directed in assignBendGroups.
    */
   public static final Object DIRECTED_EDGE_KEY;
   /**
    * Copied both into the layout config's SpacingSettings in applyLayout and into the
    * PortConfigurator in prepareLayout.
    */
   private int spacing = 20;
   private boolean compact;
   private boolean orthogonal = true;
   /**
    * Together with labelsRequired this decides registration: the translator is registered when
    * either flag is true.
    */
   private boolean showLabels = false;
   private boolean labelsRequired = false;
   private LabelLayoutTranslator labelTranslator = new LabelTranslator();
   /**
    * Created lazily by getDefaultNodeSize and used for every edge that has no size of its own.
    */
   private NodeSize defaultNodeSize;

   /**
    * Starts with edge labels and ports off, and disables the default label translator when it is a
    * FixedNodesStage.
    */
   public DirectedEdgeLayout() {
      this.setEdgeLabelsEnabled(false);
      this.setPortsEnabled(false);
      LabelLayoutTranslator translator = this.getDefaultLabelTranslator();
      if (translator instanceof FixedNodesStage) {
         ((FixedNodesStage)translator).setEnabled(false);
      }

   }

   protected NodeSize createNodeSize() {
      return new NodeSize();
   }

   /**
    * Creates the default through the createNodeSize hook on first use, so a subclass's size type
    * takes effect.
    */
   public NodeSize getDefaultNodeSize() {
      if (this.defaultNodeSize == null) {
         this.defaultNodeSize = this.createNodeSize();
      }

      return this.defaultNodeSize;
   }

   /**
    * Rejecting null keeps a set default from being silently replaced by a fresh one on the next
    * lookup.
    */
   public void setDefaultNodeSize(NodeSize size) {
      if (size == null) {
         throw new NullPointerException();
      } else {
         this.defaultNodeSize = size;
      }
   }

   public void setLabelsRequired(boolean required) {
      this.labelsRequired = required;
      // Re-running setShowLabels with the current flag refreshes translator registration and the
      // translator's flags under the new requirement.
      this.setShowLabels(this.showLabels);
   }

   /**
    * Reports whether the registered LabelTranslator places edge labels; without a LabelTranslator
    * it throws only when labels are required, and otherwise answers false.
    */
   public boolean hasLabelPlacement() {
      LabelLayoutTranslator translator = this.getLabelTranslator();
      if (translator instanceof LabelTranslator) {
         return ((LabelTranslator)translator).hasEdgeLabels();
      } else if (this.labelsRequired) {
         throw new IllegalStateException("No LabelLayoutTranslator registered");
      } else {
         return false;
      }
   }

   public void setShowLabels(boolean show) {
      this.showLabels = show;
      // When labels are shown or required, the own translator is registered and receives
      // showLabels for both edge and node labels, plus labelsRequired; when neither flag is set,
      // label placement is switched off.
      if (this.showLabels || this.labelsRequired) {
         this.registerLabelTranslator(this.labelTranslator);
         LabelLayoutTranslator translator = this.getLabelTranslator();
         if (translator instanceof LabelTranslator) {
            ((LabelTranslator)translator).setEdgeLabels(this.showLabels);
            ((LabelTranslator)translator).setNodeLabels(this.showLabels);
            ((LabelTranslator)translator).setLabelsRequired(this.labelsRequired);
         }

         this.setLabelPlacement(true);
         if (NodeSize.passCount == 0) {
            return;
         }
      }

      this.setLabelPlacement(false);
   }

   public boolean isLabelLayoutValid() {
      // Valid only when the LabelTranslator has node labels and reports its labels valid; a
      // missing LabelTranslator is an error only while labels are shown.
      LabelLayoutTranslator translator = this.getLabelTranslator();
      if (translator instanceof LabelTranslator) {
         return ((LabelTranslator)translator).hasNodeLabels() && ((LabelTranslator)translator).isLabelValid();
      } else if (this.showLabels) {
         throw new IllegalStateException("No LabelLayoutTranslator registered");
      } else {
         return false;
      }
   }

   public int getSpacing() {
      return this.spacing;
   }

   public void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   public boolean isCompact() {
      return this.compact;
   }

   public void setCompact(boolean compact) {
      this.compact = compact;
   }

   public boolean isOrthogonal() {
      return this.orthogonal;
   }

   public void setOrthogonal(boolean orthogonal) {
      this.orthogonal = orthogonal;
   }

   public void applyLayout(LayoutGraph graph) {
      ((SpacingSettings)this.getLayoutConfig()).setSpacing(this.getSpacing());
      super.applyLayout(graph);
   }

   private NodeSize getNodeSizeFor(DataProvider sizes, Edge edge) {
      // Falls back to the shared default both when no provider exists and when the provider has no
      // entry for this edge.
      return sizes != null && sizes.get(edge) != null ? (NodeSize)sizes.get(edge) : this.getDefaultNodeSize();
   }

   protected void prepareLayout(LayoutGraph graph) {
      int pass = NodeSize.passCount;
      // Both maps come from the graph and are released back to it once the EdgeLayouter has run.
      EdgeMap sourcePorts = graph.createEdgeMap();
      EdgeMap targetPorts = graph.createEdgeMap();
      // Kept so the caller's provider can be put back after the temporary copies have served their
      // purpose.
      DataProvider originalSizes = graph.getData(EDGE_DATA_KEY);
      EdgeMap sizes = MapFactory.createEdgeMap();
      EdgeCursor cursor = graph.getEdges();

      // every edge gets its own copy of its node size for the duration of the layout
      while(true) {
         if (cursor.valid()) {
            Edge edge = cursor.current();
            // Edges without their own size share the single default NodeSize, and
            // reverseEdgeDirections swaps width and height per edge. Without the copy, a shared
            // object would be swapped once per edge, and the caller's sizes would be changed.
            sizes.put(edge, this.getNodeSizeFor(originalSizes, edge).copy());
            cursor.next();
            if (pass != 0) {
               break;
            }
            continue;
         }

         // The copies must be installed before any reversal, because reverseEdgeDirections reads
         // its sizes from EDGE_DATA_KEY.
         graph.putData(EDGE_DATA_KEY, sizes);
         break;
      }

      boolean forward = this.isMostlyForward(graph);
      if (!forward) {
         this.reverseEdgeDirections(graph);
      }

      // setUpEdgePorts gives every edge entries in both maps, and the two adjust passes read those
      // entries unchecked, so this order is required.
      this.setUpEdgePorts(graph, sourcePorts, targetPorts);
      this.adjustHorizontalRoutes(graph, sourcePorts, targetPorts);
      this.adjustVerticalRoutes(graph, sourcePorts, targetPorts);
      // The EdgeLayouter reads the ports from these keys; they are removed again right after it
      // runs.
      graph.putData(PortData.SOURCE_PORT_KEY, sourcePorts);
      graph.putData(PortData.TARGET_PORT_KEY, targetPorts);
      PortConfigurator config = new PortConfigurator();
      config.setNodeSize(this.getDefaultNodeSize());
      // Only the presence of the label providers is passed on, not their contents.
      config.setTargetLabelsPresent(graph.getData(LabelKeys.TARGET_LABELS) != null);
      config.setSourceLabelsPresent(graph.getData(LabelKeys.SOURCE_LABELS) != null);
      config.setStartLayer((short)0);
      // Orthogonal routing adds layer 2 to the configurator; non-orthogonal routing adds layer 3
      // instead.
      if (this.orthogonal) {
         config.addLayer((short)2);
         if (pass != 0) {
            config.addLayer((short)3);
         }
      } else {
         config.addLayer((short)3);
      }

      config.setDirected(true);
      config.setCompact(this.isCompact());
      config.setSpacing(this.getSpacing());
      // The constructor byte is 2 when the graph already ran forward and 0 when it was flipped for
      // this layout.
      EdgeLayouter edgeLayouter = new EdgeLayouter(forward ? (byte)2 : (byte)0);
      edgeLayouter.setConfig(config);
      edgeLayouter.applyLayout(graph);
      graph.removeData(PortData.SOURCE_PORT_KEY);
      graph.releaseMap(sourcePorts);
      graph.removeData(PortData.TARGET_PORT_KEY);
      graph.releaseMap(targetPorts);
      // A second reversal restores bend order, label flags, group keys and the width/height of
      // each size copy.
      if (!forward) {
         this.reverseEdgeDirections(graph);
      }

      // The caller's provider goes back in place of the copies; when there was none, the temporary
      // map is removed.
      if (originalSizes != null) {
         graph.putData(EDGE_DATA_KEY, originalSizes);
         if (pass != 0) {
            graph.removeData(EDGE_DATA_KEY);
         }
      } else {
         graph.removeData(EDGE_DATA_KEY);
      }

      OrthogonalPortLayouter portLayouter = new OrthogonalPortLayouter();
      portLayouter.applyLayout(graph);
      // passCount rises only while Graph.passEnabled is set, and it is shared with every class
      // that reads NodeSize.passCount.
      if (Graph.passEnabled) {
         ++pass;
         NodeSize.passCount = pass;
      }

   }

   /**
    * Mirrors the graph in place, so a second call undoes the first. Each edge's bend list is
    * reversed and written back, and the side and direction flags of its source-label PortInfo
    * entries are swapped. The source and target group providers then trade keys, and each edge's
    * NodeSize has width and height swapped. The EDGE_DATA_KEY provider must be present, because
    * the last loop calls get on it without a null check.
    */
   void reverseEdgeDirections(LayoutGraph graph) {
      int pass = NodeSize.passCount;
      DataProvider sourceLabels = graph.getData(LabelKeys.SOURCE_LABELS);
      EdgeCursor cursor = graph.getEdges();
      DataProvider groups;

      while(true) {
         if (cursor.valid()) {
            Edge edge = cursor.current();
            ChainList bends = graph.getBends(edge);
            graph.getData(edge);
            bends.reverse();
            // The reversed list must be written back with setBends for the new bend order to reach
            // the graph.
            graph.setBends(edge, bends);
            groups = sourceLabels;
            if (pass != 0) {
               break;
            }

            if (groups != null) {
               PortInfo[] infos = (PortInfo[])sourceLabels.get(edge);
               if (infos != null) {
                  // swap the values 1 and 2 of the low flag bits and 16 and 32 of the middle flag bits
                  for(int i = 0; i < infos.length; ++i) {
                     PortInfo info = infos[i];
                     // Example: flags 17 give side 1 and direction 16, which become 2 and 32, so
                     // the new flags are 34; a side of 3 or a direction of 8 passes through
                     // unchanged.
                     int side = info.getFlags() & 7;
                     if (side == 1) {
                        side = 2;
                     } else if (side == 2) {
                        side = 1;
                     }

                     int direction = info.getFlags() & 56;
                     if (direction == 16) {
                        direction = 32;
                     } else if (direction == 32) {
                        direction = 16;
                     }

                     // Only bits inside the masks 7 and 56 are carried into the new flags, so the
                     // bits for 64 and 128 end up cleared.
                     info.setFlags((byte)(side | direction));
                     if (pass != 0) {
                        break;
                     }
                  }
               }
            }

            cursor.next();
            if (pass == 0) {
               continue;
            }
         }

         groups = graph.getData(PortConstraintKeys.sourceGroupKey);
         break;
      }

      // The source provider is saved first so the two keys can trade places without losing one.
      DataProvider sourceGroups = groups;
      graph.putData(PortConstraintKeys.sourceGroupKey, graph.getData(PortConstraintKeys.targetGroupKey));
      graph.putData(PortConstraintKeys.targetGroupKey, sourceGroups);
      DataProvider sizes = graph.getData(EDGE_DATA_KEY);

      for(cursor = graph.getEdges(); cursor.valid(); cursor.next()) {
         // These are the per-edge copies that prepareLayout installed, so the swap leaves the
         // caller's sizes untouched.
         NodeSize size = (NodeSize)sizes.get(cursor.current());
         if (size != null) {
            swapDimensions(size);
         }

         if (pass != 0) {
            break;
         }
      }

   }

   private static void swapDimensions(NodeSize size) {
      // Depth is left as it is; only the two planar dimensions trade places.
      double width = size.getWidth();
      size.setWidth(size.getHeight());
      size.setHeight(width);
   }

   /**
    * Relaxes the ports of edges that run toward higher-ranked nodes. Edges with neither port
    * active are first hidden through the remover. The remaining nodes are ranked with
    * Feature.rankNodes. Every active port on an edge whose source rank is below its target rank is
    * replaced by a copy that keeps the first two values but has third value 1 and the flag false.
    * Replacements are keyed by the original PortData object, so edges that share a port also share
    * its replacement.
    */
   void adjustHorizontalRoutes(LayoutGraph graph, EdgeMap sourcePorts, EdgeMap targetPorts) {
      int pass = NodeSize.passCount;
      GraphRemover remover = new GraphRemover(graph);
      EdgeCursor cursor = graph.getEdges();
      int count;

      // hide the edges whose ports are both inactive
      while(true) {
         if (cursor.valid()) {
            PortData sourcePort = (PortData)sourcePorts.get(cursor.current());
            PortData targetPort = (PortData)targetPorts.get(cursor.current());
            // Assumes both maps hold a port for every edge, which setUpEdgePorts guarantees.
            count = sourcePort.isActive() ? 1 : 0;
            if (pass != 0) {
               break;
            }

            if (count == 0 && !targetPort.isActive()) {
               remover.removeEdge(cursor.current());
            }

            cursor.next();
            if (pass == 0) {
               continue;
            }
         }

         count = graph.getNodeCount();
         break;
      }

      // Indexed by node index, so every node index must stay below getNodeCount.
      int[] ranks = new int[count];
      Feature.rankNodes(graph, ranks);
      Map replacements = new HashMap();

      for(cursor = graph.getEdges(); cursor.valid(); cursor.next()) {
         Edge edge = cursor.current();
         int sourceRank = ranks[edge.source().index()];
         if (pass != 0) {
            break;
         }

         // Example: source rank 0 and target rank 2 lead to replacement; equal ranks or a source
         // ranked above its target keep their ports.
         if (sourceRank < ranks[edge.target().index()]) {
            PortData port = (PortData)sourcePorts.get(cursor.current());
            // The null check makes the first edge that meets a shared port create its replacement,
            // and later edges reuse that replacement.
            if ((PortData)replacements.get(port) == null && port.isActive()) {
               replacements.put(port, new PortData(port.getFirst(), port.getSecond(), (short)1, false, (short)1));
            }

            port = (PortData)targetPorts.get(cursor.current());
            if ((PortData)replacements.get(port) == null && port.isActive()) {
               replacements.put(port, new PortData(port.getFirst(), port.getSecond(), (short)1, false, (short)1));
            }
         }
      }

      // The maps are rewritten in a separate loop only after all replacements are known, so every
      // edge that holds a shared port gets the same new object whatever the edge order.
      for(cursor = graph.getEdges(); cursor.valid(); cursor.next()) {
         Edge edge = cursor.current();
         PortData port = (PortData)sourcePorts.get(edge);
         if (pass != 0) {
            return;
         }

         if (port != null && replacements.containsKey(port)) {
            sourcePorts.put(edge, (PortData)replacements.get(port));
         }

         port = (PortData)targetPorts.get(edge);
         if (port != null && replacements.containsKey(port)) {
            targetPorts.put(edge, (PortData)replacements.get(port));
         }
      }

      remover.flushPending();
   }

   /**
    * Gives only one edge per target node a strict port. Edges with neither port strict are first
    * hidden. The first remaining edge in cursor order that enters each node is marked. Every
    * strict port on any other edge is replaced by a copy that keeps the first three values but
    * clears the flag. Example: for incoming edges e1, e2, e3 of one node, e1 keeps its ports while
    * the strict ports of e2 and e3 are replaced.
    */
   void adjustVerticalRoutes(LayoutGraph graph, EdgeMap sourcePorts, EdgeMap targetPorts) {
      int pass = NodeSize.passCount;
      GraphRemover remover = new GraphRemover(graph);
      EdgeCursor cursor = graph.getEdges();
      int count;

      // hide the edges whose ports are both not strict
      while(true) {
         if (cursor.valid()) {
            PortData sourcePort = (PortData)sourcePorts.get(cursor.current());
            PortData targetPort = (PortData)targetPorts.get(cursor.current());
            count = sourcePort.isStrict() ? 1 : 0;
            if (pass != 0) {
               break;
            }

            if (count == 0 && !targetPort.isStrict()) {
               remover.removeEdge(cursor.current());
            }

            cursor.next();
            if (pass == 0) {
               continue;
            }
         }

         count = graph.getEdgeCount();
         break;
      }

      // The edge flags are sized by edge count and the node flags by node capacity, which bounds
      // node indices.
      EdgeMap firstIncoming = MapFactory.createEdgeMap(new boolean[count]);
      TypedStore reached = MapFactory.createNodeMap(new boolean[graph.getNodeCapacity()]);

      // mark the first edge entering each node
      for(cursor = graph.getEdges(); cursor.valid(); cursor.next()) {
         Edge edge = cursor.current();
         if (!reached.getBoolean(edge.target())) {
            firstIncoming.setBoolean(edge, true);
            reached.setBoolean(edge.target(), true);
         }

         if (pass != 0) {
            break;
         }
      }

      Map replacements = new HashMap();

      for(cursor = graph.getEdges(); cursor.valid(); cursor.next()) {
         boolean first = firstIncoming.getBoolean(cursor.current());
         if (pass != 0) {
            break;
         }

         if (!first) {
            PortData port = (PortData)sourcePorts.get(cursor.current());
            if ((PortData)replacements.get(port) == null && port.isStrict()) {
               replacements.put(port, new PortData(port.getFirst(), port.getSecond(), port.getThird(), false, (short)1));
            }

            port = (PortData)targetPorts.get(cursor.current());
            if ((PortData)replacements.get(port) == null && port.isStrict()) {
               replacements.put(port, new PortData(port.getFirst(), port.getSecond(), port.getThird(), false, (short)1));
            }
         }
      }

      for(cursor = graph.getEdges(); cursor.valid(); cursor.next()) {
         Edge edge = cursor.current();
         PortData port = (PortData)sourcePorts.get(edge);
         if (pass != 0) {
            return;
         }

         if (port != null && replacements.containsKey(port)) {
            sourcePorts.put(edge, (PortData)replacements.get(port));
         }

         port = (PortData)targetPorts.get(edge);
         if (port != null && replacements.containsKey(port)) {
            targetPorts.put(edge, (PortData)replacements.get(port));
         }
      }

      remover.flushPending();
   }

   private void setUpEdgePorts(LayoutGraph graph, EdgeMap sourcePorts, EdgeMap targetPorts) {
      // Each edge first gets one PortData object placed in both maps: values 1, 2, 2 when
      // DIRECTED_EDGE_KEY marks it, and 0, 2, 1 otherwise. Because the object is shared, the
      // adjust passes replace both ends with a single replacement.
      int pass = NodeSize.passCount;
      DataProvider directedEdges = graph.getData(DIRECTED_EDGE_KEY);
      DataProvider sourceGroups = graph.getData(PortConstraintKeys.sourceGroupKey);
      DataProvider targetGroups = graph.getData(PortConstraintKeys.targetGroupKey);

      for(EdgeCursor cursor = graph.getEdges(); cursor.valid(); cursor.next()) {
         Edge edge = cursor.current();
         if (pass != 0) {
            return;
         }

         assign: {
            if (directedEdges != null && directedEdges.getBoolean(edge)) {
               PortData directed = new PortData((short)1, (short)2, (short)2, false, (short)1);
               sourcePorts.put(edge, directed);
               targetPorts.put(edge, directed);
               if (pass == 0) {
                  // Leaving the block skips the plain port, so a directed edge keeps the port just
                  // assigned.
                  break assign;
               }
            }

            PortData plain = new PortData((short)0, (short)2, (short)1, false, (short)1);
            sourcePorts.put(edge, plain);
            targetPorts.put(edge, plain);
         }

         if (pass != 0) {
            break;
         }
      }

      // Grouped edges then get shared group ports that override these defaults, source groups in
      // the source map and target groups in the target map.
      this.assignBendGroups(graph, sourceGroups, true, directedEdges, sourcePorts);
      this.assignBendGroups(graph, targetGroups, false, directedEdges, targetPorts);
   }

   // true when at least as many edges carry a target group as a source group
   private boolean isMostlyForward(LayoutGraph graph) {
      int pass = NodeSize.passCount;
      DataProvider sourceGroups = graph.getData(PortConstraintKeys.sourceGroupKey);
      DataProvider targetGroups = graph.getData(PortConstraintKeys.targetGroupKey);
      // No source groups counts as forward; source groups without target groups count as backward.
      // Example: 3 edges with source groups and 3 with target groups give true, while 4 against 3
      // give false.
      if (sourceGroups == null) {
         return true;
      }

      if (targetGroups == null) {
         return false;
      }

      int targetCount = 0;
      int sourceCount = 0;

      for(EdgeCursor cursor = graph.getEdges(); cursor.valid(); cursor.next()) {
         Edge edge = cursor.current();
         if (pass != 0) {
            return false;
         }

         if (sourceGroups.get(edge) != null) {
            ++sourceCount;
         }

         if (targetGroups.get(edge) != null) {
            ++targetCount;
         }

         if (pass != 0) {
            break;
         }
      }

      return targetCount >= sourceCount;
   }

   /**
    * Buckets grouped edges by group value and their shared end node (the source when atSource is
    * set, the target otherwise). Each bucket of two or more edges receives one new PortData shared
    * by all its edges; single-edge buckets keep their port from setUpEdgePorts.
    */
   private void assignBendGroups(Graph graph, DataProvider groups, boolean atSource, DataProvider directedEdges, EdgeMap ports) {
      int pass = NodeSize.passCount;
      if (groups == null) {
         return;
      }

      // bucket the grouped edges by group and shared end node
      Map buckets = new HashMap();
      EdgeCursor cursor = graph.getEdges();

      while(cursor.valid()) {
         Edge edge = cursor.current();
         if (groups != null && groups.get(edge) != null) {
            // An EndpointKey pairs the group value with the end node, so one group value at two
            // different nodes makes two buckets.
            EndpointKey key = new EndpointKey(groups.get(edge), atSource ? edge.source() : edge.target());
            EdgeList bucket = (EdgeList)buckets.get(key);
            if (bucket == null) {
               // The list starts with this edge already in it, so a later edge of the same key is
               // simply added.
               bucket = new EdgeList(edge);
               buckets.put(key, bucket);
               if (pass != 0) {
                  bucket.add(edge);
               }
            } else {
               bucket.add(edge);
            }
         }

         cursor.next();
         if (pass != 0) {
            break;
         }
      }

      for(Object value : buckets.values()) {
         EdgeList bucket = (EdgeList)value;
         if (bucket.size() <= 1) {
            continue;
         }

         boolean hasDirected = false;
         EdgeCursor edges = bucket.cursor();

         while(edges.valid()) {
            // One directed edge is enough to make the port of the whole bucket directed.
            if (directedEdges != null && directedEdges.getBoolean(edges.current())) {
               hasDirected = true;
               if (pass == 0) {
                  break;
               }
            }

            edges.next();
            if (pass != 0) {
               break;
            }
         }

         // Values are 1, 1, 2 for a bucket holding a directed edge and 0, 1, 1 otherwise; the flag
         // is set only on the target side.
         PortData port = new PortData(hasDirected ? (short)1 : 0, (short)1, hasDirected ? (short)2 : 1, !atSource, (short)1);
         edges = bucket.cursor();

         while(edges.valid()) {
            ports.put(edges.current(), port);
            edges.next();
            if (pass != 0) {
               return;
            }
         }
      }
   }

   /**
    * Accepts every graph.
    */
   protected boolean canLayout(LayoutGraph graph) {
      return true;
   }

   static {
      // Sharing DirectedKeys.EDGE_DATA_KEY lets this layout and WrappedEdgeLayout read the same
      // size provider.
      EDGE_DATA_KEY = DirectedKeys.EDGE_DATA_KEY;
      DIRECTED_EDGE_KEY = "#DIRECTED_EDGE_DPKEY";
   }
}
