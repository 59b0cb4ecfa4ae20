package com.welneria.framework.gui.tree2;

public class ItemNode extends TreeNodeBase {

    // +--------+
    // + Fields +
    // +--------+

    private String description;

    // +--------------+
    // + Constructor +
    // +--------------+

    public ItemNode(String item) {
        // A missing description is stored as an empty string, not null, so getDescription never
        // returns null from this constructor.
        this(item, "");
    }

    public ItemNode(String item, String description) {
        super(item);
        this.description = description;
    }

    // +--------------------------+
    // + TreeNodeBase overrides: +
    // +--------------------------+

    @Override
    public int compareWith(TreeNodeBase other) {
        if (!(other instanceof ItemNode)) {
            // Delegates to the other node's ordering and negates it, so that mixed comparisons
            // stay antisymmetric with whatever that subclass defines.
            return -other.compareWith(this);
        }

        // Two item nodes compare by their toString text, which is the user object passed in as the
        // item.
        return super.compareWith(other);
    }

    /**
     * this <code>ItemNode</code>'s user object/value type (taken from the 006 twin; subclasses
     * return their own value).
     */
    public Object getValue() {
        return getUserObject();
    }

    /**
     * this <code>ItemNode</code>'s text, shown in the description area of a
     * <code>TreeBrowserPanel</code> when the node is selected.
     */
    public String getText() {
        return getDescription();
    }

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int compareTo(Object obj) {
		return compareWith((TreeNodeBase) obj);
	}
}
