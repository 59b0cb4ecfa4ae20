/*
 * List view base that keeps all records in one model and a filtered copy in another, shows the
 * filtered copy in an item list, and adds a filter bar, hover and press tracking and an optional
 * per-item popup menu. applyFilter converts each stored value with toItem and keeps those accepted
 * by isItemVisible, which by default tests getItemName against the filter bar's matchers and
 * inverts the result when the settings say so. It replaces the filtered model only when the new
 * result differs in size or in identity at some position. Mouse events are mapped to a row by
 * executeAtPoint, which runs an ItemAction on the item under the pointer and repaints that row;
 * hitTest decides whether the pointer is over the item's active area. initComponents creates the
 * filter bar, item list and overlay that buildLayout and clearItems use, so it must run first.
 */
package com.zendeno.frontend.bookmark;

import com.welneria.framework.gui.view.ScrollableHost;
import com.welneria.framework.util.ArgumentSplitter;
import com.welneria.framework.util.FilterMatcher;
import com.jidesoft.swing.DefaultOverlayable;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.monitor.MonitorThresholds;
import com.zendeno.core.data.ProfileRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.FilterBar;
import com.zendeno.frontend.display.base.FilterSettings;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.SectionViewFilterPanel;

import java.awt.BorderLayout;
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

/**
 * Base class for list views.
 * @param <R> the data type of the list
 * @param <S> the settings type of the filter
 */
