package app.layout3;

import app.linked.ChainList;
import app.linked.ListCursor;

/**
 * A ChainList whose values are bends.
 */
public class BendCollection extends ChainList {
    public BendCollection() {}

    public BendIterator bends() {
        return new Cursor(this);
    }

    static class Cursor extends ListCursor implements BendIterator {
        Cursor(BendCollection list) {
            super(list);
        }

        public Bend bend() {
            return (Bend) current();
        }
    }
}
