package app.linked;

/**
 * A ChainList whose values are edges; the typed accessors cast and fail on other values.
 */
public class EdgeList extends ChainList {
    public EdgeList() {}

    public EdgeList(EdgeCursor cursor) {
        super(cursor);
    }

    public EdgeList(Edge edge) {
        addLastNode(edge);
    }

    public EdgeCursor cursor() {
        return new Cursor(this);
    }

    public Edge firstEdge() {
        return (Edge) peekFirst();
    }

    public Edge lastEdge() {
        return (Edge) peekLast();
    }

    public Edge popEdge() {
        return (Edge) pollFirst();
    }

    public Edge[] toEdgeArray() {
        return (Edge[]) toArray(new Edge[size()]);
    }

    static class Cursor extends ListCursor implements EdgeCursor {
        Cursor(EdgeList list) {
            super(list);
        }

        public Edge edge() {
            return (Edge) current();
        }
    }
}
