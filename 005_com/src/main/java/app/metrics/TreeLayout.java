/*
 * Shifts integer node positions until the nodes are joined by a tree of edges whose position
 * difference equals their minimum length, then normalizes the positions and returns their span.
 * computeSpan grows the tree from the first node over zero-slack edges, and when growth stalls
 * relaxSlack shifts the frontier by the smallest positive slack, pulling new nodes in. Nodes with
 * no outside neighbor leave the frontier; trail records them and every shift in order, so the
 * shifts they missed are applied at the end.
 */
package app.metrics;

import app.graph.Cell;
import app.graph.Edge;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeStack;
import app.util.NodeHeap;

import java.util.ArrayList;
import java.util.List;

class TreeLayout {
    /**
     * A non-null entry marks a node as in the tree, even after its cell has left the frontier.
     */
    private Cell[] entries;
    private NodeStack frontier;
    private List trail;
    private int[] positions;
    private int[] minLengths;
    private NodeHeap agenda;
    private int[] stamps;
    private int stamp;
    /**
     * Nodes that left the frontier; frontier size plus moves counts the nodes taken into the tree.
     */
    private int moves;

    public TreeLayout() {
    }

    /**
     * positions, indexed by node, changes in place, and minLengths is indexed by edge; the graph
     * needs at least one node to supply the root. The loop ends on timeout, an empty agenda or
     * once every node is in the tree.
     */
    public int computeSpan(GraphObject graphObject, int[] positions, int[] minLengths, long timeLimit) {
        long startTime = System.currentTimeMillis();
        LayoutSnapshot capture = LayoutSnapshot.forGraph(graphObject);
        this.entries = new Cell[graphObject.nodeCount()];
        this.frontier = new NodeStack();
        this.positions = positions;
        this.minLengths = minLengths;
        this.stamps = new int[graphObject.nodeCount()];
        this.stamp = 0;
        this.agenda = new NodeHeap(this.entries.length);
        this.trail = new ArrayList(graphObject.nodeCount() * 2);
        this.moves = 0;
        Node2 root = graphObject.firstNode();
        this.agenda.push(root);
        this.entries[root.index()] = this.frontier.append(root);
        while (!this.agenda.isEmpty() && System.currentTimeMillis() - startTime < timeLimit) {
            capture.shouldStop();
            growTightTree();
            if (this.frontier.size() + this.moves < graphObject.nodeCount()) {
                relaxSlack();
                continue;
            } else {
                break;
            }
        }
        // nodes that left the tree early still get the shifts recorded after them
        int t = 0;
        // Walking backwards sums the shifts recorded after each node left. Example: trail [A, 2,
        // B, -1] adds -1 to B and 1 to A.
        for (int i = trail.size() - 1; i >= 0; --i) {
            Object entry = trail.get(i);
            if (entry instanceof Integer) {
                t += (Integer) entry;
            } else {
                positions[((Node2)entry).index()] += t;
            }
        }

        // The minimum is subtracted so positions start at 0; for 3, 5, 7 this gives 0, 2, 4 and a
        // span of 5.
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int i = positions.length - 1; i >= 0; --i) {
            min = Math.min(min, positions[i]);
            max = Math.max(max, positions[i]);
        }
        for (int i = positions.length - 1; i >= 0; --i) {
            positions[i] -= min;
        }
        this.entries = null;
        this.frontier = null;
        this.trail = null;
        this.minLengths = null;
        this.agenda = null;
        this.positions = null;

