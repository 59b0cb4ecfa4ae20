package app.curve.segment;

/**
 * Makes the hints of an incremental layout: a node or edge that carries a hint (in the data
 * provider the layouter reads) is new and is placed around the others, which keep their
 * positions.
 */
public class cq {
    /** Hint kind of a node to be put in a layer of its own choosing. */
    public static final byte NODE = 0;
    /** Hint kind of an edge to be routed between the placed nodes. */
    public static final byte EDGE = 1;

    /**
     * One hint: its kind and the element it was made for.
     */
    public static final class Hint {
        private final byte kind;
        private final Object element;

        Hint(byte kind, Object element) {
            this.kind = kind;
            this.element = element;
        }

        public byte getKind() {
            return kind;
        }

        public Object getElement() {
            return element;
        }
    }

    /** The hint that inserts the node incrementally. */
    public Object a(Object node) {
        return new Hint(NODE, node);
    }

    /** The hint that inserts the edge incrementally. */
    public Object b(Object edge) {
        return new Hint(EDGE, edge);
    }
}
