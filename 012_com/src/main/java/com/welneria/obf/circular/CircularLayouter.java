/*
 * Builds a second graph over an input graph: each of its nodes stands for a group of input nodes,
 * and each of its edges stands for a bundle of input edges between two groups. It then derives a
 * tree and child ranks over those group nodes. The group graph is this object itself, so group
 * nodes, edges and maps come from inherited factories, while maps on input nodes come from graph.
 * runLayout fills nodeToGroup, groups and edgeBundles, either by a per-node value (modes 0 and 2)
 * or by layoutComponents (mode 1). It then builds the monitor, the boundary node lists, helper
 * edges (mode 1), the intra-group edge lists and the tree rooted at the largest group. cleanup
 * removes the helper edges from the input graph and disposes two of its maps.
 */
package com.welneria.obf.circular;

import com.welneria.obf.graph.base.CellIterator;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.EdgeList;
import com.welneria.obf.graph.base.EdgeMap;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.Group;
import com.welneria.obf.graph.base.Node;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.graph.base.NodeValueProvider;
import com.welneria.obf.graph.util.ChildOrderer;
import com.welneria.obf.graph.util.ErrorLog;
import com.welneria.obf.graph.util.MapFactory;
import com.welneria.obf.graph.util.Partitioner;
import com.welneria.obf.graph.algo.Components;
import com.welneria.obf.graph.algo.GraphUtils;
import com.welneria.obf.graph.algo.Layering;
import com.welneria.obf.graph.algo.LayoutUtils;
import com.welneria.obf.graph.algo.PathSearch;
import com.welneria.obf.graph.algo.Traversal;
import com.welneria.obf.graph.layout.debug.DebugDialog;
import com.welneria.obf.graph.layout.LayouterBase;

import java.util.Comparator;
import java.util.Hashtable;

class CircularLayouter extends LayouterBase {
   /**
    * Group node to the Group of input nodes it stands for; filled by assignGroupsByValue or
    * layoutComponents.
    */
   private NodeMap groups;
   /**
    * Group node to the Group of its input nodes that are an endpoint of some bundled edge, in
    * first-seen order; built by initGroups.
    */
   private NodeMap nodeLists;
   /**
    * Input node to its group node; created on the input graph at the start of runLayout and
    * disposed in cleanup, so getGroupOf only answers between those calls.
    */
   private NodeMap nodeToGroup;
   /**
    * Group node to the EdgeList of input edges kept inside that group; created lazily by
    * computeGroupEdges.
    */
   private NodeMap groupEdges;
   /**
    * Input nodes already appended to a nodeLists entry, so each is added once.
    */
   private NodeMap visitedNodes;
   /**
    * Group edge to the EdgeList of input edges it stands for; the list size drives the weights in
    * layoutByWeight and the chaining in computeEdgeOrder.
    */
   private EdgeMap edgeBundles;
   private Graph graph;
   /**
    * Group edge to the rank of its target, set at the end of computeChildOrder and read by
    * sortEdgesByOrder.
    */
   private EdgeMap edgeOrder;
   /**
    * Input-graph edges added by computeEdgeOrder, used as a set (every value is TRUE) so
    * removeExcludedEdges deletes exactly those.
    */
   private Hashtable excludedEdges;
   /**
    * The mode passed to runLayout; computeEdgeOrder adds helper edges only when it is 1.
    */
   byte mode;
   byte unusedMode;
   /**
    * Group node with the largest group, chosen by findRootNode and used as the tree root.
    */
   private Node root;
   private ChildOrderer childOrderer;
   /**
    * Partitioner over the input graph keyed by nodeToGroup; the start, stop and notify methods
    * forward to it.
    */
   private Partitioner monitor;
   /**
    * Group edges that Layering.layer did not return; handed to childOrderer.
    */
   private EdgeList extraEdges;
   /**
    * Values for runLayout: 0 groups by a map filled by LayoutUtils.initNodeMap, 1 by
    * layoutComponents, 2 by the data provider under CUSTOM_GROUPS_KEY; the switch tests the
    * literals, so these constants must keep these values.
    */
   public static final byte MODE_DEFAULT = 0;
   public static final byte MODE_COMPONENTS = 1;
   public static final byte MODE_CUSTOM = 2;
   /**
    * Key under which the input graph supplies per-node group values in mode 2; nodes with equal
    * values share one group.
    */
   public static final Object CUSTOM_GROUPS_KEY;

