/*
 * Shows the views of one probe as cards of a CardLayout, switched from a toolbar, with a header
 * and an optional tip above them. Each ViewAction from the probe's entries gets a LazyValue that
 * builds its view on the first get. Listeners then add the new panel to the card holder under the
 * action's view name, apply the connection state and force creation of the other views that share
 * a group with it. Callers reach views by key or by action class: lookups by class create the
 * view, while getToggleable and isViewEnabled only inspect the LazyValue. Lifecycle calls and
 * session data are forwarded to the views, and the refresh task redraws the call tree and hot spot
 * views while they are showing.
 */
package com.zendeno.frontend.j.icons;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TipPanel;
import com.welneria.framework.lazy.LazyValue;
import com.welneria.framework.util.ObservableValue;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.calltree.ProbeEntry;
import com.zendeno.core.data.DataSet;
import com.zendeno.core.snapshot.ProbeSettings;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.ui.widgets.panels.HostedView;
import com.zendeno.frontend.views2.ConnectionState;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views2.ProbeManager;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views2.cpu.calltree2.refresh.RefreshTask;
import com.zendeno.frontend.view.action.CallTreeAction;
import com.zendeno.frontend.view.action.ControlObjectAction;
import com.zendeno.frontend.view.action.EventsAction;
import com.zendeno.frontend.view.action.HotSpotsAction;
import com.zendeno.frontend.view.action.TrackerAction;
import com.zendeno.frontend.view.action.ViewAction;
import com.zendeno.frontend.controlobjects.ui.ControlObjectsView;
import com.zendeno.frontend.views2.icons.events.EventView;
import com.zendeno.frontend.probecalltree.ProbeCallTreeView;
import com.zendeno.frontend.probehotspot.ProbeHotSpotsView;
import com.zendeno.frontend.tracking.TrackerView;

import java.awt.CardLayout;
import java.awt.Color;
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

/**
 * Hosts one probe's views as cards in a CardLayout, each created lazily through a LazyValue
 * the first time its value is requested.
 */
public class ProbeContainer extends HostedView<SessionFrame>
{
    private JPanel cardHolder;
    private CardLayout cardLayout;
    private Probe probeContext;
    private ProbePanel host;

    private ProbeList toolbar;
    /**
     * Holds one LazyValue per probe entry, in entry order. viewsByKey maps each entry's view name
     * to the same LazyValue, so if two entries share a name the later one wins in the map while
     * both stay in this list.
     */
    private List<LazyValue<ProbeView>> views = new ArrayList<>();
    private Map<String, LazyValue<ProbeView>> viewsByKey = new HashMap<>();
    private ProbeView currentView;
    /**
     * Set together with currentView by showView. Both stay null until the first view is shown, and
     * until then getComponent returns null.
     */
    private String currentKey;
    /**
     * Set once initData has handed data to the views and cleared by onDeactivated, so each
     * activation pushes initial data at most once.
     */
    private boolean dataInitialized = false;
    private ProbeHeader header;
    private RefreshTask refreshTask;
    /**
     * Built in initViews as two groups: one for session-bound views and one for views with
     * getButtonSize set. Creating any member creates the other members of its groups.
     */
    private List<Set<String>> exclusiveGroups = new ArrayList<>();

    /**
     * The order matters. probeContext must be set before initViews because ProbeHeader reads it,
     * and initViews must build the toolbar, header and card holder before initLayout adds them.
     * Data the host already holds is pushed last, once the views exist.
     */
    public ProbeContainer(Probe ctx, ProbePanel host)
    {
        super(host);
        this.probeContext = ctx;
        this.host = host;
        initRefreshTask();
        initViews();
        initLayout();

        DataSet d = host.getProbeData();
        if (d != null)
        {
            initData(d);
        }
    }

    public ProbePanel getHost()
    {
        return host;
    }

    public ProbeList getToolbar()
    {
        return toolbar;
    }

    public ProbeSettings.ProbeRecording getState()
    {
        return host.getCurrentEntry();
    }

    /**
     * False when the host has no current entry, and also when that entry is not recording.
     */
    public boolean isStateActive()
    {
        ProbeSettings.ProbeRecording state = getState();
        return state != null && state.isRecording();
    }

    public RefreshTask getRefreshTask()
    {
        return refreshTask;
    }

    private void initRefreshTask()
    {
        // Each run of the task calls refreshProbes, which only touches views that already exist
        // and are showing.
        this.refreshTask = new RefreshTask()
        {
            @Override
            protected void refresh()
            {
                refreshProbes();
            }
        };
    }

