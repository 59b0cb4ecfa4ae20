/*
 * Hosts the heap walker's class, allocation, reference, data and chrono panels, plus their notice
 * panels, as cards in one card panel, and switches between them by string key. Incoming update
 * messages go straight to the panel that owns that kind of data. Five shared menu actions are
 * created once, and the footer bar highlights whichever action matches the card being shown. A
 * collapsible tree sits below the cards in a vertical split pane. The split pane's visibility is
 * the only record of whether the tree is showing.
 */
package com.zendeno.frontend.heapview;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.settings.AggregationSettings;
import com.zendeno.core.comm.messages.AllocationBatch;
import com.zendeno.core.comm.messages.AllocationTree;
import com.zendeno.core.comm.messages.AllocationUpdate;
import com.zendeno.core.comm.messages.ChronoUpdate;
import com.zendeno.core.comm.messages.ClassUpdate;
import com.zendeno.core.comm.messages.DataUpdate;
import com.zendeno.core.comm.messages.PingCommand;
import com.zendeno.core.comm.messages.StatusMessage;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.views.memory.allocations.AllocationNode;
import com.zendeno.frontend.views.heapwalker.heapview.actions.DataView;
import com.zendeno.frontend.views.heapwalker.heapview.actions.ExportAction;
import com.zendeno.frontend.views.heapwalker.heapview.actions.FilterAction;
import com.zendeno.frontend.views.heapwalker.heapview.actions.HeapView;
import com.zendeno.frontend.views.heapwalker.heapview.actions.ResetMenuAction;
import com.zendeno.frontend.views.heapwalker.heapview.actions.SearchAction;
import com.zendeno.frontend.app.AppServices;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.heapwalker.HeapWalkerPage;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.MainTreeView;
import com.zendeno.frontend.heapwalker.UndoHistory;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.views.heapwalker.heapview.classes.AllocationsView;
import com.zendeno.frontend.heapwalker.classes.ChronoView;
import com.zendeno.frontend.views.heapwalker.heapview.classes.ClassesView;
import com.zendeno.frontend.heapwalker.classes.HprofNoticePanel;
import com.zendeno.frontend.heapwalker.classes.InstanceDetailsPanel;
import com.zendeno.frontend.heapwalker.classes.NoChronoNotice;
import com.zendeno.frontend.views.heapwalker.heapview.classes.ReferencesView;
import com.zendeno.frontend.heapwalker.classes.RestrictedViewPanel;