   static {
      CUSTOM_GROUPS_KEY = "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";
   }

   /**
    * Only groups and edgeBundles are made here because both grouping routines write to them; the
    * other maps are created by the step that first needs them.
    */
   public CircularLayouter(final Graph graph) {
      this.graph = graph;
      this.groups = this.createNodeMap();
      this.edgeBundles = this.createEdgeMap();
   }

   Group getGroup(final Node n) {
      return (Group) this.groups.get(n);
   }

   void setGroup(final Node node, final Group group) {
      this.groups.set(node, group);
   }

   Group getNodeList(final Node n) {
      return (Group) this.nodeLists.get(n);
   }

   /**
    * Stamps each group's members with the group's ordinal (1, 2, ...) in an array indexed by input
    * node index, then keeps the edges from each member's edges() whose target carries the same
    * stamp. Stamps start at 1 so the array default 0 never matches. Example: members {a,b} of the
    * second group get stamp 2, so a->b is kept, while a->c with c in the third, still unstamped
    * group (0) or the first (1) is not.
    */
   public void computeGroupEdges() {
      if (this.groupEdges == null) {
         this.groupEdges = this.createNodeMap();
      }

      final int[] ints = new int[this.graph.nodeCount() + 1];
      int nextNum = 1;

      // nextNum advances in the loop header and it.next() runs at the end of the body, so both
      // step once per group node.
      for (CellIterator it = this.nodes(); it.valid(); ++nextNum) {
         final Group group = this.getGroup(it.current());

         for (CellIterator it2 = group.nodes(); it2.valid(); it2.next()) {
            ints[it2.current().index()] = nextNum;
         }

         final EdgeList edgeList = new EdgeList();

         for (CellIterator it2 = group.nodes(); it2.valid(); it2.next()) {
            final Node node = it2.current();
            final int orderNum = ints[node.index()];

            for (EdgeCursor edges = node.edges(); edges.valid(); edges.next()) {
               final Edge edge = edges.edge();
               if (ints[edge.target().index()] == orderNum) {
                  edgeList.addLast(edge);
               }
            }
         }

         this.groupEdges.set(it.current(), edgeList);
         it.next();
      }
   }

   /**
    * Puts input nodes with equal non-null values from nvp into one group node, found through a
    * Hashtable keyed by the value, and gives each node with a null value a group of its own. A
    * second pass bundles each input edge whose endpoints lie in different groups: the first such
    * edge between two group nodes creates the group edge, and later ones that edgeTo finds are
    * appended to its bundle. Edges inside one group get no group edge.
    */
   void assignGroupsByValue(final NodeValueProvider nvp) {
      final Hashtable ht = new Hashtable();

      Object obj;
      for (CellIterator it = this.graph.nodes(); it.valid(); it.next()) {
         final Node node = it.current();
         obj = nvp.get(node);
         if (obj != null) {
            if (ht.containsKey(obj)) {
               final Object gnode = ht.get(obj);
               ((Group) this.groups.get(gnode)).add(node);
               this.nodeToGroup.set(node, gnode);
            } else {
               final Node gnode = this.createGroupNode();
               ht.put(obj, gnode);
               final Group group = new Group();
               this.groups.set(gnode, group);
               group.add(node);
               this.nodeToGroup.set(node, gnode);
            }
         } else {
            final Node gnode = this.createGroupNode();
            final Group group = new Group();
            this.groups.set(gnode, group);
            group.add(node);
            this.nodeToGroup.set(node, gnode);
         }
      }

      for (EdgeCursor edges = this.graph.edges(); edges.valid(); edges.next()) {
         final Edge edge = edges.edge();
         final Node node = (Node) this.nodeToGroup.get(edge.source());
         obj = this.nodeToGroup.get(edge.target());
         if (node != obj) {
            final Edge e = node.edgeTo((Node) obj);
            if (e == null) {
               final Edge ge = this.createEdge(node, (Node) obj);
               final EdgeList group = new EdgeList();
               group.add(edge);
               this.setEdgeBundle(ge, group);
            } else {
               this.getEdgeBundle(e).add(edge);
            }
         }
      }

   }