    private void initViews()
    {
        cardLayout = new CardLayout();
        cardHolder = new JPanel(cardLayout);
        toolbar = new ProbeList(this);
        header = new ProbeHeader(this);

        Set<String> sessionBoundViews = new HashSet<>();
        Set<String> buttonSizeViews = new HashSet<>();

        // No view is built here. Each entry only gets a LazyValue whose listeners run when get is
        // first called.
        for(ViewAction va : getProbeContext().getEntries())
        {
            LazyValue<ProbeView> toggle = new LazyValue<>(() -> {
                return va.createView(this);
            });
            toggle.addListener(pv -> ConnectionState.applyState(pv.getPanel2()));

            String key = va.getViewName();
            if (va.isSessionBound())
            {
                sessionBoundViews.add(key);
            }

            if (va.getButtonSize())
            {
                buttonSizeViews.add(key);
            }

            // Adding the panel under the view name is what lets cardLayout.show(cardHolder, key)
            // find it. Until the view is created, there is no card for that key.
            viewsByKey.put(key, toggle);
            toggle.addListener(pv -> {
                cardHolder.add(pv.getPanel2(), key);
            });
            // Creating this view pulls in the rest of its groups. For example, if views A and B
            // are both session bound, the first get on A also creates B.
            toggle.addListener(pv -> disableExclusiveViews(key));

            views.add(toggle);
        }

        // Both groups are always added, even when empty; an empty group matches no key.
        exclusiveGroups.add(sessionBoundViews);
        exclusiveGroups.add(buttonSizeViews);
    }

    // fetches the other views of every group that contains the key
    private void disableExclusiveViews(String key)
    {
        for(Set<String> group : exclusiveGroups)
        {
            if (group.contains(key))
            {
                for(String groupKey : group)
                {
                    if (!groupKey.equals(key))
                    {
                        // Every name placed in a group also went into viewsByKey in the same loop,
                        // so this lookup finds a LazyValue.
                        viewsByKey.get(groupKey).get();
                    }
                }
            }
        }
    }


    private void initLayout()
    {
        setBackground(Color.WHITE);
        // Two columns: the toolbar on the left takes the growing column and the header sits on the
        // right. With wrap, the separator and the card holder each get their own row, and the
        // third row grows so the cards take the remaining height.
        setLayout(new MigLayout("insets 0, wrap",
                                "[grow]unrel[]",
                                "[]5[]unrel[grow]"));

        add(toolbar);
        add(header);
        add(SwingLafUtils.newSeparator(), "spanx, growx");
        add(cardHolder, "grow, spanx");

        // The tip text depends on whether the host is attached locally and on its JVMTI support.
        // With null no tip panel is added; hidemode 3 makes the docked panel take no space while
        // it is hidden.
        String ts = getProbeContext().getLabel(getHost().isLocalAttach(), getHost().getJvmtiSupport());
        if (ts != null)
        {
            TipPanel tp = new TipPanel(ts);
            add(tp, "dock north, hidemode 3");
        }
    }

    public Probe getProbeContext()
    {
        return probeContext;
    }

    public List<AutoUpdatable<SessionFrame>> getPanels()
    {
        return views.stream().map(ObservableValue::getValue).map(ProbeView::getPanel2).collect(Collectors.toList());
    }

    public ProbeManager getSettings()
    {
        return host.getFrontendWindow();
    }


    public void showView(String key)
    {
        showView(key, true);
    }

    /**
     * The key must be a view name from this probe's entries; otherwise viewsByKey.get returns null
     * and the call fails with a NullPointerException. The view is fetched before cardLayout.show
     * because fetching creates it on first use, and its listener adds the card that show looks up.
     * With refresh false, only the card is switched.
     */
    public void showView(String key, boolean refresh)
    {
        currentKey = key;
        currentView = viewsByKey.get(key).get();
        cardLayout.show(cardHolder, key);

        if (refresh && currentView != null)
        {
            currentView.getPanel2().update();
            currentView.refresh2();
            host.populateViews();
        }
    }

    /**
     * Goes through getToggleable and the LazyValue's ifPresent rather than findView, which would
     * create the views by calling get.
     */
    public void refreshAllViews()
    {
        getToggleable(CallTreeAction.class).ifPresent(toggle -> {
            ((ProbeCallTreeView) toggle).refreshTree();
        });
        getToggleable(HotSpotsAction.class).ifPresent(toggle -> {
            ((ProbeHotSpotsView) toggle).refreshTree();
        });
    }

