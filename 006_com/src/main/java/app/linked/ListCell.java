package app.linked;

/**
 * Cell of a ChainList: holds one value and the links to the cells before and after it.
 */
public class ListCell {
	ListCell prev, next;
	Object value;

	ListCell(Object value) {
		this.value = value;
	}

	/** The cell after this one, or null at the tail. */
	public ListCell next() {
		return next;
	}

	/** The cell before this one, or null at the head. */
	public ListCell prev() {
		return prev;
	}

	public Object value() {
		return value;
	}

	/** Replaces the value; the cell stays linked where it is. */
	public void setValue(Object value) {
		this.value = value;
	}
}
