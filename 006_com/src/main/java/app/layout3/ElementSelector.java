/*
 * Wraps another element source and splits what it yields into elements that pass a selection test
 * and elements that do not. Each call asks the delegate twice for the same sequence. One copy is
 * filtered with ForwardFilter and the other with NegatedForwardFilter, then both are chained and
 * handed, with the caller's mask, to an ElementCursor. A node matches if it, one of its parts or
 * one of its connectors is selected. An edge matches if its label, one of its ports or either end
 * node matches.
 */
package app.layout3;

import java.util.Iterator;

import app.layout3.hierarchy.GraphEditorHelper;
import app.linked.Edge;
import app.linked.Node3;
import graph.transform.FilteredIterator;

class ElementSelector implements ElementIteratorSource {
    private ElementIteratorSource delegate;
    /**
     * When true, a node that does not match can still match through its parent chain, as reported
     * by the graph's controller.
     */
    private boolean searchUp;

    public ElementSelector(ElementIteratorSource delegate, boolean searchUp) {
        this.delegate = delegate;
        this.searchUp = searchUp;
    }

    public Iterator selectedIterator(Graph gr, int mask) {
        return buildIterator(gr, mask, true);
    }

    public Iterator unselectedIterator(Graph gr, int mask) {
        return buildIterator(gr, mask, false);
    }

    private Iterator buildIterator(Graph graph, int mask, boolean forward) {
        FilteredIterator matching = new FilteredIterator(sourceIterator(graph, forward), new ForwardFilter(this, graph));
        FilteredIterator nonMatching = new FilteredIterator(sourceIterator(graph, forward), new NegatedForwardFilter(this, graph));
        // On the selectedIterator path the non-matching elements come first and the matching ones
        // follow; on the unselectedIterator path the order is reversed.
        Iterator chained = new ChainedIterator(nonMatching, matching, forward);
        return new ElementCursor(graph, chained, mask, forward);
    }

    /**
     * The delegate is always queried with the fixed mask 3; the caller's mask goes only to
     * ElementCursor.
     */
    private Iterator sourceIterator(Graph graph, boolean forward) {
        if (forward) {
            return this.delegate.selectedIterator(graph, 3);
        }
        return this.delegate.unselectedIterator(graph, 3);
    }

    private boolean matches(Object obj, Graph graph) {
        return ((obj instanceof Node3)) && (matchesNode(graph, (Node3) obj)) || ((obj instanceof Edge)) && (matchesEdge(graph, (Edge) obj));
    }

    /**
     * The recursion climbs one parent per call and stops when getParent returns null or no
     * controller is set, so a matching ancestor at any depth makes the node match.
     */
    private boolean matchesNode(Graph diagram, Node3 node) {
        if ((!diagram.isNodeSelected(node)) && (!hasMarkedIncident(diagram, node)) && (!hasMarkedEdge(diagram, node))) {
            if (this.searchUp) {
                GraphEditorHelper controller = diagram.getController();
                if (controller != null) {
                    Node3 node2 = controller.getParent(node);
                    return (node2 != null) && (matchesNode(diagram, node2));
                }
            }
            return false;
        }
        return true;
    }

    private boolean matchesEdge(Graph diagram, Edge edge) {
        return (diagram.hasSelectedLabel(edge)) || (hasMarkedPort(diagram, edge)) || (matchesNode(diagram, edge.getSourceNode())) || (matchesNode(diagram, edge.getTargetNode()));
    }

    /**
     * Returns true at the first selected PortCandidate from connectorIterator; a node with no
     * connectors returns false.
     */
    private boolean hasMarkedEdge(Graph diagram, Node3 node) {
        boolean result = false;
        NodeRealizer realizer = diagram.getNodeRealizer(node);
        if (realizer.getConnectorCount() > 0) {
            Iterator pci = realizer.connectorIterator();
            while (pci.hasNext()) {
                PortCandidate portCandidate = (PortCandidate) pci.next();
                result = (portCandidate.isSelected());
                if ((result)) {
                    return true;
                }
            }
        }
        return result;

    }

    private boolean hasMarkedIncident(Graph diagram, Node3 node) {
        boolean bln1 = false;
        boolean bln = NodeRealizer.debugFlag;
        NodeRealizer realizer = diagram.getNodeRealizer(node);
        for (int i = 0; i < realizer.getPartCount(); i++) {
            PartIncident inc = realizer.getPart(i);
            bln1 = inc.isSelected();

            if (bln) {
                return bln1;
            }
            if (bln1) {
                return true;
            }
        }
        return bln1;
    }

    /**
     * Stops at the first selected port of the edge's realizer; an edge with no ports yields false.
     */
    private boolean hasMarkedPort(Graph graph, Edge edge) {
        boolean bln1 = false;
        boolean bln = NodeRealizer.debugFlag;
        EdgeRealizer realizer = graph.getEdgeRealizer(edge);
        for (int i = 0; i < realizer.getPortCount(); i++) {
            EdgePort port = realizer.getPort(i);
            bln1 = port.isSelected();
            if (bln) {
                return bln1;
            }
            if (bln1) {
                return true;
            }
        }
        return bln1;
    }

    /**
     * Static bridge that lets the filter classes reach the private matches method.
     */
    static boolean matchesVia(ElementSelector sel, Object obj, Graph graph) {
        return sel.matches(obj, graph);
    }
}
