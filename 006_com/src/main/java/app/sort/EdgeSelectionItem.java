/*
 * Adapts one edge item to the selection protocol. Reads come from the edge, writes go through the
 * owning mode's flag hook, and the owner node is found by climbing past nested edges to the group.
 */
package app.sort;

final class EdgeSelectionItem implements SelectionItem {

    private final SelectionMode owner;
    private final EdgeItem edge;

    EdgeSelectionItem(SelectionMode owner, EdgeItem edge) {
        this.owner = owner;
        this.edge = edge;
    }

    public boolean isSelected() {
        return edge.isSelected();
    }

    public void setSelected(boolean flag) {
        owner.setEdgeSelectedFlag(edge, flag);
    }

    public boolean hasNoSubItems() {
        // True when no row items of the mode's node are selected.
        return owner.node.getGroup().getSelectedRowItems().isEmpty();
    }

    public NodeItem getOwnerNode() {
        EdgeParent li = edge.getParent();
        while (li instanceof EdgeItem) {
            li = ((EdgeItem)li).getParent();
        }
        if (li instanceof GroupItem) {
            return ((GroupItem)li).getNodeItem();
        }
        return null;
    }
}
