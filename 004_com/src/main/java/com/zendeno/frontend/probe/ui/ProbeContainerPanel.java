/*
 * Hosts one probe's views as cards in a CardLayout, one card per ProbeAction from the descriptor,
 * below an item list, a header and a separator. Each tab is wrapped in a Lazy and built on its
 * first getValue. Its create listeners install the view, add it as a card under its view name and
 * build the other members of any group it belongs to. Showing a tab records it as activeTab, which
 * the single-tab calls use, while the broadcast methods walk probeTabs through LazyUtils. The
 * constructor must build the tabs before the layout, because the layout adds the components that
 * tab setup creates.
 */
package com.zendeno.frontend.probe.ui;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.InfoBanner;
import com.welneria.framework.gui.Lazy;
import com.welneria.framework.util.LazyUtils;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.config.probes.ProbeEntries;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.core.events.MethodInfo2;
import com.zendeno.core.util.ProgressMonitor;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.views.ViewBase;
import com.zendeno.frontend.views.ProbeManager;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.probe.ViewUtils;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.tree.action.ResetRootAction;
import com.zendeno.frontend.view.action.CallTreeAction;
import com.zendeno.frontend.view.action.ControlObjectAction;
import com.zendeno.frontend.view.action.EventAction;
import com.zendeno.frontend.view.action.HotSpotAction;
import com.zendeno.frontend.view.action.ProbeAction;
import com.zendeno.frontend.view.action.TrackerAction;
import com.zendeno.frontend.probe.calltree.ProbeCallTreeView;
import com.zendeno.frontend.connectionleaks.EventsView;
import com.zendeno.frontend.view.sorted.HotSpotView;
import com.zendeno.frontend.probe.ui.objects.ControlObjectsView;
import com.zendeno.frontend.probe.ui.tracker.TrackerView;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeContainerPanel extends ViewBase<MainWindow> {
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private ProbeDescriptor probeSet;
    private ProbeSessionView probeOwner;
    private ProbeItemList probeListener;
    /**
     * Tabs in descriptor item order; getTabs and the broadcast methods visit them in this order.
     */
    private List<Lazy<ProbeTab>> probeTabs = new ArrayList<>();
    /**
     * The same Lazy entries keyed by view name, which is also the CardLayout constraint of each
     * card.
     */
    private Map<String, Lazy<ProbeTab>> tabsByName = new HashMap<>();
    /**
     * Set together with activeName by showTabAndRefresh; null until a tab is first shown.
     */
    private ProbeTab activeTab;
    private String activeName;
    /**
     * Lets applyInitialSettings do its work once; resetTabs clears it.
     */
    private boolean initialized = false;
    private ProbeHeaderPanel headerPanel;
    private ResetRootAction probeAction;
    /**
     * Holds two name sets: toggle items, and items whose getGroupSize is true. Building any member
     * builds every other member of the same set.
     */
    private List<Set<String>> exclusiveGroups = new ArrayList<>();

    public ProbeContainerPanel(ProbeDescriptor probeSet, ProbeSessionView probeOwner) {
        super(probeOwner);
        this.probeSet = probeSet;
        this.probeOwner = probeOwner;
        // Order matters: initTabs creates cardPanel, probeListener and headerPanel, which
        // layoutPanel then adds. probeSet must already be assigned because ProbeHeaderPanel reads
        // getConfig.
        initAction();
        initTabs();
        layoutPanel();

        // Initial settings are applied here only when the owner already has a progress monitor;
        // otherwise a later applyInitialSettings call does it.
        ProgressMonitor progressMonitor = probeOwner.getProgressMonitor();
        if (progressMonitor != null) {
            applyInitialSettings(progressMonitor);
        }
    }

    public ProbeSessionView getOwner() {
        return probeOwner;
    }

    public ProbeItemList getListener() {
        return probeListener;
    }

    public ProbeEntries.Entry getTrackingMode() {
        return probeOwner.getLastEntry();
    }

    public boolean hasTrackingMode() {
        ProbeEntries.Entry lastEntry = getTrackingMode();
        return lastEntry != null && lastEntry.hasValue();
    }

    public ResetRootAction getProbeAction() {
        return probeAction;
    }

    private void initAction() {
        // Resetting refreshes only the call tree and hot spot tabs that already exist and are
        // showing.
        probeAction = new ResetRootAction() {
            @Override
            protected void doReset() {
                notifyTabsShowing();
            }
        };
    }

    private void initTabs() {
        cardPanel = new JPanel(cardLayout = new CardLayout());
        probeListener = new ProbeItemList(this);
        headerPanel = new ProbeHeaderPanel(this);
        // create tab components
        Set<String> probeGroup = new HashSet<>();
        Set<String> recordingGroup = new HashSet<>();
        for (ProbeAction item : getConfig().getItems()) {
            // Nothing is built here; the action creates the view when this Lazy is first read.
            Lazy<ProbeTab> tabEntry = new Lazy<>(() -> item.createView(ProbeContainerPanel.this));
            tabEntry.addCreateListener((v) -> ViewUtils.install(v.getProbeView()));

            // register view
            String viewName = item.getViewName();
            if (item.isToggle()) {
                probeGroup.add(viewName);
            }
            // getGroupSize returns a boolean, and true puts the view into the second exclusive
            // group.
            if (item.getGroupSize()) {
                recordingGroup.add(viewName);
            }

            tabsByName.put(viewName, tabEntry);
            // Because the card is added in a create listener, only built tabs have a card, so
            // every path to cardLayout.show reads the Lazy first.
            tabEntry.addCreateListener((tab) -> cardPanel.add(tab.getProbeView(), viewName));
            tabEntry.addCreateListener((tab) -> clearOtherGroupMembers(viewName));
            probeTabs.add(tabEntry);
        }
        exclusiveGroups.add(probeGroup);
        exclusiveGroups.add(recordingGroup);
    }

    /**
     * Nothing is cleared here: every other member of each group that contains param is built
     * through getValue. Example: with toggle views A, B and C, building A's tab also builds B and
     * C. A name that is in no group causes no work.
     */
    private void clearOtherGroupMembers(String param) {
        for (Set<String> group : exclusiveGroups) {
            if (group.contains(param)) {
                for (String name : group) {
                    if (!name.equals(param)) {
                        tabsByName.get(name).getValue();
                    }
                }
            }
        }
    }

    private void layoutPanel() {
        setBackground(SwingLafUtils.getPanelBackground());
        // The item list takes the growing first column and the header sits beside it. wrap puts
        // the separator and the card panel on their own full-width rows, and only the card row
        // grows vertically.
        setLayout(new MigLayout("insets 0, wrap", "[grow]unrel[]", "[]5[]unrel[grow]"));
        add(probeListener);
        add(headerPanel);
        add(SwingLafUtils.createSeparator(), "spanx, growx");
        add(cardPanel, "grow, spanx");

        // create returns a message or null. A non-null message is shown as a banner docked above
        // everything, and the rest of the panel still builds.
        String issue = getConfig().create(((MainWindow) getOwner().getOwner()).getSessionControl().getProbeManager(), getOwner().getSessionSettings());
        if (issue != null) {
            add(new InfoBanner(issue), "dock north, gapbottom unrel, hidemode 3");
        }
    }

    public ProbeDescriptor getConfig() {
        return probeSet;
    }

    /**
     * Reads every Lazy with getValue, so any tab not yet built is built here.
     */
    public List<DockableView<MainWindow>> getTabs() {
        return probeTabs.stream()
                .map(LazyUtils::getValue)
                .map(ProbeTab::getProbeView)
                .collect(Collectors.toList());
    }

    /**
     * Returns the owner's session ProbeManager, not the header panel.
     */
    public ProbeManager getHeaderPanel() {
        return probeOwner.getSession();
    }

    public void showTab(String name) {
        showTabAndRefresh(name, true);
    }

    /**
     * name must be a registered view name, since the map lookup is dereferenced directly. The tab
     * is read before cardLayout.show so that its create listener has already added the card. With
     * refresh false only the card switches, which onShow uses before it refreshes on its own.
     */
    public void showTabAndRefresh(String name, boolean refresh) {
        activeName = name;
        activeTab = tabsByName.get(name).getValue();
        cardLayout.show(cardPanel, name);
        if (refresh && activeTab != null) {
            activeTab.getProbeView().showView();
            activeTab.refresh();
            probeOwner.refreshInfoCards();
        }
    }

    public void attachTabs() {
        forEachTabConsumer(DockableView::attach);
    }

    public void activateTabs() {
        forEachTabConsumer(DockableView::onActivate);
    }

    /**
     * Clearing initialized makes the next applyInitialSettings call apply settings again.
     */
    public void resetTabs() {
        initialized = false;
        forEachTabConsumer(DockableView::setDefaultCursor);
    }

    public void detachTabs() {
        forEachTabConsumer(DockableView::onDetach);
    }

    public void unregisterTabListeners() {
        forEachTabConsumer(DockableView::unregisterListeners);
    }

    public void refreshActiveTab() {
        if (activeTab != null) {
            activeTab.refresh();
        }
    }

    public ProbeTab getActiveTab() {
        return activeTab;
    }
    
    public String getActiveName() {
        return activeName;
    }

    @Override
    public void onShow() {
        // Calls made while the panel is not on screen do nothing, and super.onShow is skipped as
        // well.
        if (!isShowing()) {
            return;
        }

        // On first show, the first descriptor item is selected in the list and shown without a
        // refresh, because the block below refreshes it anyway. With no items, no tab ever becomes
        // active.
        if (activeTab == null) {
            List<ProbeAction> items = getConfig().getItems();
            if (items.size() > 0) {
                ProbeAction newAction = items.get(0);
                probeListener.selectAction(newAction);
                showTabAndRefresh(newAction.getViewName(), false);
            }
        }
        
        if (activeTab != null) {
            activeTab.getProbeView().showView();
            activeTab.refresh();
        }

        probeOwner.refreshInfoCards();
        super.onShow();
    }

    @Override
    protected void onHide() {
    }

    public void setTrackingActive(boolean trackingMode) {
        // Each tab reached by LazyUtils.forEach gets the flag and is refreshed right away.
        forEachTab((tab) -> {
            tab.setActive(trackingMode);
            tab.refresh();
        });
    }

    public void applySettings(ProgressMonitor monitor) {
        forEachTab((tab) -> tab.applySettings(monitor));
    }

    public void applyInitialSettings(ProgressMonitor monitor) {
        // Applies settings at most once between resetTabs calls and only to tabs already built. A
        // monitor that is already finished skips the tabs but still marks the panel initialized.
        if (!initialized) {
            if (!monitor.isFinished()) {
                forEachTabOrNull((tab) -> tab.applyInitialSettings(monitor));
            }
            initialized = true;
        }
    }

    public void updateTrackingInfo(TrackingInfo trackingInfo) {
        // Switches the visible tab to the tracker before passing the data on.
        TrackerView trackerTab = (TrackerView) selectTab(TrackerAction.class);
        if (trackerTab != null) {
            trackerTab.setTrackingInfo(trackingInfo);
        }
    }

    public void setProbeFilter(Long objectId) {
        EventsView leaksView = (EventsView) selectTab(EventAction.class);
        leaksView.showControlObject(objectId);
    }

    public void setControlObjectFilter(Long objectId) {
        // Unlike setProbeFilter this does not switch tabs, though findTabView builds the control
        // objects tab if it does not exist yet.
        ControlObjectsView conObjTab = (ControlObjectsView) findTabView(ControlObjectAction.class);
        if (conObjTab != null) {
            conObjTab.setFilter(objectId);
        }
    }

    public MethodInfo2 findProbeData(Long objectId) {
        ControlObjectsView conObjTab = (ControlObjectsView) findTabView(ControlObjectAction.class);
        if (conObjTab != null) {
            return conObjTab.getData(objectId);
        }
        return null;
    }

    public List<MethodInfo2> getProbeResults() {
        ControlObjectsView conObjTab = (ControlObjectsView) findTabView(ControlObjectAction.class);
        if (conObjTab != null) {
            return conObjTab.getEntries();
        }
        return null;
    }

    public ProbeTab selectTab(Class<? extends ProbeAction> actionClass) {
        // Throws a RuntimeException naming the class when the descriptor has no item of exactly
        // that class. The current tab is told its dock changed before the target is shown with a
        // refresh and the item list is synced.
        ProbeAction action = requireTab(actionClass);
        String viewName = action.getViewName();
        if (activeTab != null) {
            activeTab.getProbeView().onDockChanged();
        }
        showTab(viewName);
        probeListener.selectAction(action);
        return tabsByName.get(viewName).getValue();
    }

    /**
     * Return the tab view of the specific action class, or null if it doesn't exist.
     */
    public ProbeTab findTabView(Class<? extends ProbeAction> action) {
        ProbeAction probeAction = findTab(action);
        if (probeAction != null) {
            return tabsByName.get(probeAction.getViewName()).getValue();
        }
        return null;
    }

    /**
     * Return the Lazy tab if any.
     */
    public Lazy<ProbeTab> findTabEntry(Class<? extends ProbeAction> actionClass) {
        ProbeAction probeAction = findTab(actionClass);
        if (probeAction != null) {
            String viewName = probeAction.getViewName();
            return tabsByName.get(viewName);
        }
        return null;
    }

    /**
     * Return the action of the given class, else throw an exception.
     */
    private ProbeAction requireTab(Class<? extends ProbeAction> actionClass) {
        ProbeAction probeAction = findTab(actionClass);
        if (probeAction != null) {
            return probeAction;
        }

        throw new RuntimeException(actionClass.getName());
    }

    /**
     * Return the requested ProbeAction. May return null.
     */
    private ProbeAction findTab(Class<? extends ProbeAction> theClass) {
        // Matches on the exact runtime class, so a subclass of theClass does not match; the first
        // matching item wins.
        for (ProbeAction probeAction : probeSet.getItems()) {
            if (probeAction.getClass() == theClass) {
                return probeAction;
            }
        }
        return null;
    }

    public boolean selectTabByTitle(String tabTitle) {
        // tabsByName is a HashMap, so the visiting order is unspecified and every tab inspected is
        // built. The first tab whose export view title equals tabTitle is shown and prepared; with
        // no match the result is false.
        for (Map.Entry<String, Lazy<ProbeTab>> entry : tabsByName.entrySet()) {
            ExportView detailSource = ExportView.asExportView(entry.getValue().getValue().getProbeView());
            String title = detailSource.getViewTitle();
            if (tabTitle.equals(title)) {
                showTab(entry.getKey());
                detailSource.onPrepare();
                return true;
            }
        }
        return false;
    }

    public void applyAgentState(ProbeEntries.Entry entry, boolean processing) {
        forEachTab((tab) -> tab.applyAgentState(entry, processing));
    }

    public boolean isTabAvailable(Class<? extends ProbeAction> actionClass) {
        Lazy<ProbeTab> tabEntry = findTabEntry(actionClass);
        // True only for a tab that has already been built; unlike findTabView this never builds
        // one.
        return tabEntry != null && tabEntry.isCreated();
    }

    public void refreshTabs() {
        // Clears caches only on call tree and hot spot tabs that already exist, so no tab is built
        // here.
        Lazy<ProbeTab> ctTab = findTabEntry(CallTreeAction.class);
        if (ctTab != null) {
            ctTab.ifCreated((tab) -> {
                ProbeCallTreeView ctView = (ProbeCallTreeView) tab;
                ctView.clearCache();
            });
        }
    
        Lazy<ProbeTab> hotspots = findTabEntry(HotSpotAction.class);
        if (hotspots != null) {
            hotspots.ifCreated((tab) -> {
                HotSpotView hotSpotView = (HotSpotView) tab;
                hotSpotView.clearCache();
            });
        }
    }

    private void forEachTabConsumer(Consumer<DockableView<MainWindow>> consumer) {
        // Passes each tab's DockableView, not the tab itself, to the consumer.
        LazyUtils.forEach(probeTabs, (tab) -> {
            consumer.accept(tab.getProbeView());
        });
    }

    private void forEachTab(Consumer<ProbeTab> consumer) {
        LazyUtils.forEach(probeTabs, consumer);
    }

    private void forEachTabOrNull(Consumer<ProbeTab> consumer) {
        // Visits only tabs that have already been built.
        LazyUtils.forEachIfCreated(probeTabs, consumer);
    }

    public List<FrameLocation> getTimingEntries() {
        // Returns the call tree's selected nodes, or null when the descriptor has no call tree
        // item.
        final ProbeCallTreeView ctView = (ProbeCallTreeView) findTabView(CallTreeAction.class);
        if (ctView != null) {
            return ctView.getSelectedNodes();
        }
        return null;
    }

    public CallTreeContext getTimingView() {
        final ProbeCallTreeView ctView = (ProbeCallTreeView) findTabView(CallTreeAction.class);
        if (ctView != null) {
            return ctView;
        }
        return null;
    }

    private void notifyTabsShowing() {
        // collect the refresh calls of the showing call tree and hot spot views and run them together
        final LinkedList<Runnable> runnables = new LinkedList<>();

        // call tree view
        if (isTabAvailable(CallTreeAction.class)) {
            ProbeCallTreeView ctView = (ProbeCallTreeView) findTabView(CallTreeAction.class);
            if (ctView != null && ctView.isShowing()) {
                ViewContext.collect(ctView, runnables, ctView::refresh);
            }
        }

        // hotspot view
        if (isTabAvailable(HotSpotAction.class)) {
            HotSpotView hotSpotView = (HotSpotView) findTabView(HotSpotAction.class);
            if (hotSpotView != null && hotSpotView.isShowing()) {
                ViewContext.collect(hotSpotView, runnables, hotSpotView::refresh);
            }
        }

        ViewContext.runAll(runnables);
    }

    @Override
    public JComponent getComponent() {
        // Null until a tab has been shown.
        if (activeTab != null) {
            return activeTab.getProbeView().getComponent();
        }
        return null;
    }
}
