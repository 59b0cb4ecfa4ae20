// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of nodes with children: keeps the parent, the child list and the expanded state, and tells
 * the tree table model at the root when the shape of the visible tree changes.
 */
public abstract class AbstractExpandable implements Expandable {
    private Expandable parent;
    private List<Object> children;
    private boolean expanded;
    private boolean expandable = true;

    public AbstractExpandable() {
    }

    @Override
    public Expandable getParent() {
        return parent;
    }

    @Override
    public void setParent(Expandable parent) {
        this.parent = parent;
    }

    @Override
    public int getLevel() {
        int level = 0;
        for (Expandable p = getParent(); p != null; p = p.getParent()) {
            if (!(p instanceof RootExpandableRow)) {
                level++;
            }
        }
        return level;
    }

    @Override
    public Node getNextSibling() {
        Expandable p = getParent();
        if (p == null) {
            return null;
        }
        int index = p.getChildIndex(this);
        return index >= 0 && index + 1 < p.getChildrenCount() ? (Node) p.getChildAt(index + 1) : null;
    }

    @Override
    public Node getPreviousSibling() {
        Expandable p = getParent();
        if (p == null) {
            return null;
        }
        int index = p.getChildIndex(this);
        return index > 0 ? (Node) p.getChildAt(index - 1) : null;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            notifyStructureChanged();
        }
    }

    @Override
    public boolean isExpandable() {
        return expandable;
    }

    @Override
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    @Override
    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /** True when at least one child would be shown if this node were expanded. */
    public boolean hasVisibleChildren() {
        return hasChildren();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List getChildren() {
        return children == null ? Collections.emptyList() : children;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setChildren(List children) {
        if (children == null) {
            this.children = null;
        } else {
            this.children = new ArrayList<Object>(children);
            for (Object child : this.children) {
                adopt(child);
            }
        }
        notifyStructureChanged();
    }

    @Override
    public int getChildrenCount() {
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getChildAt(int index) {
        return children == null || index < 0 || index >= children.size() ? null : children.get(index);
    }

    @Override
    public int getChildIndex(Object child) {
        if (children == null) {
            return -1;
        }
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object addChild(Object child) {
        return addChild(getChildrenCount(), child);
    }

    @Override
    public Object addChild(int index, Object child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(Math.max(0, Math.min(index, children.size())), child);
        adopt(child);
        notifyStructureChanged();
        return child;
    }

    /** Inserts the given children at the index. */
    public void addChildren(int index, List<?> newChildren) {
        if (newChildren == null) {
            return;
        }
        if (children == null) {
            children = new ArrayList<>();
        }
        int at = Math.max(0, Math.min(index, children.size()));
        for (Object child : newChildren) {
            children.add(at++, child);
            adopt(child);
        }
        notifyStructureChanged();
    }

    /** Adds all given children at the end. */
    public void addChildren(List<?> newChildren) {
        if (newChildren == null) {
            return;
        }
        if (children == null) {
            children = new ArrayList<>();
        }
        for (Object child : newChildren) {
            children.add(child);
            adopt(child);
        }
        notifyStructureChanged();
    }

    @Override
    public boolean removeChild(Object child) {
        int index = getChildIndex(child);
        if (index < 0) {
            return false;
        }
        children.remove(index);
        if (child instanceof Node && ((Node) child).getParent() == this) {
            ((Node) child).setParent(null);
        }
        notifyStructureChanged();
        return true;
    }

    @Override
    public void removeAllChildren() {
        if (children != null) {
            for (Object child : children) {
                if (child instanceof Node && ((Node) child).getParent() == this) {
                    ((Node) child).setParent(null);
                }
            }
            children.clear();
        }
        notifyStructureChanged();
    }

    private void adopt(Object child) {
        if (child instanceof Node) {
            ((Node) child).setParent(this);
        }
    }

    /** Tells the model at the root (if any) that the cells of these children changed. */
    public void notifyChildrenUpdated(List<?> updatedChildren) {
        Expandable node = this;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        if (node instanceof RootExpandableRow && updatedChildren != null) {
            TreeTableModel<?> model = ((RootExpandableRow) node).getModel();
            if (model != null) {
                for (Object child : updatedChildren) {
                    int index = child instanceof Row ? model.getRowIndex((Row) child) : -1;
                    if (index >= 0) {
                        model.fireTableRowsUpdated(index, index);
                    }
                }
            }
        }
    }

    /** Tells the model at the root (if any) that the visible rows must be recomputed. */
    protected void notifyStructureChanged() {
        Expandable node = this;
        while (node.getParent() != null) {
            node = node.getParent();
        }
        if (node instanceof RootExpandableRow) {
            TreeTableModel<?> model = ((RootExpandableRow) node).getModel();
            if (model != null) {
                model.treeStructureChanged();
            }
        }
    }
}
