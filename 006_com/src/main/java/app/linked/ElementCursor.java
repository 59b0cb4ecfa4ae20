/*
 * ListCursor over an ElementList that casts current values to Node3 and adds wrap-around moves:
 * stepping past the tail resets to head, and stepping before head jumps to the tail.
 */
package app.linked;

class ElementCursor extends ListCursor implements NodeCursor {
    private final ElementList list;

    ElementCursor(ElementList list) {
        super(list);
        this.list = list;
    }

    public Node3 node() {
        return (Node3) current();
    }

    public void advanceWrap() {
        advance();
        if (!hasCurrent())
            reset();
    }

    public void retreatWrap() {
        retreat();
        if (!hasCurrent())
            moveToLast();
    }

}
