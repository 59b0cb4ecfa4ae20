/*
 * Splits a graph's nodes into groups by repeatedly removing the highest-scored edge and regrouping
 * the nodes that fall apart, keeping the labeling with the best modularity-style score.
 * orderLayers starts from the connected components and scores edges per group through Sweep. It
 * keeps one best candidate edge per group in a list aligned with the group list, and after each
 * removal it rescores only the group that lost the edge. The graph is changed in place, every
 * removed edge is put back before returning, and nodeMarks ends up with the best labels.
 */
package app.metrics;

import app.graph.Edge;
import app.graph.EdgeMarks;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeMarks;
import app.graph.NodePredicate;
import app.util.FlagArrayFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LayerOrderer {
    /**
     * An edge touching a degree-1 node would cut off a single node, so its score is set to 0 and
     * ranks below any positive score.
     */
    private static void zeroLeafEdges(List edges, EdgeMarks edgeMarks) {
        for(Edge edge : (List<Edge>) edges) {
            if (edge.source().degree() == 1 || edge.target().degree() == 1) {
                edgeMarks.setDouble(edge, (double) 0);
            }
            if (LayoutSnapshot.aborted) return;
        }
    }

    /**
     * Reinserts, from the array's end, each edge the graph no longer contains; edges still present
     * are skipped, so this works after any number of removals.
     */
    private void restoreEdges(GraphObject graphObject, Edge[] edges) {
        int i = edges.length - 1;

        while(i >= 0) {
            if (!graphObject.contains(edges[i])) {
                graphObject.reinsertEdge(edges[i]);
            }

            --i;
            if (LayoutSnapshot.aborted) {
                break;
            }
        }

    }

    /**
     * Copies each node's int from the first map into the second; orderLayers uses it to save the
     * best labeling and later to restore it.
     */
    private void remapIndices(GraphObject graphObject, NodeMarks nodeMarks, NodeMarks nodeMarks2) {
        NodeCursor nodeCursor = graphObject.nodes();

        while(nodeCursor.ok()) {
            nodeMarks2.setInt(nodeCursor.node(), nodeMarks.getInt(nodeCursor.node()));
            nodeCursor.next();
            if (LayoutSnapshot.aborted) {
                return;
            }
        }

    }

    /**
     * Each edge has a single source, so an edge with both endpoints in the list is added only
     * once.
     */
    private static ArrayList collectEdges(List nodes) {
        ArrayList edges = new ArrayList();
        Iterator iterator = nodes.iterator();

        while(iterator.hasNext()) {
            Node2 node = (Node2)iterator.next();

            for(Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                edges.add(edge);
            }

            if (LayoutSnapshot.aborted || LayoutSnapshot.aborted) {
                return edges;
            }
        }

        return edges;
    }

    /**
     * Clears old scores of a group's edges before it is rescored.
     */
    private void zeroWeights(List nodes, EdgeMarks edgeMarks) {
        Iterator iterator = nodes.iterator();

        while(iterator.hasNext()) {
            Object item = iterator.next();
            edgeMarks.setDouble(item, 0.0);
            if (LayoutSnapshot.aborted) {
                return;
            }
        }

    }

    /**
     * partitionLayer removes nodes from the stored group while iterating the list it receives, so
     * it must be given a separate copy.
     */
    private ArrayList copyList(ArrayList source) {
        ArrayList list = new ArrayList();

        Iterator iterator = source.iterator();
        while(iterator.hasNext()) {
            list.add(iterator.next());
            if (LayoutSnapshot.aborted) {
                return list;
            }
        }

        return list;
    }

    /**
     * Each node goes into the list at its label, so labels must lie in 0..count-1; with one group
     * the labels are not read.
     */
    private List groupByLayer(GraphObject graphObject, NodeMarks nodeMarks, int count) {
        ArrayList<ArrayList> arrayList = new ArrayList<>();

        for(int i = 0; i < count; ++i) {
            arrayList.add(new ArrayList());
            if (LayoutSnapshot.aborted) {
                break;
            }
        }

        if (count == 1) {
            NodeCursor cursor = graphObject.nodes();

            while(cursor.ok()) {
                ((ArrayList)arrayList.get(0)).add(cursor.node());
                cursor.next();
                if (LayoutSnapshot.aborted) {
                    return arrayList;
                }
            }
        } else {
            NodeCursor cursor = graphObject.nodes();

            while(cursor.ok()) {
                ((ArrayList)arrayList.get(nodeMarks.getInt(cursor.node()))).add(cursor.node());
                cursor.next();
                if (LayoutSnapshot.aborted) {
                    return arrayList;
                }
            }
        }

        return arrayList;
    }

    // modularity-style score of the grouping stored in nodeMarks
    private double layerScore(Edge[] edges, NodeMarks nodeMarks, int groupCount, boolean directed) {
        // Cell [a][b] counts edges from group a to group b. Undirected, each edge is added both
        // ways and the diagonal is halved, so an edge inside a group counts once there.
        double[][] counts = new double[groupCount][groupCount];
        // edges is the array taken before any removal, so removed edges still count under the
        // current labels; orderLayers never calls this with zero edges, which would divide by
        // zero.
        int edgeCount = edges.length;
        int j;
        if (directed) {
            for(int i = edgeCount - 1; i >= 0; --i) {
                j = nodeMarks.getInt(edges[i].source());
                int k = nodeMarks.getInt(edges[i].target());
                counts[j][k] = counts[j][k] + 1.0;
                if (LayoutSnapshot.aborted) {
                    break;
                }
            }
        } else {
            for(j = edgeCount - 1; j >= 0; --j) {
                int i = nodeMarks.getInt(edges[j].source());
                int k = nodeMarks.getInt(edges[j].target());
                counts[i][k] = counts[i][k] + 1.0;
                counts[k][i] = counts[k][i] + 1.0;
                if (LayoutSnapshot.aborted) {
                    break;
                }
            }

            j = groupCount - 1;

            while(j >= 0) {
                counts[j][j] = counts[j][j] / 2.0;
                --j;
                if (LayoutSnapshot.aborted) {
                    break;
                }
            }
        }

        // Score is diagonal share minus the sum of row sum times column sum over the squared edge
        // count. Example, undirected, two edges inside group 0 and one between groups 0 and 1:
        // counts [[2,1],[1,0]], trace 2/3, expected (9+1)/9, score about -0.44.
        double trace = 0.0;
        double expected = 0.0;
        int i = groupCount - 1;

        while(i >= 0) {
            trace += counts[i][i];
            double rowSum;
            double colSum;
            rowSum = colSum = 0.0;
            int k = groupCount - 1;

            while(k >= 0) {
                rowSum += counts[i][k];
                colSum += counts[k][i];
                --k;
                if (LayoutSnapshot.aborted) {
                    break;
                }
            }

            expected += rowSum * colSum;
            --i;
            if (LayoutSnapshot.aborted) {
                break;
            }
        }

        trace /= edgeCount;
        expected /= (double) edgeCount * edgeCount;
        return trace - expected;
    }

    // moves the nodes no longer reachable from the first node into a new group
    private int partitionLayer(GraphObject graphObject, List nodes, NodeMarks nodeMarks, List groups, int label) {
        // The list must be non-empty, since its first node seeds the reachability search;
        // reachable is indexed by node index.
        boolean[] reachable = new boolean[graphObject.nodeCount()];
        GraphPartitioner.markReachable(graphObject, (Node2) nodes.get(0), false, reachable);
        Iterator iterator = nodes.iterator();

        while(iterator.hasNext()) {
            Node2 node = (Node2)iterator.next();
            // At the first unreachable node, every unreachable node gets the new label, moves into
            // one new group appended to groups and leaves the first node's group, and label + 1 is
            // returned; if all are reachable, label comes back unchanged.
            if (!reachable[node.index()]) {
                ArrayList array = new ArrayList();
                ArrayList list = (ArrayList)groups.get(nodeMarks.getInt((Node2) nodes.get(0)));
                Iterator iterator2 = nodes.iterator();

                while(iterator2.hasNext()) {
                    Node2 node2 = (Node2)iterator2.next();
                    if (reachable[node2.index()]) {
                        continue;
                    }

                    nodeMarks.setInt(node2, label);
                    array.add(node2);
                    int index = list.indexOf(node2);
                    if (index < 0) {
                        continue;
                    }
                    list.remove(index);
                    if (LayoutSnapshot.aborted) {
                        break;
                    }
                }

                groups.add(array);
                return label + 1;
            }
        }

        return label;
    }

    /**
     * Strict comparison keeps the first of equal scores; an empty list yields score -1 and no
     * edge.
     */
    private Candidate selectBestCandidate(List edges, EdgeMarks edgeMarks) {
        double d = -1.7976931348623157E308;
        Candidate candidate = new Candidate();
        candidate.score = -1.0;
        Iterator iterator = edges.iterator();

        while(iterator.hasNext()) {
            Edge edge = (Edge)iterator.next();
            if (edgeMarks.getDouble(edge) > d) {
                d = edgeMarks.getDouble(edge);
                candidate.score = edgeMarks.getDouble(edge);
                candidate.edge = edge;
            }

            if (LayoutSnapshot.aborted) {
                break;
            }
        }

        return candidate;
    }

    /**
     * Refreshes the candidate of the group hit by the last removal, then returns the edge of the
     * best candidate over all groups, the first winning ties. Label -1 means no removal yet, so
     * nothing is refreshed. After a split, the new group's candidate is appended at the index
     * equal to its label.
     */
    private Edge selectEdge(List candidates, List edges, EdgeMarks edgeMarks, NodeMarks nodeMarks, boolean flag, int label) {
        if (label != -1) {
            if (!flag) {
                double d = -1.7976931348623157E308;
                Candidate candidate = new Candidate();
                candidate.score = -1.0;
                Iterator iterator = edges.iterator();

                while(iterator.hasNext()) {
                    Edge edge = (Edge)iterator.next();
                    if (edgeMarks.getDouble(edge) > d) {
                        d = edgeMarks.getDouble(edge);
                        candidate.score = d;
                        candidate.edge = edge;
                    }

                    if (LayoutSnapshot.aborted) {
                        break;
                    }
                }

                candidates.set(label, candidate);
            } else {
                // the group was split: pick the best edge for the old and for the new group
                double d = -1.7976931348623157E308;
                double d2 = -1.7976931348623157E308;
                Candidate candidate = new Candidate();
                Candidate candidate2 = new Candidate();
                candidate.score = -1.0;
                candidate2.score = -1.0;
                Iterator iterator = edges.iterator();

                while(iterator.hasNext()) {
                    Edge edge = (Edge)iterator.next();
                    // edges spans both halves of the old group, so each edge goes to the old or
                    // the new group by its source's label.
                    if (nodeMarks.getInt(edge.source()) == label) {
                        if (edgeMarks.getDouble(edge) > d) {
                            d = edgeMarks.getDouble(edge);
                            candidate.edge = edge;
                            candidate.score = d;
                        }
                    } else if (edgeMarks.getDouble(edge) > d2) {
                        d2 = edgeMarks.getDouble(edge);
                        candidate2.edge = edge;
                        candidate2.score = d2;
                    }
                }

                candidates.set(label, candidate);
                candidates.add(candidate2);
            }
        }

        double d = -1.7976931348623157E308;
        Edge best = null;
        Iterator iterator = candidates.iterator();

        while(iterator.hasNext()) {
            Candidate candidate2 = (Candidate)iterator.next();
            if (candidate2.score > d) {
                d = candidate2.score;
                best = candidate2.edge;
            }

            if (LayoutSnapshot.aborted) {
                break;
            }
        }

        return best;
    }

    /**
     * Returns the group count of the chosen labeling; minGroups and maxGroups bound which
     * groupings may be chosen, and a non-null predicate switches to Sweep.scoreEdgesWeighted.
     */
    int orderLayers(GraphObject graphObject, NodeMarks nodeMarks, int minGroups, int maxGroups, boolean directed, NodePredicate predicate
    ) {
        // With no edges nothing can be removed, so the components are the answer.
        if (graphObject.edgeCount() == 0) {
            return GraphPartitioner.labelComponents(graphObject, nodeMarks);
        } else {
            Edge[] edges = graphObject.edgeArray();
            int groupCount = GraphPartitioner.labelComponents(graphObject, nodeMarks);

            List groups = groupByLayer(graphObject, nodeMarks, groupCount);
            List candidates = new ArrayList();
            double bestScore = -1.7976931348623157E308;
            // Holds the best labeling so far; if no grouping with at least minGroups groups is
            // ever scored, bestCount stays 0.
            NodeMarks nodeMarks2 = FlagArrayFactory.fromArray(new int[graphObject.nodeCount()]);
            int bestCount = 0;
            List layers = null;
            if (groupCount >= minGroups) {
                bestScore = this.layerScore(edges, nodeMarks, groupCount, directed);
                this.remapIndices(graphObject, nodeMarks, nodeMarks2);
                bestCount = groupCount;
            }

            EdgeMarks edgeMarks = graphObject.createEdgeMap();
            int label = -1;
            boolean split = false;

            // Candidates are added in group order, so candidates.get(i) belongs to group i.
            for(ArrayList list : (List<ArrayList>) groups) {
                layers = collectEdges(list);
                if (predicate == null) {
                    Sweep.scoreEdges(graphObject, list, layers, edgeMarks, directed);
                    if (LayoutSnapshot.aborted) {
                        Sweep.scoreEdgesWeighted(graphObject, list, layers, edgeMarks, directed, predicate);
                    }
                } else {
                    Sweep.scoreEdgesWeighted(graphObject, list, layers, edgeMarks, directed, predicate);
                }

                this.zeroLeafEdges(layers, edgeMarks);
                Candidate candidate = this.selectBestCandidate(layers, edgeMarks);
                candidates.add(candidate);
                if (LayoutSnapshot.aborted) {
                    break;
                }
            }

            LayoutSnapshot snapshot = LayoutSnapshot.forGraph(graphObject);

            // remove the best scored edge until enough groups exist, keeping the best grouping seen
            while(true) {
                Edge edge = this.selectEdge(candidates, layers, edgeMarks, nodeMarks, split, label);
                graphObject.removeEdge(edge);
                // The removed edge's source names the group that may fall apart; its nodes are
                // copied before partitionLayer edits the stored group.
                label = nodeMarks.getInt(edge.source());
                ArrayList list2 = copyList((ArrayList) groups
                        .get(label));
                // Passing groupCount as the next label gives a new group the index right after the
                // last one, matching the appended candidate.
                int newCount = this.partitionLayer(graphObject, list2, nodeMarks, groups, groupCount);
                int splitCount = 0;
                boolean unchanged;
                if (newCount > groupCount) {
                    split = true;
                    splitCount = newCount;
                    unchanged = false;
                } else {
                    unchanged = true;
                }

                while(true) {
                    if (unchanged) {
                        split = false;
                    } else {
                        // A split is scored only within the bounds and saved only if it beats the
                        // best, so a tie keeps the earlier grouping, which has fewer groups.
                        if (splitCount >= minGroups && newCount <= maxGroups) {
                            double score = this.layerScore(edges, nodeMarks, newCount, directed);
                            if (score > bestScore) {
                                bestScore = score;
                                bestCount = newCount;
                                this.remapIndices(graphObject, nodeMarks, nodeMarks2);
                            }
                        }

                        groupCount = newCount;
                        if (LayoutSnapshot.aborted) {
                            unchanged = true;
                            continue;
                        }
                    }

                    // list2 still holds the nodes of both halves, so these edges feed both
                    // candidates in the next selectEdge call.
                    layers = collectEdges(list2);
                    this.zeroWeights(layers, edgeMarks);
                    if (predicate == null) {
                        Sweep.scoreEdges(graphObject, list2, layers, edgeMarks, directed);
                        if (LayoutSnapshot.aborted) {
                            Sweep.scoreEdgesWeighted(graphObject, list2, layers, edgeMarks, directed, predicate);
                        }
                    } else {
                        Sweep.scoreEdgesWeighted(graphObject, list2, layers, edgeMarks, directed, predicate);
                    }

                    this.zeroLeafEdges(layers, edgeMarks);
                    // Removal goes on while the snapshot allows, fewer than maxGroups groups exist
                    // and edges remain; otherwise the graph is restored, the best labels are
                    // copied back and their count is returned.
                    if (!snapshot.shouldStop() && newCount < maxGroups && graphObject.edgeCount() != 0) {
                        break;
                    }

                    this.restoreEdges(graphObject, edges);
                    this.remapIndices(graphObject, nodeMarks2, nodeMarks);
                    graphObject.disposeEdgeMap(edgeMarks);
                    splitCount = bestCount;
                    if (!LayoutSnapshot.aborted) {
                        return splitCount;
                    }

                    unchanged = false;
                }
            }
        }
    }

    /**
     * Best edge of one group with its score; a group without edges keeps score -1 and a null edge.
     */
    private static class Candidate {
        double score;
        Edge edge;

        private Candidate() {
        }
    }
}
