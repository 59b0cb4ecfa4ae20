/*
 * Adapts a row item to the selection protocol. Reads come from the row, writes go through the
 * owning mode's flag hook, and the owner node is found by climbing past enclosing rows to the
 * group.
 */
package app.sort;

final class NodeSelectionItem implements SelectionItem {

    private final SelectionMode owner;
    private final RowItem node;

    NodeSelectionItem(SelectionMode owner, RowItem node) {
        this.owner = owner;
        this.node = node;
    }

    public boolean isSelected() {
        return node.isSelected();
    }

    public void setSelected(boolean flag) {
        owner.setNodeSelectedFlag(node, flag);
    }

    /**
     * True when no edge items of the mode's node are selected.
     */
    public boolean hasNoSubItems() {
        return owner.node.getGroup().getSelectedEdgeItems().isEmpty();
    }

    public NodeItem getOwnerNode() {
        LayoutNode li = node.getParent();
        while (li instanceof RowItem) {
            li = ((RowItem)li).getParent();
        }
        if (li instanceof GroupItem) {
            return ((GroupItem)li).getNodeItem();
        }
        return null;
    }
}