   /**
    * Grouping must come first because layoutByWeight reads every group edge's bundle.
    */
   protected void groupAndLayout(final NodeValueProvider nvp) {
      this.assignGroupsByValue(nvp);
      this.layoutByWeight();
   }

   /**
    * Weight is 1/size² of the bundle, e.g. 3 bundled input edges give 1/9 and a single edge gives
    * 1. The weights feed Layering.layer, and every group edge missing from its result becomes an
    * extra edge for a new ChildOrderer; the weight map is disposed afterwards.
    */
   protected void layoutByWeight() {
      final EdgeMap em = this.createEdgeMap();

      // group edges that bundle many original edges get a smaller weight
      for (EdgeCursor edges = this.edges(); edges.valid(); edges.next()) {
         final Edge edge = edges.edge();
         final int size = this.getEdgeBundle(edge).size();
         em.setDouble(edge, 1.0D / (size * size));
      }

      final EdgeList bottomList = Layering.layer(this, em);
      // Marks the edges Layering returned, so the next loop can collect the rest in one pass.
      final boolean[] contains = new boolean[this.edgeCount()];
      this.extraEdges = new EdgeList();

      EdgeCursor ec;
      for (ec = bottomList.edgeCursor(); ec.valid(); ec.next()) {
         final Edge e = ec.edge();
         contains[e.index()] = true;
      }

      for (ec = this.edges(); ec.valid(); ec.next()) {
         final Edge e = ec.edge();
         if (!contains[e.index()]) {
            this.extraEdges.add(e);
         }
      }

      this.childOrderer = new ChildOrderer(this);
      this.childOrderer.setExtraEdges(this.extraEdges);
      this.disposeEdgeMap(em);
   }

   /**
    * Creates an empty list for every group node, then walks each group edge's bundle and appends
    * each endpoint to its own group's list the first time it is seen. Each list ends up with the
    * group's members that have an edge to another group; members with no such edge are in no list.
    */
   void initGroups() {
      this.nodeLists = this.createNodeMap();
      this.visitedNodes = this.graph.createNodeMap();

      for (CellIterator it = this.nodes(); it.valid(); it.next()) {
         this.nodeLists.set(it.current(), new Group());
      }

      for (EdgeCursor edges = this.edges(); edges.valid(); edges.next()) {
         final EdgeList eList = this.getEdgeBundle(edges.edge());

         for (EdgeCursor inEdges = eList.edgeCursor(); inEdges.valid(); inEdges.next()) {
            final Edge edge = inEdges.edge();
            final Node s = edge.source();
            final Node t = edge.target();
            if (!this.visitedNodes.contains(s)) {
               this.getNodeList((Node) this.nodeToGroup.get(s)).add(s);
               this.visitedNodes.setBoolean(s, true);
            }

            if (!this.visitedNodes.contains(t)) {
               this.getNodeList((Node) this.nodeToGroup.get(t)).add(t);
               this.visitedNodes.setBoolean(t, true);
            }
         }
      }

   }

   EdgeList getGroupEdges(final Node groupNode) {
      return (EdgeList) this.groupEdges.get(groupNode);
   }

   EdgeList getEdgeBundle(final Edge edge) {
      return (EdgeList) this.edgeBundles.get(edge);
   }

   void setEdgeBundle(final Edge edge, final EdgeList bundle) {
      this.edgeBundles.set(edge, bundle);
   }

   /**
    * The steps after the switch depend on the grouping: the monitor and initGroups read
    * nodeToGroup, computeEdgeOrder calls the monitor, and layoutTree reads groups to pick the
    * root.
    */
   public void runLayout(final byte mode) {
      this.mode = mode;
      this.nodeToGroup = this.graph.createNodeMap();
      NodeMap npDefault = null;
      switch (mode) {
      case 0:
         // The temporary value map lives on the input graph and is disposed as soon as grouping
         // has read it.
         npDefault = this.graph.createNodeMap();
         LayoutUtils.initNodeMap(this.graph, npDefault);
         this.groupAndLayout(npDefault);
         this.graph.disposeNodeMap(npDefault);
         break;
      case 1:
         this.layoutComponents();
         break;
      case 2:
         this.groupAndLayout(this.graph.getDataProvider(CUSTOM_GROUPS_KEY));
      }

      this.monitor = new Partitioner(this.graph, this.nodeToGroup);
      this.initGroups();
      this.computeEdgeOrder();
      this.computeGroupEdges();
      this.layoutTree();
   }