    @Override
    public void onShow()
    {
        // Nothing is done while the component is not on screen, not even super.onShow.
        if (!isShowing())
        {
            return;
        }

        // On the first visible show, the first entry is selected and shown with refresh false,
        // because the block below updates and refreshes the current view anyway. An empty entry
        // list leaves currentView null.
        if (currentView == null)
        {
            List<ViewAction> entries = getProbeContext().getEntries();
            if (entries.size() > 0)
            {
                ViewAction va = entries.get(0);
                toolbar.selectAction(va);
                showView(va.getViewName(), false);
            }
        }

        if (currentView != null)
        {
            currentView.getPanel2().update();
            currentView.refresh2();
        }
        host.populateViews();
        super.onShow();
    }

    @Override
    protected void onHide()
    {
    }

    public void setActive(boolean active)
    {
        forEachView(v -> {
            v.setActive(active);
            v.refresh2();
        });
    }

    public void setSessionData(DataSet ds)
    {
        forEachView(v -> v.setSessionData(ds));
    }

    /**
     * Runs only once until onDeactivated clears the flag. An empty data set still sets the flag,
     * so any data passed here later is ignored until the next deactivation. Non-empty data reaches
     * the views through updateSessionData, in no set order.
     */
    public void initData(DataSet ds)
    {
        if (dataInitialized)
        {
            return;
        }
        if (!ds.isEmpty())
        {
            forEachViewUnordered(v -> v.updateSessionData(ds));
        }
        dataInitialized = true;
    }

    /**
     * openView brings the tracker view to the front before the info is applied. It throws a
     * RuntimeException naming the action class if the probe has no TrackerAction.
     */
    public void setTrackingInfo(TrackingInfo info)
    {
        TrackerView tv = (TrackerView) openView(TrackerAction.class);
        if (tv != null)
        {
            tv.updateInfo(info);
        }
    }

    /**
     * As in setTrackingInfo, the events view is switched to the front before the event with this
     * id is selected.
     */
    public void selectEvent(Long id)
    {
        EventView ev = (EventView) openView(EventsAction.class);
        ev.select(id);
    }

    public void showObjectDetails(Long objectId)
    {
        ControlObjectsView cov = (ControlObjectsView) openView(ControlObjectAction.class);
        if (cov != null)
        {
            cov.showDetailsFor(objectId);
        }
    }

    /**
     * findView creates the control objects view if the probe has that action, but does not switch
     * cards. Null means the probe lacks the action.
     */
    public ProbeEntry findObjectRow(Long objectId)
    {
        ControlObjectsView cov = (ControlObjectsView) findView(ControlObjectAction.class);
        if (cov != null)
        {
            return cov.findRow(objectId);
        }
        return null;
    }

    /**
     * Same lookup as findObjectRow; null means the probe has no ControlObjectAction, not that
     * there are no rows.
     */
    public List<ProbeEntry> getRecords()
    {
        ControlObjectsView cov = (ControlObjectsView) findView(ControlObjectAction.class);
        if (cov != null)
        {
            return cov.getRows();
        }
        return null;
    }

    /**
     * The current panel is hidden before showView switches to the new card and refreshes it. The
     * toolbar selection is then moved to match.
     */
    public ProbeView openView(Class<? extends ViewAction> type)
    {
        ViewAction va = requireAction(type);

        String key = va.getViewName();
        if (currentView != null)
        {
            currentView.getPanel2().hide();
        }
        showView(key);
        toolbar.selectAction(va);
        return viewsByKey.get(key).get();
    }

    public ProbeView findView(Class<? extends ViewAction> type)
    {
        ViewAction va = findAction(type);
        if (va != null)
        {
            String key = va.getViewName();
            return viewsByKey.get(key).get();
        }
        return null;
    }

    /**
     * Returns the LazyValue without calling get, so the view is not created. Returns null when the
     * probe has no entry of that class.
     */
    public LazyValue<ProbeView> getToggleable(Class<? extends ViewAction> type)
    {
        ViewAction va = findAction(type);
        if (va != null)
        {
            String key = va.getViewName();
            return viewsByKey.get(key);
        }
        return null;
    }

    /**
     * Reports whether the view has been created at all, not whether it is visible.
     */
    public boolean isViewEnabled(Class<? extends ViewAction> type)
    {
        LazyValue<ProbeView> s = getToggleable(type);
        return s != null && s.isCreated();
    }

