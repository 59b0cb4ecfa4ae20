/*
 * Manages a list panel that can hand entries over to a child panel and take them back. Opening a
 * selected popup entry in a top-level panel stores it in `items2` under its key, creates the child
 * panel on first use and refreshes both panels. Opening one in a nested panel removes it from the
 * parent's map instead. Each refresh reloads data, resizes the container, revalidates the pane and
 * refreshes the view; nested panels also refresh the parent container's pane and scroll panel
 * after selection changes or moves.
 */
package com.zendeno.frontend.selectablelist;

import com.zendeno.agent.common.collections.HashItemMap;
import com.zendeno.agent.common.collections.ItemMap;
import com.zendeno.core.model.ListItem;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.export.ViewState;
import com.zendeno.frontend.windows.export.components.support.ChildHelper;
import com.zendeno.frontend.windows.export.components.support.ChildSelection;
import com.zendeno.frontend.windows.FrontendWindow;

import java.util.ArrayList;

/**
 *
 * F: frontend window class
 * T: list container
 * R: entry type
 *
 */

public abstract class NestedListPanel<
        F extends FrontendWindow,
        T extends ListContainer<F, R>,
        R extends ListItem,
        S extends ViewState
        > extends HoverListBase<F, T, R, S> {

    /**
     * Created in initItems, so it exists only after the base class has initialized the items.
     */
    private ItemMap<R> items2; // entries moved to the child list, by key
    private NestedListPanel<F, T, R, S> child;
    private ChildHelper childHelper;
    private ChildSelection childSelection;

    public NestedListPanel(ViewContext<F> viewContext) {
        super(viewContext);
    }

    protected abstract NestedListPanel<F, T, R, S> createChild();
    protected abstract void refreshData();
    protected abstract void matchesFilter(R entry);
    protected abstract void onItemChanged(R element);
    protected abstract long keyOf(R entry);

    /**
     * Returns the child list panel, created when the first entry is moved to it.
     */
    public NestedListPanel<F, T, R, S> getChild() {
        return child;
    }

    public int getItemCount() {
        return items2.size();
    }

    protected ItemMap<R> getItems2() {
        return items2;
    }

    @Override
    protected void initChildHelpers() {
        super.initChildHelpers();
        childHelper = new ChildHelper(this);
        childSelection = new ChildSelection(this);
    }

    @Override
    protected void initItems() {
        super.initItems();
        // Created after super.initItems so the base items are set up first.
        items2 = new HashItemMap<>();
    }

    @Override
    protected void clearHover() {
        super.clearHover();
        // A nested panel also updates the pane of its parent's container, so the list it sits in
        // shows the hover change.
        if (isNested()) {
            getListPane().updatePane();
        }
    }

    private ListPane getListPane() {
        return ((ListContainer) getParentPanel().getContainer()).getPane();
    }

    public ChildHelper getChildHelper() {
        return childHelper;
    }

    public ChildSelection getChildSelection() {
        return childSelection;
    }

    public boolean isNested() {
        return false;
    }


    protected NestedListPanel<F, T, R, S> getParentPanel() { return null; }

    public int getDepth() {
        // Walks up the parent panels to the root, and each level returns the root's
        // Integer.MIN_VALUE unchanged.
        NestedListPanel<F, T, R, S> parentPanel = getParentPanel();
        if (parentPanel != null) {
            return parentPanel.getDepth();
        }
        return Integer.MIN_VALUE;
    }

    protected ItemSource<R> createItemSource() {
        return null;
    }

    @Override
    public void onSelectionChanged() {
        super.onSelectionChanged();
        refreshTree();
    }

    @Override
    protected void onItemMoved() {
        super.onItemMoved();
        refreshTree();
    }

    private void refreshTree() {
        if (isNested()) {
            NestedListPanel<F, T, R, S> parentPanel = getParentPanel();
            ListContainer listContainer = (ListContainer) parentPanel.getContainer();
            listContainer.getPane().updatePane();
            listContainer.getScrollPanel().refresh();
        }
    }

    public void openSelected() {
        R selectedEntry = (R) getPopupMenu().getSelectedItem();
        if (selectedEntry != null) {
            // Nested panels give the entry back to their parent; top-level panels move it to their
            // child.
            if (isNested()) {
                openItem(selectedEntry);
            } else {
                addItem(selectedEntry);
            }
        }
    }

    private void addItem(R entry) {
        long key = keyOf(entry);
        // Entries are keyed by keyOf, so adding an entry with a key already present replaces the
        // stored one.
        items2.put(key, entry);
        if (child == null) {
            // The child is created only once; it takes the current visible height of this panel's
            // container and the pane is told a child now exists.
            child = createChild();
            child.getContainer().setViewHeight(((ListContainer) getContainer()).getVisibleHeight());
            ((ListContainer) getContainer()).getPane().onChildCreated();
        }
        child.matchesFilter(entry);

        // The child is refreshed before this panel so both show the moved entry.
        child.refreshSelf();
        onItemChanged(entry);

        refreshSelf();
        refreshView();
    }

    private void openItem(R entry) {
        removeItem(entry);
        refreshAfterRemove();
    }

    public void removeAll() {
        // Relies on a subclass returning a parent from getParentPanel, as the default is null.
        NestedListPanel<F, T, R, S> parent = getParentPanel();

        // remove all entries from parent list
        for (R element : new ArrayList<>(parent.items2.values())) {
            removeItem(element);
        }

        refreshAfterRemove();
    }

    private void refreshAfterRemove() {
        refreshSelf();
        getParentPanel().refreshSelf();
        // Selection changed triggers refreshTree, which also refreshes the parent container for
        // nested panels.
        onSelectionChanged();
    }

    private void removeItem(R element) {
        // The change is reported before the entry leaves the parent's map, then the parent
        // re-applies its filter to it.
        onItemChanged(element);

        NestedListPanel<F, T, R, S> parent = getParentPanel();
        parent.items2.remove(keyOf(element));
        parent.matchesFilter(element);
    }

    protected boolean containsKey(long key) {
        return items2.containsKey(key);
    }

    private void refreshSelf() {
        refreshData();

        ((ListContainer) getContainer()).updateSizes();

        ListPane listPane = ((ListContainer) getContainer()).getPane();
        listPane.revalidatePane();

        refreshView();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Propagates look-and-feel updates to the child panel once one exists.
        if (child != null) {
            child.updateUI();
        }
    }

    public void addChildView() {
        ListPane listPane = getListPane();
        HoverPopupList popupList = new HoverPopupList<>(this, listPane.getPopupHost());
        registerPopupList(popupList);
        listPane.add(popupList, "hidemode 3");
    }

    @Override
    protected ItemRenderer createPopupMenu() {
        // Returns whatever createItemSource supplies, which is null unless a subclass overrides
        // it.
        return createItemSource() ;
    }
}