   /**
    * Labels the input graph with Components.labelComponents, which fills an edge label map and
    * marks some nodes, then splits the edges into one list per label. Each marked node becomes a
    * singleton group. A one-edge list joining two marked nodes becomes a group edge between their
    * singleton groups. Every other list becomes a group of its unmarked endpoints, and that group
    * is linked to the singleton group of each marked endpoint.
    */
   void layoutComponents() {
      final NodeMap mark = this.graph.createNodeMap();
      final EdgeMap eMap = MapFactory.wrap(new int[this.graph.edgeCount()]);
      final int n = Components.labelComponents(this.graph, eMap, mark);
      final EdgeList[] eLists = Components.splitComponents(this.graph, eMap, n);
      // Keys are both marked nodes and edge lists, each mapped to the group node made for it.
      final Hashtable compToGroup = new Hashtable();
      // Keeps an unmarked node that touches several lists in the first group that reaches it only.
      final boolean[] isInGroup = new boolean[this.graph.nodeCount()];

      Object obj;
      EdgeCursor edges;
      for (CellIterator it = this.graph.nodes(); it.valid(); it.next()) {
         final Node node = it.current();
         if (mark.contains(node)) {
            obj = this.createGroupNode();
            final Group group = new Group();
            group.add(node);
            this.groups.set(obj, group);
            compToGroup.put(node, obj);
            this.nodeToGroup.set(node, obj);
         }
      }

      for (int i = 0; i < eLists.length; ++i) {
         final EdgeList list = eLists[i];
         if (list.size() == 1) {
            obj = list.first();
            final Edge e1 = (Edge) obj;
            if (mark.contains(e1.source()) && mark.contains(e1.target())) {
               final Edge ge = this.createEdge((Node) compToGroup.get(e1.source()), (Node) compToGroup.get(e1.target()));
               final EdgeList elist = new EdgeList();
               elist.add((Edge) obj);
               this.setEdgeBundle(ge, elist);
               continue;
            }
         }

         final Node g = this.createGroupNode();
         final Group group = new Group();

         for (edges = list.edgeCursor(); edges.valid(); edges.next()) {
            final Edge edge = edges.edge();
            final Node source = edge.source();
            if (!isInGroup[source.index()] && !mark.contains(source)) {
               group.add(source);
               isInGroup[source.index()] = true;
               this.nodeToGroup.set(source, g);
            }

            final Node target = edge.target();
            if (!isInGroup[target.index()] && !mark.contains(target)) {
               group.add(target);
               isInGroup[target.index()] = true;
               this.nodeToGroup.set(target, g);
            }
         }

         this.groups.set(g, group);
         compToGroup.put(list, g);
      }

      // Maps edge index to its list; a list's entries are set just before that list is checked, so
      // the equality test below holds only for edges of the current list.
      final EdgeList[] edgeToList = new EdgeList[this.graph.edgeCapacity()];
      final Node[] nodes = new Node[2];

      for (int i = 0; i < eLists.length; ++i) {
         final EdgeList list = eLists[i];
         final Node groupNode = (Node) compToGroup.get(list);
         if (groupNode != null) {
            for (EdgeCursor edges2 = list.edgeCursor(); edges2.valid(); edges2.next()) {
               final Edge edge = edges2.edge();
               edgeToList[edge.index()] = list;
            }

            for (EdgeCursor edges2 = list.edgeCursor(); edges2.valid(); edges2.next()) {
               final Edge edge = edges2.edge();
               nodes[0] = edge.source();
               nodes[1] = edge.target();

               for (int k = 0; k < 2; ++k) {
                  final Node node = nodes[k];
                  final Node gr = (Node) compToGroup.get(node);
                  // The edgeTo check links a marked node to this list's group only once, even if
                  // it has several edges in the list.
                  if (mark.contains(node) && gr.edgeTo(groupNode) == null) {
                     final EdgeList groupList = new EdgeList();

                     for (EdgeCursor edges3 = node.incidentEdges(); edges3.valid(); edges3.next()) {
                        final Edge e2 = edges3.edge();
                        // Only this list's edges that lead to an unmarked node go into the bundle.
                        if (!mark.contains(e2.opposite(node)) && edgeToList[e2.index()] == list) {
                           groupList.add(e2);
                        }
                     }

                     this.setEdgeBundle(this.createEdge(groupNode, gr), groupList);
                  }
               }
            }
         }
      }

      this.graph.disposeNodeMap(mark);
   }