    private ViewAction requireAction(Class<? extends ViewAction> type)
    {
        ViewAction va = findAction(type);
        if (va != null)
        {
            return va;
        }
        throw new RuntimeException(type.getName());
    }

    /**
     * Matches the exact runtime class, so an entry whose class is a subclass of type is not found.
     * The first matching entry wins.
     */
    private ViewAction findAction(Class<? extends ViewAction> type)
    {
        for(ViewAction va : probeContext.getEntries())
        {
            if (va.getClass() == type)
            {
                return va;
            }
        }

        return null;
    }

    /**
     * Walks viewsByKey in HashMap order and calls get on each entry, so every view visited is
     * created. When nothing matches, all views end up created and false is returned. On a match,
     * the view is shown with refresh and the export view's onShow is called.
     */
    public boolean showViewByDescription(String text)
    {
        for(Map.Entry<String, LazyValue<ProbeView>> k : viewsByKey.entrySet())
        {
            ExportableView ev = ExportableView.asExportView(k.getValue().get().getPanel2());
            if (text.equals(ev.getDescription()))
            {
                showView(k.getKey());
                ev.onShow();
                return true;
            }
        }

        return false;
    }

    public void applyState(ProbeSettings.ProbeRecording state, boolean s)
    {
        forEachView(tr -> tr.applyState(state, s));
    }

    @Override
    public JComponent getComponent()
    {
        return currentView != null ? currentView.getPanel2().getComponent() : null;
    }


    public List<ObjectLocation> getCallTreeNodes()
    {
        ProbeCallTreeView ctv = (ProbeCallTreeView) findView(CallTreeAction.class);
        if (ctv != null)
        {
            return ctv.getNodes();
        }
        return null;
    }

    public CallTreeContext getCallTreeContext()
    {
        ProbeCallTreeView ctv = (ProbeCallTreeView) findView(CallTreeAction.class);
        if (ctv != null)
        {
            return ctv;
        }
        return null;
    }

    /**
     * isViewEnabled is checked first because findView would otherwise create a view just to
     * refresh it. Only views that are already created and showing are queued, and runQueued then
     * runs the queue.
     */
    private void refreshProbes()
    {
        LinkedList<Runnable> runs = new LinkedList<>();

        if (isViewEnabled(CallTreeAction.class))
        {
            ProbeCallTreeView ctv = (ProbeCallTreeView) findView(CallTreeAction.class);
            if (ctv != null)
            {
                if (ctv.isShowing())
                {
                    CpuViewBase.queueRunnable(ctv, runs, () -> {
                        ctv.refresh2();
                    });
                }
            }
        }

        if (isViewEnabled(HotSpotsAction.class))
        {
            ProbeHotSpotsView ctv = (ProbeHotSpotsView) findView(HotSpotsAction.class);
            if (ctv != null)
            {
                if (ctv.isShowing())
                {
                    CpuViewBase.queueRunnable(ctv, runs, () -> {
                        ctv.refresh2();
                    });
                }
            }
        }

        CpuViewBase.runQueued(runs);
    }

    public void refreshCurrent()
    {
        if (currentView != null)
        {
            currentView.refresh2();
        }
    }

    public ProbeView getCurrentView()
    {
        return currentView;
    }

    public String getCurrentKey()
    {
        return currentKey;
    }

    public void resetIfDetached()
    {
        forEachPanel(p -> p.resetIfDetached());
    }

    public void onActivated()
    {
        forEachPanel(AutoUpdatable::onActivated);
    }

    /**
     * Clearing the flag lets initData push data again after the next activation.
     */
    public void onDeactivated()
    {
        dataInitialized = false;
        forEachPanel(AutoUpdatable::onDeactivated);
    }

    public void onClose()
    {
        forEachPanel(AutoUpdatable::onClose);
    }

    public void onRegister()
    {
        forEachPanel(AutoUpdatable::onRegister);
    }

    /**
     * Panel lifecycle calls go through ObservableValue.forEach on the view list, as forEachView
     * does, while forEachViewUnordered uses forEachUnordered.
     */
    private void forEachPanel(Consumer<AutoUpdatable<SessionFrame>> con)
    {
        ObservableValue.forEach(views, v -> con.accept(v.getPanel2()));
    }

    private void forEachView(Consumer<ProbeView> con)
    {
        ObservableValue.forEach(views, con);
    }

    private void forEachViewUnordered(Consumer<ProbeView> con)
    {
        ObservableValue.forEachUnordered(views, con);
    }
}
