/*
 * Base view for a filterable list of items that react to hover, press and context-menu clicks,
 * shown in a HoverPopupList laid over the view's scroll area. Every item lives in one model, and
 * the items that pass the controller's matchers are copied into a second model that the list
 * displays. updateSelection rebuilds that second model only when its contents differ. One mouse
 * handler maps each event to a row, tracks the hovered item and the cursor, marks items pressed
 * and opens an optional popup. Subclasses supply hit testing, item text and press behaviour
 * through hooks. Moves change the full model at once and are also recorded so they can be
 * replayed.
 */
package com.zendeno.frontend.selectablelist;

import com.welneria.framework.gui.DragScroller;
import com.welneria.framework.gui.scroll.ScrollArea;
import com.welneria.framework.text.ListFormatter;
import com.welneria.framework.util.PatternUtil;
import com.welneria.framework.util.TextUtil;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.config.ViewEvent;
import com.zendeno.config.views.ListConfig;
import com.zendeno.core.items.ListItem;
import com.zendeno.core.items.PendingMove;
import com.zendeno.frontend.export.ColumnSpec;
import com.zendeno.frontend.windows.export.FilterSet;
import com.zendeno.frontend.windows.export.ListController;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.export.ViewState;
import com.zendeno.frontend.windows.export.base.ParentView;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class HoverListBase<F extends FrontendWindow, T extends DraggableList<F, R>, R extends ListItem, S extends ViewState> extends ParentView<F, T> {
    /**
     * Full, unfiltered items; reordered by moveItem and applyPendingMoves.
     */
    private RefreshableListModel<R> items;
    /**
     * Filtered subset of items, in the same order; this is the model the popup list displays.
     */
    private RefreshableListModel<R> selection;
    /**
     * Every move made through moveItem, kept in order so applyPendingMoves can replay them;
     * emptied by onReset.
     */
    private List<PendingMove> pendingMoves = new ArrayList<PendingMove>();
    private ListController<? extends S> controller;
    private HoverPopupList<R> list;
    private MouseAdapter mouseHandler;
    private ItemRenderer<R> popupMenu;
    private JLabel overlayLabel;
    private DefaultOverlayable overlay;
    /**
     * Item currently marked hovered, or null; set by handleHover and cleared by clearHover.
     */
    private R currentItem;
    /**
     * True only while the pointer is inside the hit area of an enabled item, as last computed by
     * updateHoverCursor.
     */
    private boolean hovering;
    private DragScroller dragSupport;

    public HoverListBase(ViewContext<F> ctx) {
        super(ctx);
        items = new RefreshableListModel<>();
        selection = new RefreshableListModel<>();
    }

    protected abstract ListController<? extends S> createController();
    protected abstract String describeItem(R item);

    /**
     * By default an item is visible when its describeItem text passes the controller's filter.
     */
    protected boolean isVisibleItem(R i) {
        return matchesFilter(i);
    }

    public R getCurrentItem() {
        return currentItem;
    }

    @Override
    public void onReset() {
        super.onReset();
        items.removeAllElements();
        selection.removeAllElements();
        pendingMoves.clear();
        getView().clearLog();
        controller.deactivate();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        controller.activate();
        if(popupMenu != null) {
            popupMenu.hidePopup();
        }
    }

    public void fireListExit() {
        list.fireMouseExit();
    }

    /**
     * Synchronized so concurrent callers do not interleave rebuilding the selection model with its
     * layout refresh.
     */
    public synchronized void refreshItems() {
        selection.refreshContents();
        updateSelection();
        getView().refreshLayout();
        getView().getScrollArea().refresh();
    }

    protected List<PendingMove> getPendingMoves() {
        return pendingMoves;
    }

    public RefreshableListModel<R> getSelection() {
        return selection;
    }

    protected RefreshableListModel<R> getItems() {
        return items;
    }

    protected ListController<? extends S> getController() {
        return controller;
    }

    /**
     * Walks the full model and keeps each visible item in order. Items are compared by identity,
     * so a change is seen only if the count differs or some position holds a different object.
     * Example: items [a,b,c] with b filtered out gives [a,c]; if selection already holds [a,c],
     * nothing is rebuilt and only the overlay is updated.
     */
    protected void updateSelection() {
        List<R> newSelection = new ArrayList<>();
        for(int i=0, size=items.getSize(); i<size; i++) {
            R item = items.getElementAt(i);
            if(isVisibleItem(item)) {
                newSelection.add(item);
            }
        }
        boolean selectionChanged = newSelection.size() != selection.size();
        if(!selectionChanged) {
            for (int i = 0; i < newSelection.size(); i++) {
                if (newSelection.get(i) != selection.get(i)) {
                    selectionChanged = true;
                    break;
                }
            }
        }
        if(selectionChanged) {
            // clear, addElement and refreshContents only schedule a single contents-changed event,
            // because the model fires no interval events itself.
            selection.clear();
            for (R r : newSelection) {
                selection.addElement(r);
            }
            selection.refreshContents();
            getView().updateSizes();
            list.updateBounds();
        }

        // The overlay hook is called on every pass, whether or not the selection changed, with
        // true when at least one item is visible.
        boolean overlayVisible = !selection.isEmpty();
        updateOverlay(overlay, overlayLabel, overlayVisible);
    }

    /**
     * Hook for subclasses to show or hide the overlay label; does nothing by default.
     */
    protected void updateOverlay(DefaultOverlayable overlay, JLabel overlayLabel, boolean overlayVisible) {
    }

    @Override
    protected void initComponents() {
        overlay = new DefaultOverlayable();

        overlayLabel = new JLabel();
        overlay.setOverlayVisible(false);

        popupMenu = createPopupMenu();
        // Popup handling runs on press, release and click because Swing reports the popup trigger
        // on different events on different platforms.
        mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handlePopup(e);
                handlePress(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handlePopup(e);
                handleRelease(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                handlePopup(e);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                clearHover();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (itemIndexAt(e) < 0) {
                    clearHover();
                } else {
                    handleHover(e);
                }
            }

            // Dragging only updates the cursor for the hovered item; it does not move the hover to
            // another row.
            @Override
            public void mouseDragged(MouseEvent e) {
                updateHoverCursor(currentItem, e);
            }
        };
        if(popupMenu != null) {
            popupMenu.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                // Closing or cancelling the popup drops the list selection that handlePopup set.
                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    list.clearSelection();
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    list.clearSelection();
                }
            });
        }
        super.initComponents();

        controller = createController();
        setList(new HoverPopupList<R>(this));
        dragSupport = new DragScroller(getView().getScrollArea().getContentComponent(), DragScroller.Orientation.VERTICAL, this::onScroll);
    }

    protected void setList(HoverPopupList<R> list) {
        this.list = list;
        list.setModel(selection);
    }

    /**
     * Moves the vertical scroll bar by the drag delta, so dragging the content scrolls it one
     * pixel per pixel of drag.
     */
    private void onScroll(DragScroller.DragEvent event) {
        ScrollArea scrollPane = getView().getScrollArea();
        scrollPane.scroll(scrollPane.getVerticalScrollBar(), event.getDelta(), 1);
    }

    public DragScroller getDragSupport() {
        return dragSupport;
    }

    private void handlePress(MouseEvent e) {
        executeAtItem(e, (index, item) -> {
            if(isOverItem(item, e)) {
                item.setPressed(true);
            }
        });
    }

    /**
     * If the pointer was released over a row other than the hovered one, hover moves to that row
     * and nothing is pressed. Otherwise pressItem decides whether a press fires.
     */
    private void handleRelease(MouseEvent e) {
        executeAtItem(e, (index, item) -> {
            item.setPressed(false);
            if(currentItem != item) {
                clearHover();
                handleHover(e);
            } else {
                pressItem(e, item);
            }
        });
    }

    /**
     * Fires onItemPressed only when the release point is within the item's hit area and the item
     * is enabled.
     */
    protected void pressItem(MouseEvent e, R item) {
        if(isOverItem(item, e)) {
            onItemPressed(item);
        }
    }

    protected void onItemPressed(R item) {
    }

    /**
     * Switching to a new item first clears the old hover, so at most one item is marked hovered at
     * a time.
     */
    private void handleHover(MouseEvent e) {
        executeAtItem(e, (index, item) -> {
            if(item != currentItem) {
                clearHover();
                item.setHovered(true);
                currentItem = item;
            }
            updateHoverCursor(item, e);
        });
    }

    protected void updateHoverCursor(R item, MouseEvent e) {
        Component component = getView().getScrollArea().getContentComponent();
        hovering = item != null && isOverItem(item, e);
        if(hovering) {
            component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            list.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            component.setCursor(Cursor.getDefaultCursor());
            list.setCursor(Cursor.getDefaultCursor());
        }
    }

    public boolean isHovering() {
        return hovering;
    }

    /**
     * Repaints the row of the previously hovered item so its hover state is cleared on screen.
     */
    protected void clearHover() {
        if(currentItem != null) {
            currentItem.setHovered(false);
            int index = getView().indexOf(currentItem);
            getView().repaintRow(index);
            currentItem = null;
        }
    }

    /**
     * The event y is shifted by the scroll offset before hit testing. With the default hitTest,
     * which always returns false, no item ever counts as hovered or pressed unless a subclass
     * overrides it. Disabled items never count.
     */
    protected final boolean isOverItem(R item, MouseEvent e) {
        ScrollArea scrollPane = getView().getScrollArea();
        return hitTest(item, e.getX(), e.getY()+scrollPane.getScrollOffset()) && !item.isDisabled();
    }

    /**
     * Receives coordinates already shifted by the scroll offset; subclasses define each item's
     * clickable region.
     */
    protected boolean hitTest(R item, int x, int y) {
        return false;
    }

    @Override
    protected JComponent wrapContent(T content) {
        overlay.setActualComponent(content);
        overlay.addOverlayComponent(overlayLabel, 0);
        return overlay;
    }

    protected ItemRenderer<R> getPopupMenu() {
        return popupMenu;
    }

    @Override
    public abstract ListConfig getConfig();

    protected ItemRenderer<R> createPopupMenu() {
        return null;
    }

    /**
     * Marks the row's item selected, points the popup at it, selects its index in the list and
     * opens the popup at the event position on the source component.
     */
    private void handlePopup(MouseEvent e) {
        if(popupMenu == null || !e.isPopupTrigger()) {
            return;
        }
        executeAtItem(e, (index, item) -> {
            item.setSelected(true);
            popupMenu.setItem(item);
            list.setSelectedIndex(index);
            popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
        });
    }

    /**
     * Does nothing when the point maps to no row, which rowAt reports as a negative index.
     * Otherwise, after the action the row is repainted, the list selection is refreshed and
     * onSelectionChanged runs, so that hook fires on every press, release, hover and popup event
     * over a row.
     */
    protected void executeAtItem(MouseEvent e, ItemAction<R> action) {
        int index = itemIndexAt(e);
        if(index < 0) {
            return;
        }
        action.execute(index, getView().getItem(index));
        getView().repaintRow(index);
        list.refreshSelection();
        onSelectionChanged();
    }

    protected void resetListView() {
        list.updateBounds();
        list.refreshSelection();
    }

    public void onSelectionChanged() {
    }

    private int itemIndexAt(MouseEvent e) {
        Point p = e.getPoint();
        return getView().rowAt(p);
    }

    @Override
    protected void addViews() {
        super.addViews();

        // The controller sits at the top of the content, and the list goes into the scroll area
        // with the "hidemode 3" layout constraint.
        JComponent c = getContent();
        c.add(controller, "North");
        getView().getScrollArea().add(list, "hidemode 3");
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // Leaving the view or hiding it sends a synthetic exit to the list, so rollover state does
        // not stay on a row.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                list.fireMouseExit();
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                list.fireMouseExit();
            }
        });
    }

    @Override
    public MouseAdapter getMouseHandler() {
        return mouseHandler;
    }

    @Override
    protected void addColumnSpecs(List<ColumnSpec> cols) {
        super.addColumnSpecs(cols);

        FilterSet filterSet = controller.getFilterSet();
        if(filterSet != null) {
            // Items of the controller's filter set, joined with "or" as the column value when this
            // branch adds a column.
            List values = filterSet.items();
            if(values.isEmpty()) {
                cols.add(new ColumnSpec(FrontendMessages.getMessage("show.0.label", new Object[]{TextUtil.toDisplayString(controller.getFilterText())}),
                        controller.getFilterKey(), ListFormatter.join(values, ListFormatter.Conjunction.OR)));
            }
        }
        // A column for the filter text is added only when that text is not empty.
        String filteredNames = controller.getFilterState().getText();
        if(!filteredNames.isEmpty()) {
            cols.add(new ColumnSpec(FrontendMessages.getMessage("filtered.names.parameter.label"), "filteredNames", filteredNames));
        }
    }

    @Override
    public void onViewEvent(ViewEvent event) {
        super.onViewEvent(event);

        selection.refreshContents();
    }

    @Override
    public void onExit() {
        super.onExit();
        fireListExit();
    }

    private boolean matchesFilter(R item) {
        return matchesFilter(describeItem(item));
    }

    /**
     * Result of PatternUtil.matchesAny over the controller's matchers, negated when the filter
     * options are inverted.
     */
    public boolean matchesFilter(String check) {
        Matcher[] matchers = getController().getFilterState().getMatchers();
        boolean inverted = getController().getFilterState().getOptions().isInverted();
        boolean result = PatternUtil.matchesAny(check, matchers);
        return inverted ? !result : result;
    }

    /**
     * toIndex is a position in the list before removal. Removing first shifts later items down by
     * one, so a forward move inserts one slot earlier. Example: from 1 to 4 removes index 1 and
     * inserts at 3, which lands the item just before what was at index 4. From 4 to 1 inserts at 1
     * unchanged.
     */
    public void moveItem(int fromIndex, int toIndex) {
        PendingMove move = new PendingMove(fromIndex, toIndex);
        pendingMoves.add(move);
        R s = items.remove(fromIndex);
        items.add(toIndex-(fromIndex < toIndex ? 1 : 0), s);
        refreshItems();
        onItemMoved();
    }

    protected void onItemMoved() {
    }

    /**
     * Replays every recorded move in order on the full model, using the same index adjustment as
     * moveItem. The list of moves itself is left unchanged.
     */
    protected void applyPendingMoves() {
        for(PendingMove move : getPendingMoves()) {
            int fromIndex = move.from();
            R s = items.remove(fromIndex);
            int toIndex = move.to();
            items.add(toIndex-(fromIndex < toIndex ? 1 : 0), s);
        }
    }

    public boolean isListActive() {
        return list.isActive();
    }

    protected interface ItemAction<R extends ListItem> {
        void execute(int index, R item);
    }
}