   /**
    * Mode 1 only: for each group edge bundling more than one input edge, it takes the anchor of
    * the target's group and walks the bundle in order. For each consecutive pair, it adds an
    * input-graph edge between their far ends when edgeTo finds none; e.g. bundled edges to a, b, c
    * add a->b and b->c. Added edges are stored in excludedEdges so cleanup can remove them. In
    * every mode the monitor then gets nodeToGroup.
    */
   void computeEdgeOrder() {
      this.excludedEdges = new Hashtable();
      EdgeCursor edges;
      if (this.mode == 1) {
         for (edges = this.edges(); edges.valid(); edges.next()) {
            final Edge edge = edges.edge();
            final EdgeList el = this.getEdgeBundle(edge);
            if (el.size() > 1) {
               EdgeCursor ec = el.edgeCursor();
               Node n = this.getGroup(edge.target()).anchor();
               Node m = ec.edge().opposite(n);
               ec.next();

               while (ec.valid()) {
                  Node q = ec.edge().opposite(n);
                  if (m.edgeTo(q) == null) {
                     Edge e = this.graph.createEdge(m, q);
                     this.excludedEdges.put(e, Boolean.TRUE);
                  }

                  m = q;
                  ec.next();
               }
            }
         }
      }

      this.monitor.setNodeToGroup(this.nodeToGroup);
   }

   /**
    * Logs the input graph's full node and edge lists.
    */
   void logGraph() {
      ErrorLog.log("   Nodes " + new Group(this.graph.nodes()));
      ErrorLog.log("   Edges " + new EdgeList(this.graph.edges()));
   }

   /**
    * Deletes from the input graph only the edges computeEdgeOrder added.
    */
   void removeExcludedEdges() {
      EdgeCursor edges = this.graph.edges();

      while (edges.valid()) {
         if (this.excludedEdges.containsKey(edges.edge())) {
            this.graph.removeEdge(edges.edge());
         }

         edges.next();
      }

   }

   /**
    * Returns the first list of greatest size, since a tie needs a strictly larger size to replace
    * it; returns null for an empty array.
    */
   EdgeList selectLargestList(final NodeMap edgeToList, final EdgeList[] lists) {
      EdgeList list = null;
      int size = -1;

      for (int i = 0; i < lists.length; ++i) {
         final EdgeList el = lists[i];
         int el_size = el.size();
         if (el_size > size) {
            list = el;
            size = el_size;
         }
      }

      return list;
   }

   /**
    * Logs each group node with its member input nodes and each group edge with its bundled input
    * edges, one line apiece.
    */
   void logPartition() {
      EdgeCursor edges;
      for (CellIterator nodes = this.nodes(); nodes.valid(); nodes.next()) {
         Node node = nodes.current();
         ErrorLog.print("node " + node + ", subnodes-> [");

         for (CellIterator subnodes = this.getGroup(node).nodes(); subnodes.valid(); subnodes.next()) {
            ErrorLog.print(" " + subnodes.current());
         }

         ErrorLog.log("]");
      }

      for (edges = this.edges(); edges.valid(); edges.next()) {
         Edge edge = edges.edge();
         ErrorLog.print("edge " + edge + ", subedges-> [");

         for (EdgeCursor subedges = this.getEdgeBundle(edge).edgeCursor(); subedges.valid(); subedges.next()) {
            ErrorLog.print(" " + subedges.edge());
         }

         ErrorLog.log("]");
      }

   }

   /**
    * Removes the helper edges and disposes nodeToGroup, so getGroupOf must not be used afterwards.
    */
   void cleanup() {
      this.removeExcludedEdges();
      this.graph.disposeNodeMap(this.nodeToGroup);
      this.graph.disposeNodeMap(this.visitedNodes);
   }

