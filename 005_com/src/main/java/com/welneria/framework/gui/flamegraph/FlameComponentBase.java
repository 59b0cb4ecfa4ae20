package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.flamegraph.action.AddColorizationAction;
import com.welneria.framework.gui.flamegraph.action.ColorizeGraphAction;
import com.welneria.framework.gui.flamegraph.action.EditColorizationAction;
import com.welneria.framework.gui.flamegraph.action.PreviousRootAction;
import com.welneria.framework.gui.flamegraph.action.RemoveColorizationAction;
import com.welneria.framework.gui.flamegraph.action.ResetRootAction;
import com.welneria.framework.gui.flamegraph.action.SetAsRootAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.welneria.framework.gui.quicksearch.Lifecycle;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.SearchController;
import com.welneria.framework.gui.quicksearch.SearchMode;
import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Base for a flame graph component. It holds the levels, the history of focus states for
 * navigating into a node, hover and context-menu state, and quick search. Subclasses supply the
 * view and the colorization rules.
 */
public abstract class FlameComponentBase<F extends FlameGraphNode> implements QuickSearchListener, Lifecycle
{

    /**
     * Builds count colors spaced evenly from "from" to "to", both ends included. Count 2 gives
     * fractions 0.0 and 1.0; count 3 gives 0.0, 0.5 and 1.0.
     */
    public static List<Color> createPalette(int count, Color from, Color to)
    {
        List<Color> colors = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            colors.add(SwingUtils.interpolateColor(from, to, ( 1.0 / (count - 1) ) * i));
        }
        return colors;
    }

    /**
     * Cycles through the colors by index. A negative index leaves a negative remainder, so index
     * must be zero or more.
     */
    public static Color pickColor(int index, List<Color> colors)
    {
        return colors.get(index % colors.size());
    }

    private FlameView<F> view;
    private List<FlameGraphEntry<F>> items;
    private FlameGraphPopup<F> dropdown;
    private javax.swing.JPopupMenu contextMenu;
    private Hit<F> hoverHit;
    private Hit<F> popupHit;

    private SetAsRootAction<F> addAction;
    private PreviousRootAction undoAction;
    private ResetRootAction redoAction;
    private AddColorizationAction<F> editAction;
    private EditColorizationAction<F> moveDownAction;
    private RemoveColorizationAction<F> moveUpAction;
    private ColorizeGraphAction manageAction;

    /**
     * Each entry is a focus state to return to. The first element is the state before any
     * navigation.
     */
    private Stack<FocusState<F>> history = new Stack<>();
    private F currentItem;
    private SearchController keyHandler;
    private Hit<F> quickSearchHit;
    private static final Color selectionColor = new LightOrDarkColor(new Color(41, 160, 87), new Color(56, 216, 120));
    private static final List<Color> palette = createPalette(2, new LightOrDarkColor(new Color(255, 169, 0), new Color(255, 131, 0)),
            new LightOrDarkColor(new Color(255, 151, 0), new Color(255, 111, 0)));

    public static Color pickDefaultColor(int index)
    {
        return pickColor(index, palette);
    }

    public static ColorSwatchIcon createDefaultChooser()
    {
        return createChooser(palette);
    }

    public static ColorSwatchIcon createChooser(List<Color> colors)
    {
        ColorSwatchIcon result = new ColorSwatchIcon(null);
        Color[] array = colors.toArray(new Color[0]);
        result.setColors(array);
        return result;
    }

    private PatternEditorDialog colorizationStore;
    private ColorizationDialog colorizationDialog;

    protected FlameComponentBase()
    {
        this(true);
    }

    /**
     * With autoStart false, the subclass must call initialize itself, typically once its own
     * fields are set. This matters because initialize calls the abstract createView.
     */
    protected FlameComponentBase(boolean autoStart)
    {
        if (autoStart)
            initialize();
    }

    protected void initialize()
    {
        initComponents();
        installMouseListener();
    }

    @Override
    public javax.swing.JComponent getQuickSearchComponent()
    {
        return getComponent();
    }

    public javax.swing.JComponent getComponent()
    {
        return view.getComponent();
    }

    protected abstract FlameView<F> createView();

    protected F getCurrentItem()
    {
        return currentItem;
    }

    public FlameView<F> getView()
    {
        return view;
    }

    public List<FlameGraphEntry<F>> getItems()
    {
        return items;
    }

    public int getItemCount()
    {
        return items.size();
    }

    public Hit<F> getQuickSearchHit()
    {
        return quickSearchHit;
    }

    /**
     * Creates the actions, the view, the dropdown and the key handler.
     */
    protected void initComponents()
    {
        addAction = new SetAsRootAction<>(this);
        undoAction = new PreviousRootAction(this);
        redoAction = new ResetRootAction(this);
        editAction = new AddColorizationAction<>(this);
        moveDownAction = new EditColorizationAction<>(this);
        moveUpAction = new RemoveColorizationAction<>(this);
        manageAction = new ColorizeGraphAction(this);

        // Create the view.
        view = createView();
        dropdown = createDropdown();
        // Create the key handler.
        keyHandler = new SearchController(this);
        // The key listener is attached to the view's component, so this must run after createView.
        view.getComponent().addKeyListener(keyHandler.getKeyListener());
    }

    protected void installMouseListener()
    {
        // Press, release and click all go through handleMouse because the platform decides which
        // of them reports isPopupTrigger.
        view.getComponent().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent evt)
            {
                handleMouse(evt);
            }

            @Override
            public void mousePressed(MouseEvent evt)
            {
                handleMouse(evt);
            }

            @Override
            public void mouseClicked(MouseEvent evt)
            {
                handleMouse(evt);
                // A click is tested as a popup trigger first and then as a navigation click.
                handleClick(evt);
            }
        });
    }

    /**
     * Returns the colorization manage action.
     *
     * @return the colorization manage action
     */
    public ColorizeGraphAction getManageAction()
    {
        return manageAction;
    }

    /**
     * Returns the redo action.
     *
     * @return the redo action
     */
    public ResetRootAction getRedoAction()
    {
        return redoAction;
    }

    /**
     * Returns the undo action.
     *
     * @return the undo action
     */
    public PreviousRootAction getUndoAction()
    {
        return undoAction;
    }

    /**
     * Handle a click on the component.
     *
     * @param evt the evt
     */
    void handleClick(MouseEvent evt)
    {
        // Only the primary button with exactly getClickCount() clicks (two by default) navigates
        // into the node.
        if ((evt.getButton() == MouseEvent.BUTTON1) && (evt.getClickCount() == getClickCount()))
        {
            hidePopup();
            selectAt(evt.getPoint());
        }
    }

    protected int getClickCount()
    {
        return 2;
    }

    protected void selectAt(Point point)
    {
        Hit<F> hit = findHitAt(point);
        if (hit != null)
            expandHit(hit);
    }

    /**
     * Returns the list of colorization rules.
     *
     * @return the list of colorization rules
     */
    public abstract List<ColorizationRule> getColorizations();

    /**
     * Refresh the state after the colorizations have changed.
     */
    public abstract void refresh();

    /**
     * Handle mouse.
     *
     * @param evt the evt
     */
    void handleMouse(MouseEvent evt)
    {
        dispatchMouse(evt, this::findHitAt);
    }

    /**
     * Dispatch mouse.
     *
     * @param evt the evt
     * @param hit the hit
     */
    void dispatchMouse(MouseEvent evt, HitTester<F> hit)
    {
        if (!evt.isPopupTrigger())
            return;
        // Figure out which node is under the cursor.
        Hit<F> target = hit.findHit(evt.getPoint());
        if (target == null)
            return;

        // The menu is built fresh each time from the actions that apply to this hit. Nothing is
        // shown when none apply.
        ensureContextMenu();
        MenuBuilder menu = new MenuBuilder();
        populateContextMenu(menu, target);

        if (menu.getItems().length > 0)
        {
            // The dropdown is hidden and popupHit is set before showing. This keeps openAt blocked
            // and paints the target as the popup target while the menu is open.
            if (isPopupVisible())
                hidePopup();
            popupHit = target;
            contextMenu.removeAll();
            menu.populatePopupMenu(contextMenu);
            contextMenu.show((Component) evt.getSource(), evt.getX(), evt.getY());
            refreshHitState(target);
        }
    }

    public boolean isPopupVisible()
    {
        return dropdown.isPopupVisible();
    }

    private void ensureContextMenu()
    {
        if (this.contextMenu == null)
        {
            contextMenu = new DefaultPopupMenu();
            contextMenu.addPopupMenuListener(new javax.swing.event.PopupMenuListener()
            {
                @Override
                public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e)
                {
                    // no op.
                }

                @Override
                public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e)
                {
                    onPopupHidden();
                }

                @Override
                public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e)
                {
                    // no op.
                }
            });
        }
    }

    protected void onPopupHidden()
    {
        // popupHit and the hover are cleared before refreshing, so the old target repaints with
        // its normal colors.
        Hit<F> hovered = popupHit;
        popupHit = null;
        hoverHit = null;
        refreshHitState(hovered);
    }

    /**
     * Highlights the hit or scrolls its bounds into view.
     *
     * @param hit the hit
     */
    private void refreshHitState(Hit<F> hit)
    {
        // A null hit is ignored, so callers may pass a previous hit that does not exist.
        if (hit == null)
            return;

        F item = hit.item;
        // If the item is on the level of the current quick search hit, it is only redrawn.
        // Otherwise its bounds are scrolled into view.
        if (quickSearchHit != null && getLevel(quickSearchHit.index).getItems().contains(item))
        {
            view.highlightHit(hit);
        }
        else
        {
            Rectangle visibleRect = view.getEntryBounds(hit);
            if (visibleRect != null)
                view.scrollToRect(visibleRect);
        }
    }

    /**
     * Whether the last level may also be navigated into.
     *
     * @return true, if the last level may be navigated into
     */
    protected boolean canAppendAtEnd()
    {
        return false;
    }

    /**
     * Populate context menu.
     *
     * @param menu the menu
     * @param hit the hit
     */
    protected void populateContextMenu(MenuBuilder menu, Hit<F> hit)
    {
        addAction.setTarget(hit);
        if (isNavigable(hit))
            menu.addAction(addAction, MenuBuilder.PRIORITY_MEDIUM);

        if (undoAction.isAvailable())
            menu.addAction(undoAction, MenuBuilder.PRIORITY_MEDIUM);
        if (redoAction.isAvailable())
            menu.addAction(redoAction, MenuBuilder.PRIORITY_MEDIUM);

        if (isManageable())
        {
            menu.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
            editAction.setTarget(hit);
            menu.addAction(editAction, MenuBuilder.PRIORITY_HIGH);
            if (hit.item.findColorization(getColorizations()) != null)
            {
                moveUpAction.setTarget(hit);
                menu.addAction(moveUpAction, MenuBuilder.PRIORITY_HIGH);
                moveDownAction.setTarget(hit);
                menu.addAction(moveDownAction, MenuBuilder.PRIORITY_HIGH);
                menu.addSpacer(MenuBuilder.PRIORITY_HIGH);
            }

            menu.addAction(manageAction, MenuBuilder.PRIORITY_HIGH).setText(Messages2.getString("manage.colorizations.action"));
        }
    }

    /**
     * Checks if is navigable.
     *
     * @param hovered the hovered
     * @return true, if is navigable
     */
    protected boolean isNavigable(Hit<F> hovered)
    {
        int index = hovered.index;
        // When reversed, hit indices count from the far end: with 4 levels, hit index 3 maps to 0.
        if (isReversed())
            index = getItemCount() - index - 1;
        // Example, not reversed, 4 levels, canAppendAtEnd false: indices 1 and 2 qualify, index 0
        // only when level 0 has more than one item, and index 3 never. The neighbouring level must
        // also hold items within the hit.
        return (((index > 0) || ((index == 0) && (items.get(0).getItems().size() > 1))) && index < (items.size() - (canAppendAtEnd() ? 0 : 1))) && !getSiblingItems(hovered).isEmpty();
    }

    /**
     * Returns the items of the neighbouring level that lie within the hovered item. That is the
     * level after it normally and the level before it when reversed, with none at the outermost
     * level. With no hit, level 0 is returned unless allowsSelectFirst is true.
     */
    protected List<F> getSiblingItems(Hit<F> hovered)
    {
        int size = getItems().size();
        if (hovered != null)
        {
            int index = hovered.index;
            F item = hovered.item;
            if (isReversed())
                return index == 0 ? Collections.emptyList() : getLevel(index - 1).subEntry(item).getItems();
            else
                return (index == (size - 1)) ? Collections.emptyList() : getLevel(index + 1).subEntry(item).getItems();
        }
        else if ((size > 0) && !allowsSelectFirst())
        {
            return getLevel(0).getItems();
        }
        return Collections.emptyList();
    }

    protected boolean allowsSelectFirst()
    {
        return false;
    }

    /**
     * Checks if the colorization actions are offered in the context menu.
     *
     * @return true, if is manageable
     */
    protected boolean isManageable()
    {
        return true;
    }

    public void setItems(List<FlameGraphEntry<F>> newItems)
    {
        // Clear the history.
        history.clear();
        // History and current item are cleared before setLevels, so its updateActions call
        // disables back and reset.
        currentItem = null;
        setLevels(newItems);
    }

    /**
     * Sets the levels.
     *
     * @param newItems the new levels
     */
    protected void setLevels(List<FlameGraphEntry<F>> newItems)
    {
        items = newItems;
        // The hover hit may refer to a node of the old levels, so it is dropped.
        hoverHit = null;
        view.validate();
        updateActions();
    }

    public Color getItemColor(F item)
    {
        // The context-menu target wins over the quick search selection. The result is null when
        // neither applies.
        if (isPopupTarget(item))
            return item.getColor(getColorizations()).darker();
        if (isSelected(item))
            return selectionColor;
        return null;
    }

    public Color getTextColor(Color color)
    {
        if (isDark(color))
        {
            return Color.WHITE;
        }
        return Color.DARK_GRAY;
    }

    private boolean isDark(Color color)
    {
        return SwingUtils.isDarkerThan(color, 0.25);
    }

    public Color getItemTextColor(F item)
    {
        // Determine what color to paint the item.
        if (isSelected(item))
        {
            return HighlightPainter.MATCH_TEXT_COLOR;
        }
        Color color = item.getColor(getColorizations());
        if (isPopupTarget(item) || ((popupHit == null) && isHovered(item)))
        {
            return SwingUtils.brightenForVisibility(color);
        }
        return color;
    }

    private boolean isPopupTarget(F item)
    {
        // Popup and hover coloring are suppressed while the view scrolls.
        return !view.isScrolling() && (popupHit != null) && (item == popupHit.item);
    }

    private boolean isSelected(F item)
    {
        return (quickSearchHit != null) && (item == quickSearchHit.item);
    }

    protected boolean isHovered(F item)
    {
        return !view.isScrolling() && !keyHandler.isActive() && (hoverHit != null) && (item == hoverHit.item);
    }

    protected FlameGraphEntry<F> getLevel(int index)
    {
        // Level indices are logical. When reversed, index 0 is the last list element, e.g.
        // items.get(3) for 4 levels.
        if (isReversed())
            return items.get(items.size() - 1 - index);
        else
            return items.get(index);
    }

    protected boolean isReversed()
    {
        return false;
    }

    /**
     * Creates the dropdown.
     *
     * @return the flame graph popup
     */
    protected FlameGraphPopup<F> createDropdown()
    {
        return new FlameGraphPopup<F>(this);
    }

    /**
     * Hover at.
     *
     * @param point the point
     */
    protected void hoverAt(Point point)
    {
        // Figure out which node is under the cursor.
        Hit<F> hovered = point != null ? findHitAt(point) : null;
        // Both the previous and the new hover are refreshed, so the old one loses its hover
        // colors.
        Hit<F> previousHover = hoverHit;
        this.hoverHit = hovered;
        refreshHitState(previousHover);
        refreshHitState(hoverHit);

        // Without a hit, the dropdown stays only if it is anchored.
        if (hovered != null)
            openAt(hovered.item, point);
        else if (!dropdown.hasAnchor())
            hidePopup();
    }

    /**
     * On mouse pressed.
     *
     * @param point the point
     */
    protected void onMousePressed(Point point)
    {
        if (!keyHandler.isActive() && !isDragging())
            hoverAt(point);
    }

    /**
     * Checks if is dragging.
     *
     * @return true, if is dragging
     */
    protected boolean isDragging()
    {
        return false;
    }

    /**
     * Gets the hovered.
     *
     * @return the hovered
     */
    protected Hit<F> getHovered()
    {
        return hoverHit;
    }

    /**
     * Open popup at a point.
     *
     * @param item the item
     * @param point the point
     */
    public void openAt(F item, Point point)
    {
        if (popupHit != null)
        {
            // Don't open while the context menu is showing.
            return;
        }
        showPopup(item, point, keyHandler.getSearchState());
    }

    /**
     * Show popup.
     *
     * @param node2 the node
     * @param point the point
     * @param state the state
     */
    protected void showPopup(F node2, Point point, SearchContext state)
    {
        dropdown.showNode(node2, state);
        // Move the dropdown so it aligns with the item
        int x;
        int y;
        // An anchored dropdown keeps its own position. Otherwise the component-relative point is
        // converted to screen coordinates by adding the component's screen location.
        if (dropdown.hasAnchor())
        {
            x = dropdown.getAnchorX();
            y = dropdown.getAnchorY();
        }
        else
        {
            Point p = view.getComponent().getLocationOnScreen();
            x = p.x + point.x;
            y = p.y + point.y;
        }
        dropdown.setPosition(x, y);
    }

    private Hit<F> findHitAt(Point point)
    {
        return view.findHit(point);
    }

    /**
     * Hides the popup
     */
    public void hidePopup()
    {
        dropdown.hidePopup();
    }

    /**
     * Makes the hit's item the new root if it can be navigated into.
     *
     * @param hit the hit
     */
    public void expandHit(Hit<F> hit)
    {
        if (isNavigable(hit))
        {
            List<FlameGraphEntry<F>> levels = getChildLevels(hit);
            if (levels != null)
            {
                pushLevel(hit.item, levels, hit.item);
            }
        }
    }

    /**
     * Gets the history.
     *
     * @return the history
     */
    protected Stack<FocusState<F>> getHistory()
    {
        return history;
    }

    /**
     * Push an item as a new level.
     *
     * @param item the item
     * @param levels the levels
     * @param selected the selected
     */
    protected void pushLevel(F item, List<FlameGraphEntry<F>> levels, F selected)
    {
        // The current state is saved with the entered item as its selection, so goBack can pass it
        // to onItemChanged. The new state has no selection.
        history.push(createSnapshot(currentItem, items, selected));
        applySnapshot(createSnapshot(item, levels, null), true);
    }

    /**
     * Creates the snapshot.
     *
     * @param item the item
     * @param levels the levels
     * @param selected the selected
     * @return the focus state
     */
    protected FocusState<F> createSnapshot(F item, List<FlameGraphEntry<F>> levels, F selected)
    {
        return new FocusState<F>(item, levels, selected);
    }

    /**
     * Returns the levels restricted to the items within the hit's item.
     *
     * @param hit the hit
     * @return the child levels
     */
    protected List<FlameGraphEntry<F>> getChildLevels(Hit<F> hit)
    {
        return buildSubLevels(hit);
    }

    /**
     * Update actions.
     */
    protected void updateActions()
    {
        // Back needs any history. Reset needs at least two entries, since with one entry going
        // back already reaches the first state.
        int size = history.size();
        undoAction.setAvailable(size > 0);
        redoAction.setAvailable(size > 1);
    }

    /**
     * Builds the sub levels.
     *
     * @param hit the hit
     * @return the list
     */
    private List<FlameGraphEntry<F>> buildSubLevels(Hit<F> hit)
    {
        // Keeps the last hit.index + 1 list elements, restricts each to nodes within the hit item,
        // and drops levels left empty. Example: 5 levels and hit index 1 give subList(3, 5).
        return items.subList(items.size() - 1 - hit.index, items.size()).stream().map(e -> e.subEntry(hit.item)).filter(e -> !e.getItems().isEmpty()).collect(java.util.stream.Collectors.toList());
    }

    public void goBack()
    {
        if (!history.isEmpty())
        {
            // The restored state's selection is reported only after the state is applied.
            FocusState<F> state = history.pop();
            applySnapshot(state, false);
            onItemChanged(state.selected);
        }
    }

    /**
     * Returns the most recent snapshot without removing it.
     *
     * @return the focus state
     */
    protected FocusState<F> peekSnapshot()
    {
        if (!history.isEmpty())
            return history.peek();
        return null;
    }

    /**
     * On item changed.
     *
     * @param newItem the new item
     */
    protected void onItemChanged(F newItem)
    {
        repaint();
    }

    /**
     * Go back to the beginning of the history.
     */
    public void goHome()
    {
        // Stack.firstElement throws on an empty history. The reset action is only made available
        // with at least two entries.
        FocusState<F> snapshot = history.firstElement();
        history.clear();
        applySnapshot(snapshot, true);
    }

    /**
     * Apply a focus state snapshot.
     *
     * @param snapshot the FocusState to apply
     * @param repaint true to repaint
     * @see #peekSnapshot()
     */
    protected void applySnapshot(FocusState<F> snapshot, boolean repaint)
    {
        currentItem = snapshot.item;
        setLevels(snapshot.levels);
        updateActions();
        view.revalidate();
        if (repaint)
        {
            repaint();
        }
    }

    @Override
    public void startSearch()
    {
        keyHandler.beginSearch(view.getComponent());
    }

    @Override
    public void onSearchEnter()
    {
    }

    @Override
    public boolean search(SearchContext query, SearchMode mode)
    {
        boolean found = matchesSearch(query, mode);
        if (!found)
        {
            clearQuickSearch();
        }
        return found;
    }

    /**
     * Search query text and mode for a match.
     *
     * @param query the query text and state
     * @param mode the search mode (forward from current, backward from current)
     * @return true, if a match was found
     */
    private boolean matchesSearch(SearchContext query, SearchMode mode)
    {
        // An empty query never matches, so search clears the current hit.
        if (query.getSearchText().isEmpty())
        {
            return false;
        }
        // Search starting with current hit.
        boolean found = findMatch(quickSearchHit, query, mode);

        // If not found from the current hit, search again from the start.
        if (!found && (mode == SearchMode.QUICKSEARCH_NORMAL) && (quickSearchHit != null))
        {
            // Only normal typing retries with no start hit. Next and previous stop at the end.
            found = findMatch(null, query, mode);
        }
        // A false result from search clears the current hit, so next and previous report true to
        // keep it.
        if (!found && (mode != SearchMode.QUICKSEARCH_NORMAL))
        {
            // Next and previous searches keep the search active without a match.
            found = true;
        }
        return found;
    }

    /**
     * Find a match.
     *
     * @param start the start
     * @param query the query text and state
     * @param mode the search mode (forward from current, backward from current)
     * @return true, if successful
     */
    private boolean findMatch(Hit<F> start, SearchContext query, SearchMode mode)
    {
        // Search forwards or backwards for the first quick search match.
        int index = start == null ? items.size() - 1 : start.index;
        F item = start == null ? null : start.item;
        while (true)
        {
            FlameGraphEntry<F> level = getLevel(index);
            // Only the first level searched continues after the start item. The item is reset to
            // null, so later levels are searched from their ends.
            F match = level.searchItem(query, mode, item);
            if (match != null)
            {
                // highlight...
                setQuickSearchHit(new Hit<>(match, index));
                return true;
            }
            else
            {
                // Not found, continue with the next level.
                item = null;
            }
            // NEXT moves toward higher level indices. NORMAL and PREVIOUS move toward lower ones
            // and stop after level 0.
            if (mode == SearchMode.QUICKSEARCH_NEXT)
            {
                if (index < (items.size() - 1))
                    index++;
                else
                    return false;
            }
            else
            {
                if (index > 0)
                    index--;
                else
                    return false;
            }
        }
    }

    private void setQuickSearchHit(Hit<F> hit)
    {
        Hit<F> old = quickSearchHit;
        quickSearchHit = hit;
        // The old hit, which may be null, is redrawn so its highlight disappears.
        view.highlightHit(old);
        view.highlightHit(hit);
        view.markHit(hit);
    }

    public void setHoverHit(Hit<F> hit)
    {
        Hit<F> prev = hoverHit;
        hoverHit = hit;
        refreshHitState(prev);
    }

    public void updatePopupPosition()
    {
        // This only re-shows an already visible dropdown, for the current hover.
        if (isPopupVisible() && hoverHit != null)
        {
            dropdown.showNode(hoverHit.item, keyHandler.getSearchState());
        }
    }

    @Override
    public void onSearchExit()
    {
        clearQuickSearch();
    }

    private void clearQuickSearch()
    {
        // The hover is cleared and the dropdown hidden together with the search hit. Nothing
        // happens when no search hit exists.
        if (this.quickSearchHit != null)
        {
            Hit<F> old = quickSearchHit;
            quickSearchHit = null;
            view.highlightHit(old);

            Hit<F> hoverOld = hoverHit;
            hoverHit = null;

            view.highlightHit(hoverOld);
            hidePopup();
        }
    }

    public void addColorizationFor(Hit<?> hit)
    {
        // A null hit starts the new rule with an empty name.
        String name = hit != null ? hit.item.getName() : "";
        ColorizationRule rule = getStore().addRule(name, getDefaultColor());
        if (rule != null)
        {
            // The rule is inserted at index 0 because findColorization returns the first matching
            // rule, so the new rule takes precedence.
            getColorizations().add(0, rule);
            onColorizationsChanged();
        }
        else
            onAddFailed();
    }

    protected Color getDefaultColor()
    {
        return null;
    }

    protected void onAddFailed()
    {
        // no-op.
    }

    public void editColorization(Hit<?> hit)
    {
        List<ColorizationRule> patterns = getColorizations();
        ColorizationRule colorization = hit.item.findColorization(patterns);
        if (colorization != null)
        {
            ColorizationRule replacement = getStore().editRule(colorization);
            if (replacement != null)
            {
                // The rule is replaced by identity, so it keeps its position and hence its
                // priority.
                patterns.replaceAll(e -> e == colorization ? replacement : e);
                onColorizationsChanged();
            }
        }
    }

    public void removeColorization(Hit<F> hit)
    {
        List<ColorizationRule> patterns = getColorizations();
        ColorizationRule colorization = hit.item.findColorization(patterns);
        if (colorization != null)
        {
            patterns.remove(colorization);
            onColorizationsChanged();
        }
    }

    private PatternEditorDialog getStore()
    {
        // Created once, with the window active at that time, and then reused.
        if (colorizationStore == null)
            colorizationStore = new PatternEditorDialog(BaseFrame.getActiveWindow());
        return colorizationStore;
    }

    public void editColorizations()
    {
        if (colorizationDialog == null)
            colorizationDialog = new ColorizationDialog(BaseFrame.getActiveWindow());

        // The list from getColorizations is edited in place, so it must be mutable. It changes
        // only when the dialog was applied and not cancelled.
        List<ColorizationRule> colorizations = getColorizations();
        colorizationDialog.setColorizations(colorizations);
        colorizationDialog.setVisible(true);
        if (!colorizationDialog.isCancelled() && colorizationDialog.isApplied())
        {
            colorizations.clear();
            colorizations.addAll(colorizationDialog.getRules());
            onColorizationsChanged();
        }
    }

    protected void onColorizationsChanged()
    {
        // Subclasses recompute their state in refresh before the view's selection is cleared.
        refresh();
        repaint();
    }

    protected void repaint()
    {
        view.clearSelection();
    }

    public void resetItems()
    {
        for (FlameGraphEntry<F> level : items)
        {
            level.resetItems();
        }
        repaint();
    }

    public void save(File file)
    {
        // Format: an int level count, then each level as written by FlameGraphEntry.write. I/O
        // failures are printed and not rethrown.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
        {
            out.writeInt(items.size());
            for (FlameGraphEntry<F> level : items)
            {
                level.write(out);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public int getTotalSize()
    {
        // Node count summed over all levels. It is 0 before items are set.
        return items != null ? items.stream().mapToInt(e -> e.getItems().size()).sum() : 0;
    }

    protected interface HitTester<F extends FlameGraphNode>
    {

        Hit<F> findHit(Point p);
    }

    /**
     * A node together with its logical level index, as used by getLevel.
     */
    public static class Hit<F extends FlameGraphNode>
    {
        public final F item;
        public final int index;

        public Hit(F item, int index)
        {
            this.item = item;
            this.index = index;
        }
    }

    /**
     * A focus root, the levels shown for it, and the item to report as selected when returning to
     * it.
     */
    public static class FocusState<F extends FlameGraphNode>
    {
        public final F item;
        public final List<FlameGraphEntry<F>> levels;
        public final F selected;

        public FocusState(F item, List<FlameGraphEntry<F>> levels, F selected)
        {
            this.item = item;
            this.levels = levels;
            this.selected = selected;
        }
    }

}
