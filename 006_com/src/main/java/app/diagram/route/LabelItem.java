package app.diagram.route;

import app.geom.Box2;
import app.geom.Item;
import app.layout.Node2;

/* non public */
class LabelItem implements Item {
    /**
     * Kind of an item holding a node outline.
     */
    static final byte KIND_NODE = 0;
    /**
     * Kind of an item holding an edge segment.
     */
    static final byte KIND_EDGE = 1;
    /**
     * Kind of an item holding a label candidate.
     */
    static final byte KIND_LABEL = 2;

    private Node2 label;

    /**
     * Null for label candidates whose anchor is neither an edge label nor a node label.
     */
    private Object subject; // may be Node or Edge

    private Item bounds;

    private byte kind;

    // ////////////////////////////////////////////////////////////////////
    // constructor
    /**
     * Default constructor with parameters the subject and the bounds of the
     * item.
     * 
     * @param o1
     *            the subject to add.
     * @param b1
     *            the bounds of the subject.
     * @param kind
     *            the kind of the item.
     */

    LabelItem(Object o1, Item b1, byte kind) {
        subject = o1;
        bounds = b1;
        this.kind = kind;
        // Node and edge items carry no label; only label items built by the other constructor do.
        label = null;
    }

    LabelItem(Object o, Node2 a, byte kind) {
        subject = o;

        label = a;

        // For label items the bounds come from the candidate itself, not from a separate outline.
        bounds = a.bounds();
        this.kind = kind;
    }

    public Object subject() {
        return subject;
    }

    public Item bounds() {
        return bounds;
    }

    /**
     * Return the kind of the item: KIND_NODE, KIND_EDGE or KIND_LABEL.
     * 
     * @return the kind of the item.
     */
    public byte kind() {
        return kind;
    }

    public Node2 label() {
        return label;
    }

    public Box2 box() {
        // Delegates to the stored bounds, which differ by kind: an outline, a segment or a label's
        // bounds.
        return bounds.box();
    }
}
