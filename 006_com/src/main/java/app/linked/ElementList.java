/*
 * ChainList of Node3 values, filled from cursors, iterators, arrays or a single element, with
 * typed accessors that cast the inherited ChainList results to Node3.
 */
package app.linked;

import java.util.Iterator;

public class ElementList extends ChainList {
    public ElementList() {}

    public ElementList(NodeCursor cursor) {
        super(cursor);
    }

    public ElementList(NodeCursor cursor, DataProvider dp) {
        super(cursor, dp);
    }

    public ElementList(Iterator cursor) {
        super(cursor);
    }

    public ElementList(Node3[] array) {
        super();
        int i = 0;
        boolean s = skipChecks;
        for (; i < array.length; i++) {
            addLastNode(array[i]);
            if (s)
                break;
        }
    }

    public ElementList(Node3 element) {
        addLastNode(element);
    }

    /**
     * Copies another list by walking it with a fresh ElementCursor, keeping order.
     */
    public ElementList(ElementList that) {
        this(that.cursor());
    }

    public NodeCursor cursor() {
        return new ElementCursor(this);
    }

    public Node3 first() {
        return (Node3) peekFirst();
    }

    public Node3 last() {
        return (Node3) peekLast();
    }

    public Node3 pop() {
        return (Node3) pollFirst();
    }

    public Node3[] toElementArray() {
        // An array of exact size lets toArray fill it in place instead of allocating another.
        return (Node3[]) toArray(new Node3[size()]);
    }
}