import com.app.ui.InsetCardLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class ViewContainerPanel extends HeapWalkerPage
{
    /**
     * No card is registered under this key, so until showView runs, getCurrentView returns null
     * and the null-guarded methods return null or do nothing.
     */
    public static final String DEFAULT_VIEW = "home";
    
    // negative values are measured from the bottom of the content panel
    private static final int DEFAULT_DIVIDER_LOCATION = -130;
    /**
     * The five main data views. They are driven together by setBusy, setCollecting and
     * applySettings; the notice panels below are not.
     */
    private ClassesView classesView;
    private AllocationsView allocationsView;
    private ReferencesView referencesView;
    private InstanceDetailsPanel dataView;
    private ChronoView chronoView;
    private RestrictedViewPanel referencesNotice,  dataNotice,  chronoNotice;
    private NoChronoNotice noChronoNotice;
    private HprofNoticePanel allocationsHprofNotice,  chronoHprofNotice;
    private ExportAction exportItem;
    private FilterAction filterItem;
    private SearchAction searchItem;
    private DataView sortItem;
    private ResetMenuAction resetItem;
    private HeapView[] menuItems;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private ViewSwitcherPanel footerBar;
    private MainTreeView treeView;
    private JScrollPane treeScroll;
    private JSplitPane splitPane;
    /**
     * Starts negative, measured from the bottom. expandSplit turns it into an absolute pixel
     * position the first time it runs, and collapseSplit overwrites it only with a positive
     * location.
     */
    private int savedDividerLocation = DEFAULT_DIVIDER_LOCATION;
    private String currentView = DEFAULT_VIEW;
    /**
     * Maps every card name to its panel. The same keys are used as CardLayout card names, so a key
     * passed to showView must be one that layoutComponents registered.
     */
    private Map<Object,AbstractHeapViewPanel> views = new HashMap<Object,AbstractHeapViewPanel>();
    private JPanel contentPanel;
    
    public ViewContainerPanel(final HeapWalkerView controller) {
        super(controller);
        // Order matters: createComponents needs no actions, but layoutComponents uses the panels
        // created by createComponents.
        createActions();
        createComponents();
        layoutComponents();
    }
    
    public String getTitle() {
        final AbstractHeapViewPanel currentView = getCurrentView();
        return (currentView != null) ? currentView.getTitle() : null;
    }
    
    /**
     * Returns null while currentView holds a key with no registered panel, as the initial "home"
     * key does.
     */
    private AbstractHeapViewPanel getCurrentView() {
        return views.get(currentView);
    }
    
    /**
     * Needs a registered current view; unlike the methods around it, it does not check for null.
     */
    public void refreshCurrentView() {
        getCurrentView().updateObjectSetPanel();
    }
    
    public JMenuItem[] getMenuItems() {
        final AbstractHeapViewPanel currentView = getCurrentView();
        if (currentView == null) {
            return null;
        }
        return currentView.getObjectTable().getMenuItems();
    }
    
    public void setMenuItemsEnabled(final boolean b) {
        // Applies to all five actions built in createActions, whatever card is shown.
        for (final HeapView menuItem : menuItems) {
            menuItem.setEnabled(b);
        }
    }
    
    public ViewSwitcherPanel getFooterBar() {
        return footerBar;
    }
    
    public MainTreeView getTreeView() {
        return treeView;
    }
    
    public ExportAction getExportItem() {
        return exportItem;
    }
    
    public FilterAction getFilterItem() {
        return filterItem;
    }
    
    public HeapView getResetItem() {
        return resetItem;
    }
    
    public SearchAction getSearchItem() {
        return searchItem;
    }
    
    public DataView getSortItem() {
        return sortItem;
    }
    
    public void onClassUpdate(final ClassUpdate classUpdate) {
        classesView.updateClassList(classUpdate);
    }
    
    public void onAllocationUpdate(final AllocationUpdate allocationUpdate) {
        allocationsView.applyAllocationUpdate(allocationUpdate);
    }
    
    public void onAllocationBatch(final AllocationBatch allocationBatch) {
        allocationsView.applyAllocationBatch(allocationBatch);
    }
    
    public void onReferenceUpdate(final PingCommand pingCommand) {
        referencesView.onGraphResult(pingCommand);
    }
    
    public void onReferenceBatch(final AllocationTree allocationTree) {
        referencesView.onListResult(allocationTree);
    }
    
    public void onDataUpdate(final DataUpdate dataUpdate) {
        dataView.setInstanceData(dataUpdate);
    }
    
    /**
     * A status message goes to the references view only while that view is the current card; in
     * every other case, including the notice cards, it goes to the instance data panel.
     */
    public void onProfileUpdate(final StatusMessage statusMessage) {
        if (this.getCurrentView() == referencesView) {
            referencesView.showNode(statusMessage);
        }
        else {
            dataView.setSelectedObject(statusMessage);
        }
    }
    
    public void onChronoUpdate(final ChronoUpdate chronoUpdate) {
        chronoView.applyChronoUpdate(chronoUpdate);
    }
    
    public void reloadTree() {
        this.setBusy(true);
        treeView.reload();
    }
    
    /**
     * Passes the busy flag to each of the five main views; the notice panels are not told.
     */
    public void setBusy(final boolean b) {
        classesView.clearCurrentAction(b);
        allocationsView.clearCurrentAction(b);
        referencesView.clearCurrentAction(b);
        dataView.clearCurrentAction(b);
        chronoView.clearCurrentAction(b);
    }
    
    public void stopCollecting() {
        this.setCollecting(false);
        // Actions are disabled first, then the references view drops whatever it still has
        // pending.
        referencesView.clearPending();
    }
    
    public void startCollecting() {
        this.setCollecting(true);
    }
    
    /**
     * Synchronized so that two settings events cannot interleave while being passed to the five
     * views. The split layout is then brought back in line with the controller's tree toggle.
     */
    public synchronized void applySettings(final NamedEvent namedEvent) {
        classesView.onObjectSetEvent(namedEvent);
        allocationsView.onObjectSetEvent(namedEvent);
        referencesView.onObjectSetEvent(namedEvent);
        dataView.onObjectSetEvent(namedEvent);
        chronoView.onObjectSetEvent(namedEvent);
        syncSplitLayout();
    }
    
    private void syncSplitLayout() {
        if (getController().isToggleSelected()) {
            expandSplit();
        }
        else {
            collapseSplit();
        }
    }
    
    public String getCurrentViewKey() {
        return currentView;
    }
    
    public ViewState getCurrentViewState() {
        final AbstractHeapViewPanel currentView = getCurrentView();
        if (currentView == null) {
            return null;
        }
        // The current view is told the state object is being handed out before it is returned, so
        // the caller gets the state already bound.
        final ViewState selectionPanel = currentView.getSelectionPanel();
        currentView.onSelectionBound(selectionPanel);
        return selectionPanel;
    }
    
    public boolean applyClassSelection(final HeapItem[] array) {
        return classesView.selectMatchingObjects(array);
    }
    
    public void applyClassSpecs(final ClassHeapStats[] array) {
        classesView.selectObjects(array);
    }
    
    public void updateAllocationNode(final AllocationNode allocationNode, final AggregationSettings aggregationSettings, final boolean b) {
        allocationsView.updateAllocationNode(allocationNode, aggregationSettings, b);
    }
    
    public void addAllocationNode(final AllocationNode allocationNode, final AggregationSettings aggregationSettings) {
        allocationsView.addAllocationNode(allocationNode, aggregationSettings);
    }
    
    public void removeAllocationNode(final AllocationNode allocationNode, final AggregationSettings aggregationSettings) {
        allocationsView.removeAllocationNode(allocationNode, aggregationSettings);
    }
    
    /**
     * If b is false, the switch is recorded in the undo history. If b2 is true, the busy state is
     * cleared. viewState is handed to the newly selected panel.
     */
    public void showView(final String viewKey, final boolean b, final boolean b2, final ViewState viewState) {
        final HeapWalkerView controller = this.getController();
        final boolean visible = this.isVisible();
        if (!b) {
            final UndoHistory controller2 = controller.getController();
            // getCurrentViewState is called before currentView is reassigned, so it captures the
            // outgoing view's selection. The recorded "from" key is "home" when the undo history
            // is blocked.
            controller.getController().recordViewChange(controller2.isUndoBlocked() ? "home" : currentView, this.getCurrentViewState(), viewKey);
            controller.getDumpAction().setEnabled(true);
        }
        if (b2) {
            this.setBusy(false);
        }
        controller.updateSnapshotState();
        // The key must be registered in views; an unknown key yields null, and the next calls on
        // that panel would throw.
        final AbstractHeapViewPanel abstractHeapViewPanel = views.get(viewKey);
        currentView = viewKey;
        abstractHeapViewPanel.onDeactivate();
        abstractHeapViewPanel.onSelectionChanged(viewState);
        // With currentView already set to the new key, loadCurrentView resets the selection of the
        // panel being shown.
        this.loadCurrentView();
        cardLayout.show(cardPanel, viewKey);
        // visible was read before any change, so the controller is asked to show this page only
        // when the page was hidden on entry.
        if (!visible) {
            controller.showViewCard();
        }
        final HeapView[] menuItems = this.menuItems;
        // Only the first matching action is highlighted. For example, showing
        // "dataselectionNotice" highlights the action whose view key is "data", because the notice
        // key is built by appending "selectionNotice".
        for (int length = menuItems.length, i = 0; i < length; ++i) {
            final HeapView heapView = menuItems[i];
            final String viewKey2 = heapView.getViewKey();
            if (viewKey.equals(viewKey2) || viewKey.equals(new StringBuffer().append(viewKey2).append("selectionNotice").toString()) || viewKey.equals(heapView.getAlternateViewKey())) {
                footerBar.selectAction(heapView);
                break;
            }
        }
    }
    
    public void loadCurrentView() {
        final AbstractHeapViewPanel currentView = getCurrentView();
        // In a headless environment the selection reset is skipped.
        if (currentView != null && this.isInteractive()) {
            currentView.resetSelection();
        }
    }
    
    protected boolean isInteractive() {
        return !SwingUtils.isHeadless();
    }
    
    /**
     * Besides laying out the split, keeps the tree toggle action's selected state equal to the
     * controller's toggle and refreshes the main windows; does nothing while no view is current.
     */
    public void refreshSplitPane() {
        if (this.getCurrentView() != null) {
            final boolean toggleSelected = this.getController().isToggleSelected();
            if (toggleSelected) {
                expandSplit();
            }
            else {
                collapseSplit();
            }
            this.getController().getMainFrame().getActionManager().getTreeToggleAction().setToggleSelected(toggleSelected);
            AppServices.getInstance().refreshMainWindows();
        }
    }
    
    /**
     * The early return makes repeated calls harmless. The divider location is read before the
     * split pane is taken apart, so the user's last position can be restored by expandSplit.
     */
    private void collapseSplit() {
        if (!splitPane.isVisible()) {
            return;
        }
        final int dividerLocation = splitPane.getDividerLocation();
        contentPanel.remove(splitPane);
        // Detaches cardPanel from the split pane so that it can be placed directly in
        // contentPanel.
        splitPane.setTopComponent(null);
        contentPanel.add(cardPanel, "Center");
        contentPanel.revalidate();
        contentPanel.repaint();
        splitPane.setVisible(false);
        // A location of zero or less is not kept, so a pane that was never laid out does not
        // overwrite the saved position.
        if (dividerLocation > 0) {
            savedDividerLocation = dividerLocation;
        }
    }
    
    /**
     * Moves cardPanel out of contentPanel into the top of the split pane, then puts the split pane
     * in its place.
     */
    private void expandSplit() {
        if (splitPane.isVisible()) {
            return;
        }
        splitPane.setVisible(true);
        contentPanel.remove(cardPanel);
        splitPane.setTopComponent(cardPanel);
        if (savedDividerLocation < 0) {
            // Converts the bottom-relative default to a top-relative position with a floor of 100.
            // For example, a 600-pixel-high content panel gives 600 - 130 = 470; a 200-pixel-high
            // one gives 70, raised to 100.
            savedDividerLocation = Math.max(100, contentPanel.getSize().height + savedDividerLocation);
        }
        splitPane.setDividerLocation(savedDividerLocation);
        contentPanel.add(splitPane, "Center");
        splitPane.revalidate();
        contentPanel.revalidate();
        contentPanel.repaint();
    }
    
    public void onShown() {
        super.onShown();
        this.syncSplitLayout();
        final AbstractHeapViewPanel currentView = this.getCurrentView();
        if (currentView != null) {
            // Re-notifies the current panel with no selection state each time the page is shown.
            currentView.onSelectionChanged(null);
        }
        this.getController().updateActionStates();
    }
    
    private void createActions() {
        exportItem = new ExportAction(this);
        filterItem = new FilterAction(this);
        searchItem = new SearchAction(this);
        sortItem = new DataView(this);
        resetItem = new ResetMenuAction(this);
        // This array is what setMenuItemsEnabled toggles and what showView scans to pick the
        // footer highlight.
        menuItems = new HeapView[] { exportItem, filterItem, searchItem, sortItem, resetItem };
    }
    
    private void createComponents() {
        cardPanel = new JPanel(cardLayout = new InsetCardLayout());
        footerBar = new ViewSwitcherPanel(this);
        classesView = new ClassesView(this);
        allocationsView = new AllocationsView(this);
        referencesView = new ReferencesView(this);
        dataView = new InstanceDetailsPanel(this);
        chronoView = new ChronoView(this);
        // Each notice panel borrows the icon of the view it stands for, so the views must be
        // created before the notices.
        referencesNotice = new RestrictedViewPanel(this, referencesView.getIcon(), "references");
        dataNotice = new RestrictedViewPanel(this, dataView.getIcon(), "data");
        chronoNotice = new RestrictedViewPanel(this, chronoView.getIcon(), "chrono");
        noChronoNotice = new NoChronoNotice(this);
        allocationsHprofNotice = new HprofNoticePanel(this, allocationsView.getIcon());
        chronoHprofNotice = new HprofNoticePanel(this, chronoView.getIcon());
        treeView = new MainTreeView(this.getController());
        treeScroll = new JScrollPane(treeView);
        final Color white = Color.WHITE;
        // Bevel type 1 is BevelBorder.LOWERED, shaded with darker tones of white.
        treeScroll.setBorder(BorderFactory.createBevelBorder(1, white.darker(), white, white.darker().darker(), white.darker()));
        treeScroll.getViewport().setBackground(this.getBackground());
        (splitPane = new JSplitPane(0)).setBorder(null);
        splitPane.setBottomComponent(treeScroll);
        splitPane.setOneTouchExpandable(false);
        splitPane.setContinuousLayout(true);
        // A weight of 1.0 gives all extra space from resizing to the card panel, so the tree keeps
        // its height.
        splitPane.setResizeWeight(1.0);
        splitPane.setVisible(false);
        final SplitPaneUI splitPane0UI = splitPane.getUI();
        // The divider can only be recoloured when the look and feel uses the basic split pane UI;
        // otherwise it keeps its default colours.
        if (splitPane0UI instanceof BasicSplitPaneUI) {
            final BasicSplitPaneDivider divider = ((BasicSplitPaneUI)splitPane0UI).getDivider();
            divider.setBackground(Color.WHITE);
            divider.setForeground(Color.WHITE);
        }
    }
    
    private void layoutComponents() {
        this.setLayout(new BorderLayout());
        views.put("classes", classesView);
        views.put("allocations", allocationsView);
        views.put("references", referencesView);
        views.put("data", dataView);
        views.put("chrono", chronoView);
        // Composite keys join a view key with a suffix, for example "references" +
        // "selectionNotice" gives "referencesselectionNotice"; showView's footer matching relies
        // on the same scheme.
        views.put(new StringBuffer().append("references").append("selectionNotice").toString(), referencesNotice);
        views.put(new StringBuffer().append("data").append("selectionNotice").toString(), dataNotice);
        views.put(new StringBuffer().append("chrono").append("selectionNotice").toString(), chronoNotice);
        views.put("noChronoNotice", noChronoNotice);
        views.put(new StringBuffer().append("allocations").append("hprofNotice").toString(), allocationsHprofNotice);
        views.put(new StringBuffer().append("chrono").append("hprofNotice").toString(), chronoHprofNotice);
        // Cards are added in HashMap iteration order, which is unspecified, so the card CardLayout
        // shows before the first showView is not fixed by the order of the put calls.
        for (final Map.Entry<Object, AbstractHeapViewPanel> entry : views.entrySet()) {
            cardPanel.add((Component) entry.getValue(), entry.getKey());
        }
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(this.getBackground());
        // contentPanel starts in collapsed form, holding cardPanel directly; expandSplit and
        // collapseSplit later swap it with the split pane.
        contentPanel.add(cardPanel, "Center");
        this.add(contentPanel, "Center");
        this.add(footerBar, "South");
    }
    
    /**
     * Enables or disables the actions of the five main views together; only startCollecting and
     * stopCollecting call it.
     */
    private void setCollecting(final boolean actionsEnabled) {
        classesView.setActionsEnabled(actionsEnabled);
        allocationsView.setActionsEnabled(actionsEnabled);
        referencesView.setActionsEnabled(actionsEnabled);
        dataView.setActionsEnabled(actionsEnabled);
        chronoView.setActionsEnabled(actionsEnabled);
    }
}