   /**
    * Prints the header to standard output, then shows a DebugDialog on this group graph.
    */
   void showDebugTrace(String header) {
      DebugDialog dlg = new DebugDialog(this);
      System.out.println(header);
      dlg.show();
   }

   /**
    * The strict comparison keeps the first group node on ties, and root stays null when there are
    * no group nodes.
    */
   protected void findRootNode() {
      int size = -1;
      Node max = null;

      for (CellIterator nodes = this.nodes(); nodes.valid(); nodes.next()) {
         Node node = nodes.current();
         if (this.getGroup(node).size() > size) {
            max = node;
            size = this.getGroup(node).size();
         }
      }

      this.root = max;
   }

   public Node getRoot() {
      return this.root;
   }

   /**
    * The root must be chosen before the tree is built from it.
    */
   void layoutTree() {
      this.findRootNode();
      GraphUtils.buildTree(this, this.root);
   }

   /**
    * Sorts by ascending edgeOrder value, with equal values comparing as 0. edgeOrder is only
    * assigned in computeChildOrder, so that must run first.
    */
   void sortEdgesByOrder() {
      this.sortEdges(null, new Comparator() {
         public int compare(Object o1, Object o2) {
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;
            int temp1 = CircularLayouter.this.edgeOrder.getInt(e1);
            int temp2 = CircularLayouter.this.edgeOrder.getInt(e2);
            if (temp1 > temp2) {
               return 1;
            } else {
               return temp1 < temp2 ? -1 : 0;
            }
         }
      });
   }

   /**
    * Throws IllegalArgumentException unless this group graph is a rooted tree.
    */
   private void computeChildOrder() {
      if (!GraphUtils.isRootedTree(this)) {
         throw new IllegalArgumentException("Graph must be rooted tree!");
      } else {
         NodeMap parentMap = this.createNodeMap();

         for (CellIterator nodes = this.nodes(); nodes.valid(); nodes.next()) {
            Node node = nodes.current();
            if (node != this.root) {
               // In a rooted tree each non-root node has one incoming edge, so the first incoming
               // edge is its parent edge.
               parentMap.set(node, node.incomingEdges().current());
            }
         }

         NodeMap intOrder = this.createNodeMap();
         Group startGroup = new Group();
         startGroup.add(this.root);
         // Starts from a group holding only the root and returns node groups by level, which the
         // loop below visits in order.
         Group[] levels = Traversal.traverse(this, startGroup, intOrder);
         new Group(this.nodes());
         ErrorLog.log("Now calculating child order:");
         this.childOrderer.computeOrder();
         // Built from the parent edges; each visited node is added before the partitions are
         // re-ranked, and finish() runs once all levels are done.
         Partitioner foldedPartition = new Partitioner(this, parentMap);
         this.edgeOrder = this.createEdgeMap();
         NodeMap nodeOrder = this.createNodeMap();

         for (int i = 0; i < levels.length; ++i) {
            for (CellIterator nodes = levels[i].nodes(); nodes.valid(); nodes.next()) {
               Node v = nodes.current();
               foldedPartition.add(v);
               ErrorLog.log("   Visiting node " + v);
               ErrorLog.log("   Current partition ");
               this.logPartition();
               ErrorLog.log("-----------------------------------");
               // Ranks are rewritten on each visit, so the values left after the last visit are
               // the ones copied to edges below.
               this.reorderComponents(nodeOrder);
            }
         }

         foldedPartition.finish();
         this.childOrderer.setExtraEdges(this.extraEdges);
         CellIterator nodes = this.nodes();

         while (nodes.valid()) {
            Node v = nodes.current();

            // Each out-edge takes its target's rank, which sortEdgesByOrder uses as the key.
            for (Edge edge = v.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
               this.edgeOrder.setInt(edge, nodeOrder.getInt(edge.target()));
            }

            nodes.next();
         }

         this.disposeNodeMap(nodeOrder);
      }
   }

