/*
 * Shows the inherited item list in a searchable Swing JList. The base class's items list holds the
 * data and an ItemListModel mirrors it: refreshView rebuilds the model, while insertIntoView,
 * removeFromView and setItemAt keep it in step one change at a time. The view registers itself as
 * the list's selection listener, adds a double-click listener that opens the editor for a single
 * selection, and binds a find action for quick search.
 */
package com.welneria.framework.gui.list.selection;

import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;
import com.welneria.framework.gui.quicksearch.SearchableList;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

public abstract class JListView extends ItemListBase
        implements QuickSearchListener, ListSelectionListener {

    /**
     * An empty rectangle at the origin; scrolling it into view moves the list to its top-left.
     */
    static final Rectangle zeroRect = new Rectangle(0, 0, 0, 0);

    private ItemListModel model;
    /**
     * Package-visible so ScrollToVisibleTask can reach the list.
     */
    SearchableList list;
    private FindAction helper;

    protected JListView(Component owner) {
        super(owner);
    }

    public void focusList() {
        list.requestFocus();
    }

    public void addSelectionListener(ListSelectionListener l) {
        list.addListSelectionListener(l);
    }

    public void setSelectedItem(Object item) {
        if (item == null) {
            list.clearSelection();
        } else {
            list.setSelectedValue(item, true);
        }
    }

    public void scrollToIndex(int index) {
        list.ensureIndexIsVisible(index);
    }

    /**
     * Overwrites the pre-existing item with the specified replacement item.
     * Override this method if overwriting an item requires anything more than
     * storing the item in the items list.
     *
     * @param replacement The replacement item
     * @param index       The zero-based index
     */
    protected void setItemAt(Object replacement, int index) {
        // Both stores must change together, or the displayed row and the stored item at this index
        // diverge.
        getItemsView().set(index, replacement);
        model.set(index, replacement);
    }

    protected abstract HighlightRenderer createRenderer();

    @Override
    protected void refreshView() {
        model.clear();
        for (Object o : getItemsView()) {
            model.addElement(o);
        }
        // The scroll runs on the event dispatch thread, and is queued when refreshView is called
        // from another thread.
        Runnable task = new ScrollToVisibleTask(this);
        if (!EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(task);
        } else {
            task.run();
        }
    }

    protected void setSelectionModel(ListSelectionModel sm) {
        list.setSelectionModel(sm);
    }

    @Override
    protected JComponent createView() {
        return list;
    }

    @Override
    protected int getLeadIndex() {
        return list.getSelectionModel().getLeadSelectionIndex();
    }

    @Override
    protected void setLeadIndex(int index) {
        list.getSelectionModel().setLeadSelectionIndex(index);
    }

    @Override
    public int[] getSelectedIndices() {
        return list.getSelectedIndices();
    }

    protected int getMaxSelectedIndex() {
        return list.getSelectionModel().getMaxSelectionIndex();
    }

    protected int getMinSelectedIndex() {
        return list.getSelectionModel().getMinSelectionIndex();
    }

    @Override
    protected void setIndexSelected(int index, boolean value) {
        // A false value in a multi-selection mode adds the index to the current selection, which
        // onSortUp and onSortDown use to keep a moved block selected; a true value, or
        // single-selection mode, replaces the selection.
        boolean multiple = !value && (list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION);
        if (multiple) {
            list.addSelectionInterval(index, index);
        } else {
            list.setSelectedIndex(index);
        }
        list.ensureIndexIsVisible(index);
    }

    @Override
    protected void removeFromView(int index) {
        model.remove(index);
    }

    @Override
    protected void insertIntoView(Object item, int index) {
        model.insertElementAt(item, index);
    }

    @Override
    protected int indexAt(Point point) {
        int index = list.locationToIndex(point);
        // locationToIndex returns the nearest cell even for points below the last row, so the cell
        // bounds check turns such misses into -1.
        if (index > -1 && !list.getCellBounds(index, index).contains(point)) {
            index = -1;
        }
        return index;
    }

    @Override
    protected void initScrollPane() {
        // The model and list are built before the superclass setup, since createView returns this
        // list.
        model = new ItemListModel();
        list = new SearchableList(model);
        HighlightRenderer renderer = createRenderer();
        list.setCellRenderer(renderer);
        list.setSelectionMode(getSelectionMode());
        super.initScrollPane();
    }

    protected int getSelectionMode() {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected void addMouseListeners() {
        super.addMouseListeners();
        list.addListSelectionListener(this);
        list.addMouseListener(new DoubleClickListener(this));
    }

    // convenience method used for double-click
    protected void activateSelection() {
        // A double click opens the editor via onReset only when an edit section exists and exactly
        // one item is selected.
        if (hasEditSection() && getSelectedIndices().length == 1) {
            onReset();
        }
    }

    public void selectItem(Object item) {
        // Finds the item's row and fires a change event for it, so that cell is repainted.
        int index = model.indexOf(item);
        model.fireItemChanged(index);
    }

    protected void notifyItemChanged(int index) {
        model.fireItemChanged(index);
    }

    protected FindAction getHelper() {
        return helper;
    }

    @Override
    protected void initActions() {
        super.initActions();
        helper = new FindAction(this);
    }

    @Override
    protected void registerActions() {
        super.registerActions();
        KeyBindings2.bindAccelerator(1, this, helper);
    }

    @Override
    public void startSearch() {
        list.startQuickSearch();
    }

}
