/*
 * Event that a Link sends to ModelListener instances. It carries the source Link, a byte kind from
 * the KIND_ constants, the affected node and a new value. The node is stored as a plain Object:
 * getNode returns it only when it is a Graph and null otherwise, while getRawNode returns it
 * unchanged.
 */
package view.hierarchy;

import app.graph.Graph;

import java.util.EventObject;

public class ModelEvent extends EventObject{

    private byte type;

    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;

    public static final byte KIND_10 = 10;
    public static final byte KIND_11 = 11;

    private Object node;

    private Object newValue;

    public ModelEvent(Link source, byte type, Graph node, Object newValue) {
        super(source);
        this.type = type;
        this.node = node;
        this.newValue = newValue;
    }

    public ModelEvent(Link source, byte type, Object node, Object newValue) {
        super(source);
        this.type = type;
        this.node = node;
        this.newValue = newValue;
    }

    public Link getSourceTree() {
        // This cast cannot fail, because both constructors accept only a Link as the source.
        return (Link) getSource();
    }

    public byte getType() {
        return type;
    }

    public Graph getNode() {
        return node instanceof Graph ? (Graph) node : null;
    }

    public Object getRawNode() {
        return node;
    }

    public Object getValue() {
        return newValue;
    }
}
