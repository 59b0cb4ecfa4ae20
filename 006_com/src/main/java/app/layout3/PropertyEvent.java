package app.layout3;

import java.beans.PropertyChangeEvent;

/**
 * A property of an item of a graph (the graph itself, a node or an edge) changed.
 */
public class PropertyEvent extends PropertyChangeEvent {

    private final Object owner;

    public PropertyEvent(Graph graph, Object owner, String name, Object oldValue, Object newValue) {
        super(graph, name, oldValue, newValue);
        this.owner = owner;
    }

    public Graph getGraph() {
        return (Graph) getSource();
    }

    /**
     * @return the item whose property changed
     */
    public Object getOwner() {
        return owner;
    }
}
