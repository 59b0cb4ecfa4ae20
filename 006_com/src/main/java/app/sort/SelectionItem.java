/*
 * Common view of a selectable row or edge, used by SelectionMode's toggle logic.
 */
package app.sort;

interface SelectionItem {
    boolean isSelected();
    void setSelected(boolean flag);
    boolean hasNoSubItems();
    NodeItem getOwnerNode();
}
