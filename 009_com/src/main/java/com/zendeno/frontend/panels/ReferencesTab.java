/*
 * Shows references of the current selection in one of several views, chosen through a combo box of
 * ReferenceMode values: outgoing and incoming trees and merged outgoing, incoming and dominating
 * views. Each view is created lazily on first use and then added as a card, and currentView points
 * at the view for the selected mode; the content, popup menu, toolbars, primary action, export
 * source and reload all act on it. Mode changes made by code rather than the user are bracketed by
 * ignoreModeEvents so they switch the card without reloading. Saved state records the mode index
 * plus the current view's own state.
 */
package com.zendeno.frontend.panels;

import com.welneria.framework.gui.ContextPopupMenu;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.lazy.LazyValue;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.LazyValues;
import com.zendeno.core.heap.ReferenceSet;
import com.zendeno.core.heap.SortType;
import com.zendeno.core.source.model.selection.DominatorFilter;
import com.zendeno.core.source.model.selection.DominatorSelection;
import com.zendeno.core.source.model.selection.IncomingSelection;
import com.zendeno.core.source.model.selection.OutgoingSelection;
import com.zendeno.frontend.common.navigation.ViewSections.Section;
import com.zendeno.frontend.sections.HeapWalkerView;
import com.zendeno.frontend.heapwalker.selection.SelectionState;
import com.zendeno.frontend.heapwalker.selection.base.SelectionContext;
import com.zendeno.frontend.heapwalker.selection.base.SelectionPanel;
import com.zendeno.frontend.heapwalker.selection.base.actions.SelectionAction;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.ReferenceMode;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.ReferenceView;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.filter.FilterTreeView;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.filter.IncomingTreeView;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.filter.ReferenceListView;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.merged.MergedDominatingView;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.merged.MergedIncomingView;
import com.zendeno.frontend.heapwalker.selection.panels.gcroots.merged.MergedOutgoingView;
import com.zendeno.frontend.heapwalker.selection.state.ReferencesState;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.model.SettingChange;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ReferencesTab extends SelectionPanel implements ActionListener {

    public static final String REFERENCES_KEY = "references";
    public static final String REFERENCES_MODES_KEY = "referencesModes";

    /**
     * Set to the outgoing view in initComponents and replaced in changeMode, so it is non-null
     * once initialization has run.
     */
    private ReferenceView currentView;
    /**
     * One lazy view per mode; the three merged ones are also kept in their own fields so
     * selections can be passed on with their concrete types.
     */
    private EnumMap<ReferenceMode, LazyValue<? extends ReferenceView>> viewsByMode;
    private LazyValue<MergedIncomingView> mergedIncomingView;
    private LazyValue<MergedOutgoingView> mergedOutgoingView;
    private LazyValue<MergedDominatingView> mergedDominatingView;
    private JComboBox<ReferenceMode> modeSelector;
    /**
     * True only around programmatic selector changes; changeMode then switches the card but skips
     * reload.
     */
    private boolean ignoreModeEvents;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    private ContextPopupMenu popupMenu;
    /**
     * Mode requested through setPendingMode; applied and cleared by applyPendingMode, null when
     * nothing is pending.
     */
    private ReferenceMode pendingMode;

    public ReferencesTab(SelectionContext context) {
        super(context, true);
        setActions(getContext().getReferenceActions());
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Only events from the mode selector switch modes; anything else this listener receives is
        // ignored.
        if (event.getSource() == modeSelector) {
            changeMode();
        }
    }

    public ReferenceView getCurrentView() {
        return currentView;
    }

    @Override
    public void resetViews() {
        super.resetViews();
        forEachView(view -> view.getViewPanel().resetView());
    }

    @Override
    public void setVisibleState(boolean visibleState) {
        super.setVisibleState(visibleState);
        if (visibleState) {
            // On becoming visible the selector goes back to the first ReferenceMode constant; the
            // flag makes any mode change this causes skip its reload.
            ignoreModeEvents = true;
            modeSelector.setSelectedIndex(0);
            ignoreModeEvents = false;
        }
        forEachView(view -> view.setActive(visibleState));
    }

    @Override
    public void setSnapshot(SettingChange setting) {
        forEachView(view -> view.getViewPanel().setSnapshot(setting));
    }

    @Override
    public SelectionState createState() {
        return new ReferencesState();
    }

    @Override
    public void saveState(SelectionState state) {
        super.saveState(state);
        // The cast requires a state made by createState; the mode index is stored before the
        // current view adds its own fields.
        ReferencesState myState = (ReferencesState)state;
        myState.setModeIndex(modeSelector.getSelectedIndex());
        currentView.saveState(myState);
    }

    @Override
    protected void applyPendingMode() {
        super.applyPendingMode();
        // A pending mode is applied once, without reloading, and then cleared so later calls leave
        // the selector alone.
        if (pendingMode != null) {
            ignoreModeEvents = true;
            modeSelector.setSelectedItem(pendingMode);
            ignoreModeEvents = false;
            pendingMode = null;
        }
    }

    @Override
    public void restoreState(SelectionState state) {
        if (state != null) {
            ReferencesState myState = (ReferencesState)state;
            // The mode is selected first so that the mode change it causes makes currentView the
            // restored mode's view before that view restores its own state.
            ignoreModeEvents = true;
            modeSelector.setSelectedIndex(myState.getModeIndex());
            ignoreModeEvents = false;
        }
        if (state != null) {
            currentView.restoreState((ReferencesState)state);
            setActive(true);
        }
        // Reload runs even for a null state, and the inherited state is restored last.
        reload();
        super.restoreState(state);
    }

    @Override
    protected void initComponents() {
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.setBackground(EdtRunner.getBackgroundColor());
        modeSelector = new JComboBox<>(ReferenceMode.values());
        modeSelector.setName(REFERENCES_MODES_KEY);
        // A plain renderer shows each mode through its toString.
        modeSelector.setRenderer(new DefaultListCellRenderer());
        HeapWalkerView heapWalkerView = getHeapWalkerView();
        viewsByMode = new EnumMap<>(ReferenceMode.class);
        viewsByMode.put(ReferenceMode.OUTGOING, new LazyValue<>(() -> {
            return new FilterTreeView(this);
        }));
        viewsByMode.put(ReferenceMode.INCOMING, new LazyValue<>(() -> {
            return new IncomingTreeView(this);
        }));
        viewsByMode.put(ReferenceMode.MERGED_OUTGOING, mergedOutgoingView = new LazyValue<>(() -> {
            return new MergedOutgoingView(this, heapWalkerView);
        }));
        viewsByMode.put(ReferenceMode.MERGED_INCOMING, mergedIncomingView = new LazyValue<>(() -> {
            return new MergedIncomingView(this, heapWalkerView);
        }));
        viewsByMode.put(ReferenceMode.MERGED_DOMINATING, mergedDominatingView = new LazyValue<>(() -> {
            return new MergedDominatingView(this, heapWalkerView);
        }));
        // each view is added as a card as soon as it has been created
        for (LazyValue<? extends ReferenceView> view : viewsByMode.values()) {
            view.whenCreated(v -> {
                String key = v.getCardKey();
                if (key != null) {
                    cardPanel.add((JComponent)v, key);
                }
            });
        }
        // Requesting the outgoing view after the creation listeners are registered means it too is
        // added as a card, and doing so before super.initComponents() gives any hook the
        // superclass calls a view to read.
        currentView = viewsByMode.get(ReferenceMode.OUTGOING).get();
        getHeaderControl().setEnabled(false);
        super.initComponents();
    }

    @Override
    protected void onFocus() {
        super.onFocus();
        // Regaining focus shows the current view's card and refreshes it.
        cardLayout.show(cardPanel, currentView.getCardKey());
        refreshView();
    }

    private void refreshView() {
        // An empty view swaps the table pane for the notice pane; a non-empty one swaps them back.
        setNoticeVisible(currentView.isEmpty());
        currentView.activated();
        ViewPanel viewPanel = currentView.getViewPanel();
        viewPanel.onActivated();
        viewPanel.refreshContent();
    }

    private void setNoticeVisible(boolean noticeVisible) {
        getTablePane().setVisible(!noticeVisible);
        getNoticePane().setVisible(noticeVisible);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        modeSelector.addActionListener(this);
    }

    @Override
    protected ContextPopupMenu createPopupMenu() {
        // The menu object is built once; its items come from the current view and are rebuilt on
        // each mode change, and just before it appears the current view gets to prepare them.
        popupMenu = new ContextPopupMenu();
        popupMenu.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                currentView.prepareMenu();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

        });
        rebuildPopupMenu();
        return popupMenu;
    }

    private void rebuildPopupMenu() {
        // Clearing first keeps items from the previous mode out of the menu; this needs
        // createPopupMenu to have run, since popupMenu is null before that.
        popupMenu.removeAll();
        currentView.populatePopupMenu(popupMenu);
    }

    @Override
    protected JPanel createContentPanel() {
        return cardPanel;
    }

    @Override
    public Action createPrimaryAction() {
        return currentView.getPrimaryAction();
    }

    @Override
    protected MenuBuilder createSummaryModel() {
        return currentView.getViewPanel().getPrimaryToolbar();
    }

    @Override
    protected MenuBuilder createDetailModel() {
        return currentView.getViewPanel().getSecondaryToolbar();
    }

    @Override
    public ExportableView createDataSource() {
        // Every reference view used here must also implement ExportableView for this cast to hold.
        return (ExportableView)currentView;
    }

    public ReferenceMode getSelectedMode() {
        return (ReferenceMode)modeSelector.getSelectedItem();
    }

    private ReferenceView getCurrentModeView() {
        // Calling get creates the selected mode's view on first use.
        return viewsByMode.get(getSelectedMode()).get();
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // Deactivating the tab also disables the mode selector and the views.
        modeSelector.setEnabled(active);
        forEachView(view -> view.setViewEnabled(active));
    }

    public void setIncomingSelection(IncomingSelection selection) {
        // These setters go to their merged view whatever mode is selected, creating that view if
        // it does not exist yet.
        mergedIncomingView.get().setSelection(selection);
    }

    public void setOutgoingSelection(OutgoingSelection selection) {
        mergedOutgoingView.get().setSelection(selection);
    }

    public void setDominatorSelection(DominatorSelection selection) {
        mergedDominatingView.get().setSelection(selection);
    }

    public void setDominatorFilter(DominatorFilter filter) {
        mergedDominatingView.get().setFilter(filter);
    }

    public void showReferences(List<ReferenceSet> references, SortType sorting, boolean ascending) {
        // When the current view is not a ReferenceListView the call does nothing.
        if (currentView instanceof ReferenceListView) {
            ReferenceListView listView = ((ReferenceListView)currentView);
            // A null sorting keeps the current order; a null list deactivates the tab and clears
            // the view instead of showing an empty list.
            if (sorting != null) {
                listView.setSortOrder(sorting, ascending);
            }
            if (references == null) {
                setActive(false);
                listView.setReferences((List)null);
            }
            else {
                listView.setReferences(references);
            }
        }
    }

    @Override
    public void showView() {
        getContext().showSection(Section.REFERENCES);
    }

    @Override
    public synchronized void reload() {
        currentView.update();
    }

    @Override
    protected SelectionAction getActions() {
        return getContext().getReferenceActions();
    }

    @Override
    protected void addButtons(Box box) {
        // Nothing is added before initComponents sets currentView. The order is selector, the
        // view's own buttons, the inherited buttons, then the view's trailing buttons.
        if (currentView != null) {
            box.add(modeSelector);
            currentView.addButtons(box);
            super.addButtons(box);
            currentView.addTrailingButtons(box);
        }
    }

    private void changeMode() {
        // currentView is replaced first, so detachView, the card switch, refreshView, attachView
        // and the popup rebuild all act with the new view; only a user change then reloads it.
        currentView = getCurrentModeView();
        detachView();
        String key = currentView.getCardKey();
        cardLayout.show(cardPanel, key);
        refreshView();
        attachView();
        rebuildPopupMenu();
        if (!ignoreModeEvents) {
            reload();
        }
    }

    @Override
    protected void onDeactivate() {
        // The view is deactivated before the inherited deactivation runs.
        currentView.deactivate();
        super.onDeactivate();
    }

    @Override
    public void onClosed() {
        super.onClosed();
        // The view is closed after the inherited close handling.
        currentView.close();
    }

    public void setPendingMode(ReferenceMode mode) {
    	// Only recorded here; the selector changes when applyPendingMode runs.
    	pendingMode = mode;
    }

    @Override
    public void onRefresh() {
        currentView.getViewPanel().onDockChanged();
    }

    /**
     * Valid only while the selected mode's view is a FilterTreeView, as the outgoing view is;
     * other views fail the cast.
     */
    public void refreshTree() {
        ((FilterTreeView)getCurrentModeView()).refreshTree();
    }

    private void forEachView(Consumer<ReferenceView> operation) {
        LazyValues.forEach(viewsByMode.values(), operation);
    }
}
