/*
 * Base panel that hosts one locking graph view, made by the subclass through createView, and feeds
 * it profiling data. The constructor registers the panel with the session controller for
 * getDataClass data and for triggers. Each arriving event is cast to LockingData, and its stack
 * registry is handed to the view before the data itself. A refresh requests monitor data only
 * while connected and not frozen. The freeze action also gates which selection keys are accepted
 * and sets the priority.
 */
package com.zendeno.frontend.locking;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.core.comm.event.ProfilingEvent;
import com.zendeno.core.comm.event.ProfilingListener;
import com.zendeno.core.comm.snapshot.LockingData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.views2.FeatureSupport;
import com.zendeno.frontend.views2.MonitorsView;
import com.zendeno.frontend.views2.ViewAvailability;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.recordedobjects.DetailPanel;
import com.zendeno.frontend.recordedobjects.DetailProvider;
import com.zendeno.frontend.recordedobjects.Refreshable;
import com.zendeno.frontend.recordedobjects.actions.ShowInHeapWalkerAction;
import com.zendeno.frontend.viewselector.toolbar.FreezeAction;

public abstract class MonitorBase<G extends LockingGraphViewBase> extends
        AutoUpdatable<SessionFrame> implements ProfilingListener, Refreshable,
        FeatureSupport {

	private G view;
    private ShowInHeapWalkerAction showInHeapWalkerAction = new ShowInHeapWalkerAction(this);

	protected abstract G createView();
    
    protected abstract ViewType getViewType();

    protected abstract String getViewKey();

    protected abstract Class<? extends ProfilingData> getDataClass();

    protected abstract void applyProfilingState(ProfilingController controller);

    protected abstract FreezeAction getFreezeAction();

    /**
     * Static because it runs inside the super constructor call, before the instance exists. It
     * flags the owner's availability object for monitor contention and the given attach mode, then
     * returns it as the column.
     */
    private static ViewColumn<SessionFrame> createColumn(MonitorsView owner, boolean localAttach) {
        ViewAvailability columnAvailability = (ViewAvailability) owner.getAvailabilityHolder().get();
        columnAvailability.setMonitorContention(true);
        columnAvailability.setLocalAttach(localAttach);
        return columnAvailability;
    }

    /**
     * getViewType and getDataClass are called from here, so subclass overrides run before the
     * subclass's own fields are initialised and must not rely on them.
     */
    public MonitorBase(MonitorsView owner, boolean localAttach) {
        super(owner, createColumn(owner, localAttach));
        setViewType(getViewType());
        ProfilingController controller = owner.getFrame().getController();
        controller.addCommandListener(getDataClass(), this);
        controller.addTriggerListener(this);
    }

    public G getView() {
        return view;
    }

    /**
     * The graph component is registered on every refresh, whatever the connection state.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        registerComponent(view.getGraphComponent());
        ProfilingController controller = getFrame().getController();
        if (controller.isConnected()) {
            if (!getFreezeAction().isFrozen()) {
                controller.requestMonitorData();
                applyProfilingState(controller);
            }
        }
    }

    /**
     * Events arrive only for getDataClass, so that class must deliver LockingData or the cast
     * fails. The registry is set first so stacks in the new data resolve against it.
     */
    @Override
    public void profilingDataAvailable(ProfilingEvent evt) {
        LockingData data = (LockingData) evt.getData();
        view.setEventConfig(data.getStackRegistry());
        view.handleProfilingData(data);
    }

    @Override
    public int getPriority() {
        return getFreezeAction().adjustIndex(
                getFrame().getSessionThreadCount());
    }

    @Override
    protected void addMenuItems(MenuBuilder mb) {
        super.addMenuItems(mb);
        mb.add(getFreezeAction(), MenuBuilder.PRIORITY_NORMAL);
        mb.add(showInHeapWalkerAction, MenuBuilder.PRIORITY_NORMAL + 50);
        mb.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
        mb.add(view.getGraphComponent(), MenuBuilder.PRIORITY_NORMAL + 50);
    }

    @Override
    protected void addButtons(ToolBarBuilder bl) {
        super.addButtons(bl);
        bl.addAction(getFreezeAction(), ToolBarBuilder.PRIORITY_NORMAL);
        bl.addAction(showInHeapWalkerAction, ToolBarBuilder.PRIORITY_NORMAL + 50);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        getOwnerView().add(view, "Center");
        applyInitialState();
    }

    /**
     * Accepts the shared "threads" key or this view's own key, and only while not frozen and
     * showing.
     */
    @Override
    public boolean acceptsKey(String selectionKey) {
        return !getFreezeAction().isFrozen()
                && (selectionKey.equals("threads") || selectionKey
                .equals(getViewKey())) && isShowing();
    }

    @Override
    public void onSessionReset() {
        super.onSessionReset();
        view.reset();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // onSelectionChanged re-enables the action only while the controller is connected.
        showInHeapWalkerAction.setEnabled(false);
    }

    public ShowInHeapWalkerAction getShowInHeapWalkerAction() {
        return showInHeapWalkerAction;
    }

    @Override
    public DetailProvider getDetailProvider() {
        // A new panel per call; getFilterRule reads the selected event when asked, not when the
        // panel was made.
        return new DetailPanel() {
            @Override
            public MonitorEntry getFilterRule() {
                return view.getSelectedEvent();
            }
        };
    }

    /**
     * The view is created before the inherited component setup runs, so it already exists for
     * menus, toolbar and layout.
     */
    @Override
    protected void createComponents() {
        view = createView();
        super.createComponents();
    }

    public MonitorsView getMonitorsView() {
        return (MonitorsView) super.getSectionPanel();
    }

    @Override
    public SectionPanel getSectionPanel() {
        return getMonitorsView();
    }
}
