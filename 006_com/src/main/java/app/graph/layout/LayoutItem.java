/*
 * Wraps one layout element for conflict checks, tagged as segment, pair or point. Its box comes
 * from the linked next item, and its identity rests only on the integer id.
 */
package app.graph.layout;

import app.geom.Box2;
import app.geom.Item;

/**
 * One element of a layout that is checked for conflicts.
 */
class LayoutItem implements Item {
	final static byte KIND_SEGMENT = 0;
	final static byte KIND_PAIR = 1;
	final static byte KIND_POINT = 2;

	private Object value;
	private Item next;
	private Box2 bounds = null;
        private byte kind;
	private int id;
        private EdgeProjector pair = null;
        private boolean flagged;
        private final ProbeSettings owner;

	/**
	 * Keeps the given bounds only for non-pair kinds; a pair item keeps null bounds until
	 * setBounds is called.
	 */
	public LayoutItem(ProbeSettings owner, Object info, int id, Item nextObject, Box2 bounds, byte kind) {
                this.owner = owner;
		this.id = id;
		this.value = info;
		this.next = nextObject;
                this.kind = kind;
                if (kind != KIND_PAIR)
                    this.bounds = bounds;
	}

	public LayoutItem(ProbeSettings owner, Object info, int id, Item nextObject, byte kind) {
                this.owner = owner;
		this.id = id;
		this.value = info;
		this.next = nextObject;
                this.kind = kind;
	}

	/**
	 * Stores the projector only for KIND_PAIR, so items of other kinds report hasPair false even
	 * when a projector is passed.
	 */
	public LayoutItem(ProbeSettings owner, Object info, int id, Item nextObject, byte kind, EdgeProjector projector) {
                this.owner = owner;
		this.id = id;
		this.value = info;
		this.next = nextObject;
                this.kind = kind;
                if (kind == KIND_PAIR)
                    this.pair = projector;
	}

        public boolean hasPair() {
            return pair != null;
        }

        public EdgeProjector getPair() {
            return pair;
        }

        public void setFlagged(boolean f) {
            flagged = f;
        }

        public boolean isFlagged() {
            return flagged;
        }

        /**
         * True only when the flag is set and the kind is KIND_SEGMENT.
         */
        public boolean isFlaggedSegment() {
            return flagged && kind == KIND_SEGMENT;
        }

	public void setBounds(Box2 newBounds) {
		bounds = newBounds;
	}

	public void setNext(Item next) {
		this.next = next;
	}

        /**
         * Returns the stored bounds field, which can differ from bounds().
         */
        public Box2 getBounds() {
            return bounds;
        }

	public boolean isSegment() {
            return kind == KIND_SEGMENT;
	}

	public boolean isPair() {
            return kind == KIND_PAIR;
	}

        public boolean isPoint() {
            return kind == KIND_POINT;
        }

	public Object getValue() {
		return value;
	}

	public Item getNext() {
		return next;
	}

	public byte getKind() {
		return kind;
	}

	/**
	 * Delegates to the next item, so next must be non-null before this item's box is queried.
	 */
	public Box2 bounds() {
		return next.bounds();
	}

	/**
	 * Equality and hashCode use the id alone, so two items with equal ids match whatever their
	 * kind or value; UnorderedPair compares items by the same ids.
	 */
	public boolean equals(Object o) {
		if (o instanceof LayoutItem)
			return ((LayoutItem) o).id == id;
		return false;
	}
	
	public int hashCode() {
		return id;
	}

        static int idOf(LayoutItem item) {
            return item.id;
        }
}