public abstract class FilterableListView<F extends FrameSession, T extends ListView<F>,
                                         R extends ProfileRecord, S extends FilterSettings> extends BaseTableView
{
    /**
     * Holds every record; filteredItems holds the shown subset and becomes the item list's model
     * in buildLayout.
     */
    private ItemListModel items;
    private ItemListModel filteredItems;
    private FilterBar<? extends S> filterBar;
    private ItemList<R> itemList;
    private MouseAdapter mouseHandler;
    private ItemPopupMenu<R> popupMenu;

    private JLabel overlayLabel;
    private DefaultOverlayable overlay;
    /**
     * Item currently flagged as hovered; onMouseMoved clears the old one before flagging a new
     * one, so this class keeps at most one flagged.
     */
    private R hoveredItem;
    /**
     * Result of the last hit test in updateCursor, exposed through isHovering.
     */
    private boolean hovering;

    public FilterableListView(SectionViewFilterPanel sectionViewFilterPanel)
    {
        super(sectionViewFilterPanel);
        items = new ItemListModel();
        filteredItems = new ItemListModel();
    }

    public abstract R toItem(Object value);

    protected abstract FilterBar<? extends S> createFilterBar();

    protected abstract String getItemName(R item);

    protected boolean isItemVisible(R item)
    {
        return matchesFilter(item);
    }

    @Override
    public void clearItems()
    {
        super.clearItems();
        items.removeAllElements();
        filteredItems.removeAllElements();
        getView().clear();
        // filterBar is created in initComponents, so clearItems must not run before that.
        filterBar.reset();
    }

    @Override
    public void unregisterListeners()
    {
        super.unregisterListeners();
        filterBar.activate();
    }

    public void resetSelection()
    {
        itemList.resetHighlight();
    }

    /**
     * Synchronized, so refreshItems calls from different threads run one at a time on this view.
     */
    public synchronized void refreshItems()
    {
        filteredItems.notifyChanged();
        applyFilter();
        getView().updateDisplay();
    }

    public ItemListModel getFilteredItems()
    {
        return filteredItems;
    }

    protected ItemListModel getItems()
    {
        return items;
    }

    protected FilterBar<? extends S> getFilterBar()
    {
        return filterBar;
    }

    protected void applyFilter()
    {
        // The new visible list is built first so the shown model is only touched when something
        // changed.
        List<R> filtered = new ArrayList<R>();
        int size = items.getSize();
        for (int i = 0; i < size; i++)
        {
            R item = toItem(items.getElementAt(i));
            if (isItemVisible(item))
            {
                filtered.add(item);
            }
        }

        // check for same elements
        boolean changed = filtered.size() != filteredItems.size();
        // Equal sizes still need an element check. Identity (!=) is used, so an equal but distinct
        // record counts as a change; for example old [a, b] and new [a, c] differ at index 1 and
        // trigger a rebuild.
        if (!changed)
        {
            for (int i = 0; i < filtered.size(); i++)
            {
                if (filtered.get(i) != filteredItems.get(i))
                {
                    changed = true;
                    break;
                }
            }
        }

        // Only on change is the model refilled, its listeners notified, the view refreshed and the
        // selection restored; a refresh that keeps the same items leaves model and selection
        // untouched.
        if (changed)
        {
            filteredItems.clear();
            for (R r : filtered)
            {
                filteredItems.addElement(r);
            }
            filteredItems.notifyChanged();
            getView().refreshDisplay();
            itemList.refreshSelection();
        }
        // The overlay hook runs on every call, with true when at least one item passed the filter;
        // zero matches gives false.
        boolean visible = filteredItems.size() > 0;
        updateOverlay(overlay, overlayLabel, visible);
    }

    /**
     * Default does nothing; subclasses decide what the overlay shows for the given flag.
     */
    protected void updateOverlay(DefaultOverlayable overlay, JLabel overlayLabel, boolean visible)
    {
        // empty default implementation
    }

    @SuppressWarnings("unchecked")
    public T getView()
    {
        return (T) super.getBaseView();
    }

    @Override
    protected void initComponents()
    {
        // The overlay and label must exist before layout, because wrapWithOverlay uses them; the
        // overlay starts hidden.
        overlay = new DefaultOverlayable();
        overlayLabel = new JLabel();

        overlay.setOverlayVisible(false);

        // createItemPopupMenu returns null by default, in which case no popup listener is
        // installed and showPopupMenu returns at once.
        popupMenu = createItemPopupMenu();

        mouseHandler = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // The popup check runs on press, release and click because the platform decides
                // which of them is the popup trigger.
                showPopupMenu(e);
                onMousePressed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                showPopupMenu(e);
                onMouseReleased(e);
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                showPopupMenu(e);
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                clearHoveredItem();
            }

            @Override
            public void mouseMoved(MouseEvent e)
            {
                onMouseMoved(e);
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                // During a drag only the cursor is updated, against the item hovered before the
                // drag; the hover flag itself does not move.
                updateCursor(hoveredItem, e);
            }
        };

        if (popupMenu != null)
        {
            popupMenu.addPopupMenuListener(new PopupMenuListener()
            {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {
                    // Closing or cancelling the popup clears the list selection that showPopupMenu
                    // set.
                    itemList.clearSelection();
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e)
                {
                    itemList.clearSelection();
                }
            });
        }

        super.initComponents();
        filterBar = createFilterBar();
        itemList = new ItemList<R>(this);
    }

    private void onMousePressed(MouseEvent e)
    {
        executeAtPoint(e, new ItemAction<R>()
        {
            public void execute(int index, R item)
            {
                // Pressed is set only when the pointer is inside the item's hit area, not anywhere
                // on its row.
                if (isMouseOverItem(item, e))
                {
                    item.setPressed(true);
                }
            }
        });
    }

    private void onMouseReleased(MouseEvent e)
    {
        executeAtPoint(e, new ItemAction<R>()
        {
            public void execute(int index, R item)
            {
                // Pressed is cleared on whichever item is under the pointer at release. If that is
                // not the hovered item, the pointer has moved between items, so hover is
                // recomputed; otherwise selection fires only for a release inside the hit area.
                item.setPressed(false);
                if (hoveredItem != item)
                {
                    clearHoveredItem();
                    onMouseMoved(e);
                }
                else if (isMouseOverItem(item, e))
                {
                    onItemSelected(item);
                }
            }
        });
    }

    protected void onItemSelected(R item)
    {
    }

    private void onMouseMoved(MouseEvent e)
    {
        executeAtPoint(e, new ItemAction<R>()
        {
            public void execute(int index, R item)
            {
                // The hover flag moves only when the pointer reaches another row, while the cursor
                // is updated on every move.
                if (item != hoveredItem)
                {
                    clearHoveredItem();

                    item.setHovered(true);
                    hoveredItem = item;
                }
                updateCursor(item, e);
            }
        });
    }

    private void updateCursor(R item, MouseEvent e)
    {
        Component c = getView().getScrollHost().getHostComponent();
        // True only with an item whose hit test passes; the host component and the item list
        // always get the same cursor.
        hovering = item != null && isMouseOverItem(item, e);
        if (hovering)
        {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            itemList.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else
        {
            c.setCursor(Cursor.getDefaultCursor());
            itemList.setCursor(Cursor.getDefaultCursor());
        }
    }

    public boolean isHovering()
    {
        return hovering;
    }

    private void clearHoveredItem()
    {
        if (hoveredItem != null)
        {
            hoveredItem.setHovered(false);
            int index = getView().indexOfItem(hoveredItem);
            // The old row is repainted so its hover highlight disappears.
            getView().repaintRow(index);
            hoveredItem = null;
        }
    }

    protected final boolean isMouseOverItem(R item, MouseEvent e)
    {
        // the scroll offset of the host is added to the mouse y coordinate
        ScrollableHost scrollHost = getView().getScrollHost();
        int mouseX = e.getX();
        // For example, with the host scrolled by 200 pixels, a pointer at y = 30 is tested at y =
        // 230.
        int mouseY = e.getY() + scrollHost.getScrollOffset();
        return hitTest(item, mouseX, mouseY);
    }

    /**
     * Default never hits, so the hand cursor, pressed state and onItemSelected stay off until a
     * subclass overrides this.
     */
    protected boolean hitTest(R item, int mouseX, int mouseY)
    {
        return false;
    }

    protected JComponent wrapWithOverlay(T view)
    {
        // The label is added to the overlay at index 0 over the view, and the overlay is the
        // component placed in the panel.
        overlay.setActualComponent(view);
        overlay.addOverlayComponent(overlayLabel, 0);
        return overlay;
    }

    protected ItemPopupMenu<R> getPopupMenu()
    {
        return popupMenu;
    }

    protected ItemPopupMenu<R> createItemPopupMenu()
    {
        return null;
    }

    private void showPopupMenu(final MouseEvent e)
    {
        if (popupMenu == null || !e.isPopupTrigger())
        {
            return;
        }
        // If the pointer is over no row, the menu still opens, with the item and selection from
        // earlier left unchanged.
        executeAtPoint(e, new ItemAction<R>()
        {
            public void execute(int index, R item)
            {
                item.setSelected(true);
                popupMenu.setItem(item);
                itemList.setSelectedIndex(index);
            }
        });
        popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
    }

    protected void executeAtPoint(MouseEvent e, ItemAction<R> action)
    {
        Point p = e.getPoint();
        int index = getView().indexAt(p);
        // A negative index means no row at the point; the action is skipped and nothing is
        // repainted.
        if (index < 0)
        {
            return;
        }
        // The row and the item list are refreshed after every action so flag changes made inside
        // it show at once.
        action.execute(index, toItem(getView().getItemAt(index)));
        getView().repaintRow(index);
        itemList.refreshView();
    }

    @Override
    protected void buildLayout()
    {
        super.buildLayout();
        getPanel().add(filterBar, BorderLayout.NORTH);
        getView().getScrollHost().add(itemList, "hidemode 3");
        // The list shows the filtered model, not the full one.
        itemList.setModel(filteredItems);
    }

    @Override
    public boolean isFilterable()
    {
        return true;
    }

    @Override
    protected void installListeners()
    {
        super.installListeners();
        // The highlight is reset when the pointer leaves and when the view is hidden, so no row
        // stays highlighted.
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseExited(MouseEvent e)
            {
                itemList.resetHighlight();
            }
        });
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentHidden(ComponentEvent e)
            {
                itemList.resetHighlight();
            }
        });
    }

    @Override
    public MouseAdapter getMouseAdapter()
    {
        return mouseHandler;
    }

    @Override
    protected void addTooltipLines(List lines)
    {
        super.addTooltipLines(lines);
        FilterSettings filter = filterBar.getCurrentFilter();
        // A filter line is added only while a filter is set; the filtered-names line only when
        // that text is non-empty.
        if (filter != null)
        {
            lines.add(new ParameterEntry(FrontendMessages.getMessage("show.0.label",
                                                                     ArgumentSplitter.format(filterBar.getDisplayValue())),
                                         filterBar.getFilterKey(),
                                         filter.toString()));
        }
        String names = filterBar.getFilteredNames();
        if (!names.equals(""))
        {
            lines.add(new ParameterEntry(FrontendMessages.getMessage("filtered.names.parameter.label"),
                                         "filteredNames", names));
        }
    }

    @Override
    public void onRefreshEvent(UpdateEvent e)
    {
        super.onRefreshEvent(e);
        // Only the filtered model's listeners are notified; the filter itself is not rerun here.
        filteredItems.notifyChanged();
    }

    @Override
    public void onDeactivate()
    {
        super.onDeactivate();
        resetSelection();
    }

    private boolean matchesFilter(R item)
    {
        String name = getItemName(item);
        Matcher[] matchers = getFilterBar().getMatchers();
        boolean inverted = getFilterBar().getSettings().isInverted();
        boolean matches = FilterMatcher.matches(name, matchers);
        // Inversion flips the result: a name matching the patterns is shown normally and hidden
        // when the settings are inverted.
        return inverted ? !matches : matches;
    }

    @Override
    protected JComponent createComponent(GraphPanel view)
    {
        // The cast through ListView lets the GraphPanel argument be passed as T to
        // wrapWithOverlay.
        return wrapWithOverlay((T)(ListView)view);
    }

    @Override
    public GraphPanel getBaseView()
    {
        // getView calls super.getBaseView, so this override does not recurse.
        return getView();
    }

    @Override
    public abstract MonitorThresholds getDataSource();

    /**
     * Callback run by executeAtPoint with the row index and converted item under the pointer.
     */
    protected static interface ItemAction<R extends ProfileRecord>
    {
        void execute(int index, R item);
    }
}
