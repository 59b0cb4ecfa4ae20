package app.linked;

/**
 * A structural change of a Graph. Types: 0 node created, 1 edge created, 3 node removed,
 * 5 edge removed, 6 node reinserted, 7 edge reinserted, 8 edge end points changed,
 * 11 nodes reparented, 12 start of a batch (PRE_EVENT), 13 end of a batch (POST_EVENT).
 */
public class GraphEvent {
    private final Graph graph;
    private final byte type;
    private final Object data;

    public GraphEvent(Graph graph, byte type, Object data) {
        this.graph = graph;
        this.type = type;
        this.data = data;
    }

    public Graph getGraph() {
        return graph;
    }

    public byte getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