        return max - min + 1;
    }

    public int computeSpan(GraphObject graphObject, int[] positions, int[] minLengths) {
        return this.computeSpan(graphObject, positions, minLengths, Long.MAX_VALUE);
    }

    /**
     * Pulls in every outside neighbor, over in- and out-edges alike, whose edge slack (target
     * position minus source position minus minimum length) is 0. A node left with no outside
     * neighbor joins the trail and leaves the frontier, so later shifts no longer move it
     * directly.
     */
    private void growTightTree() {
        while (!this.agenda.isEmpty()) {
            boolean tight = true;
            Node2 node = (Node2)this.agenda.pop();
            int index = node.index();

            Node2 target;
            Edge edge;
            for(edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                target = edge.target();
                if (this.entries[target.index()] == null) {
                    int delta = this.positions[target.index()] - this.positions[index] - this.minLengths[edge.index()];
                    if (delta == 0) {
                        this.agenda.append(target);
                        this.entries[target.index()] = this.frontier.append(target);
                    } else {
                        tight = false;
                    }
                }
            }

            edge = node.firstInEdge();

            while(edge != null) {
                target = edge.source();
                if (this.entries[target.index()] == null) {
                    int delta = this.positions[index] - this.positions[target.index()] - this.minLengths[edge.index()];
                    if (delta == 0) {
                        this.agenda.append(target);
                        this.entries[target.index()] = this.frontier.append(target);
                    } else {
                        tight = false;
                    }
                }

                edge = edge.nextInEdge();
            }

            if (tight) {
                this.trail.add(node);
                ++this.moves;
                this.frontier.removeCell(this.entries[index]);
            }
        }

    }

    // finds the smallest positive slack to a node outside the tree and shifts the tree by it
    private void relaxSlack() {
        // stamp marks nodes already queued for the current minimum, so a node reached over several
        // edges is queued once.
        ++this.stamp;
        int challenge = Integer.MAX_VALUE;
        boolean fromTail = true;
        Cell cell = this.frontier.firstCell();

        Node2 node;
        while (cell != null) {
            node = (Node2) cell.value();
            boolean isNode = true;

            for(Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                Node2 source = edge.source();
                if (this.entries[source.index()] == null) {
                    isNode = false;
                    int slack = this.positions[node.index()] - this.positions[source.index()] - this.minLengths[edge.index()];
                    // A smaller positive slack restarts the agenda with this node; an equal one
                    // from the same side is added, and fromTail records whether the minimum came
                    // over an in-edge.
                    if (slack > 0) {
                        if (slack < challenge) {
                            challenge = slack;
                            fromTail = true;
                            this.agenda.clear();
                            ++this.stamp;
                            this.agenda.append(source);
                            this.stamps[source.index()] = this.stamp;
                        }

                        if (fromTail && slack == challenge && this.stamps[source.index()] < this.stamp) {
                            this.agenda.append(source);
                            this.stamps[source.index()] = this.stamp;
                        }
                    }
                }
            }

            for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Node2 target = edge.target();
                if (this.entries[target.index()] == null) {
                    isNode = false;
                    int slack = this.positions[target.index()] - this.positions[node.index()] - this.minLengths[edge.index()];
                    if (slack > 0) {
                        if (slack < challenge) {
                            challenge = slack;
                            fromTail = false;
                            this.agenda.clear();
                            ++this.stamp;
                            this.agenda.append(target);
                            this.stamps[target.index()] = this.stamp;
                        }

                        if (!fromTail && slack == challenge && this.stamps[target.index()] < this.stamp) {
                            this.agenda.append(target);
                            this.stamps[target.index()] = this.stamp;
                        }
                    }
                }
            }

            if (isNode) {
                this.trail.add(node);
                ++this.moves;
                this.frontier.removeCell(this.entries[node.index()]);
            }

            cell = cell.next();
        }

        // The frontier moves down for an in-edge and up for an out-edge. Example: tree node at 10,
        // outside source at 4, minimum length 2 gives slack 4, so the shift is -4 and the edge
        // becomes tight.
        if (fromTail) {
            challenge = -challenge;
        }

        this.trail.add(new Integer(challenge));
        // Only frontier nodes move now; nodes already on the trail get this shift at the end of
        // computeSpan.
        Cell cell2 = this.frontier.firstCell();

        while(cell2 != null) {
            node = (Node2)cell2.value();
            this.positions[node.index()] += challenge;
            cell2 = cell2.next();
        }

        // Each chosen node joins the frontier; popping and re-appending keeps it in the agenda for
        // the next growTightTree.
        int remaining = this.agenda.size();

        while(remaining > 0) {
            node = (Node2)this.agenda.pop();
            this.entries[node.index()] = this.frontier.append(node);
            this.agenda.append(node);
            --remaining;
        }
    }
}
