package app.layout3;

import java.util.EventObject;

/**
 * Tells that the state of one item of a graph (a node, a connector) changed.
 */
public class SelectionEvent extends EventObject {

    private final Object subject;

    public SelectionEvent(Graph graph, Object subject) {
        super(graph);
        this.subject = subject;
    }

    public Graph getGraph() {
        return (Graph) getSource();
    }

    /**
     * @return the node or connector whose state changed
     */
    public Object getSubject() {
        return subject;
    }
}