   /**
    * Labels the current partitions, then adds each to a Partitioner in turn and ranks it with
    * placePath, raising base by numberOfNodes() after each; e.g. counts of 5 then 3 give bases 0
    * and 5.
    */
   private void reorderComponents(NodeMap nodeOrder) {
      NodeMap currentPartition = this.createNodeMap();
      int numPartitions = Components.labelPartitions(this, currentPartition);
      ErrorLog.log("    - Reordering children");
      Partitioner partition = new Partitioner(this, currentPartition);
      int base = 0;

      for (int i = 0; i < numPartitions; ++i) {
         partition.add(new Integer(i));
         ErrorLog.log("    - Current Component " + i);
         this.logPartition();
         ErrorLog.log("---------------------------");
         this.placePath(nodeOrder, base);
         base += this.numberOfNodes();
      }

      partition.finish();
      this.logPartition();
      this.disposeNodeMap(currentPartition);
   }

   /**
    * Path nodes take 0, 1, ... in path order. Every other node, in node order, is scored against
    * neighbours already ranked. It is then placed at the next free slot in front of the path
    * (headHead, moving down from -1) or behind it (backHead, moving up from the path length).
    * Ranks are finally shifted so the front-most slot becomes base.
    */
   private void placePath(NodeMap nodeOrder, int base) {
      Group path = PathSearch.toGroup(PathSearch.findPath(this));
      ErrorLog.log(3, "      - Found path " + path);
      new Group();
      boolean[] hasPosition = new boolean[this.numberOfNodes()];
      int[] order = new int[this.numberOfNodes()];
      int curOrder = 0;

      CellIterator nodes;
      Node node;
      for (nodes = path.nodes(); nodes.valid(); nodes.next()) {
         node = nodes.current();
         hasPosition[node.index()] = true;
         order[node.index()] = curOrder;
         ++curOrder;
      }

      int backHead = path.size();
      int headHead = -1;

      // each node off the path goes to the front or the back, whichever is closer to its placed neighbours
      for (nodes = this.nodes(); nodes.valid(); nodes.next()) {
         node = nodes.current();
         int headTotal = 0;
         int backTotal = 0;
         if (!hasPosition[node.index()]) {
            ErrorLog.log(4, "      - Augmenting node " + node);
            CellIterator path2 = node.neighbors();

            while (path2.valid()) {
               Node neighbor = path2.current();
               if (hasPosition[neighbor.index()]) {
                  // Example: path ranks 0..3 and a node whose only placed neighbour has rank 0
                  // give headTotal 0-(-1)=1 and backTotal 4-0=4, so it takes slot -1 and headHead
                  // becomes -2.
                  headTotal += order[neighbor.index()] - headHead;
                  backTotal += backHead - order[neighbor.index()];
               }

               path2.next();
            }

            ErrorLog.log("       + Weight for front is " + headTotal);
            ErrorLog.log("       + Weight for back is " + backTotal);
            // Ties go to the back, including a node with no ranked neighbours (both totals 0).
            if (headTotal < backTotal) {
               order[node.index()] = headHead;
               --headHead;
            } else {
               order[node.index()] = backHead;
               ++backHead;
            }

            ErrorLog.log("       + Set to position " + order[node.index()]);
            hasPosition[node.index()] = true;
            ErrorLog.log("       + Free positions at " + headHead + " and " + backHead);
         }
      }

      for (nodes = this.nodes(); nodes.valid(); nodes.next()) {
         node = nodes.current();
         // Shifts by -headHead-1: with headHead at -2, slot -1 gets base and path rank 0 gets
         // base+1.
         nodeOrder.setInt(node, order[node.index()] - headHead - 1 + base);
         ErrorLog.log("      - Current order for " + node + " is " + nodeOrder.getInt(node));
      }

   }

   /**
    * Forwards to the Partitioner built in runLayout; this method and the three below throw
    * NullPointerException if runLayout has not run.
    */
   public void startMonitor() {
      this.monitor.start();
   }

   public void stopMonitor() {
      this.monitor.finish();
   }

   public void notifyNodeAdded(Node v) {
      this.monitor.nodeAdded(v);
   }

   public void notifyNodeRemoved(Node v) {
      this.monitor.nodeRemoved(v);
   }

   /**
    * Reads nodeToGroup, which cleanup disposes.
    */
   public Node getGroupOf(Node v) {
      return (Node) this.nodeToGroup.get(v);
   }
}
