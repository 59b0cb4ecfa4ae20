package app.layout.align;

import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import graph.transform.GraphRemover;

/**
   * Collects the nodes below a group node of a RecursiveGroupLayouter into a
   * GraphRemover. Starting with the children of the group node, it descends into
   * every node that is a layout candidate but not a group node of the layouter.
   * A node that is not a group node of the layouter is passed on by itself.
   */
  class SubtreeCollector {
    private final RecursiveGroupLayouter owner;
    private GroupHelper context;
    private GraphRemover graph;
    SubtreeCollector(RecursiveGroupLayouter recursiveGroupLayouter, Graph graph, GroupHelper groupInfo) {
      owner = recursiveGroupLayouter;
      context = groupInfo;
      this.graph = new GraphRemover(graph);
    }
    public void collectConnected(Node3 groupNode) {
        // Clears what was collected before, so each call describes only one group node.
        graph.removeAllNodes();
        // A node that is not a group node of the layouter is detached by itself, without its
        // descendants.
        if (groupNode != null && !RecursiveGroupLayouter.isGroupNodeOf(owner, groupNode))
            graph.detachNode(groupNode, false);
        else {
            ElementList nodes = new ElementList();
            // Used as a work stack: nodes are popped and their children pushed until it is empty.
            ElementList edges = new ElementList(context.subNodes(groupNode));
            while (!edges.isEmpty()) {
            Node3 node = edges.pop();
            nodes.add(node);
            if (RecursiveGroupLayouter.isLayoutCandidateOf(owner, node, context) && !RecursiveGroupLayouter.isGroupNodeOf(owner, node))
                edges.addAll(context.subNodes(node));
            // This runs inside the loop, so the growing list is detached once for each popped
            // node.
            graph.detachNodes(nodes, true);
            }
        }
    }
    public void flush() {
      graph.flushPending();
    }
  }
