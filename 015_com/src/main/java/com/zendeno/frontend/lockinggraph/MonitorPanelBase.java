/*
 * Base container for a monitor graph view. A subclass supplies the graph panel, the tab key, the
 * event class, the view type and the recording control, and this class wires them into the session
 * tab. The constructor registers the container as a data listener for getEventClass() and as view
 * keys on the action host. Incoming DataEvents then pass through profilingDataAvailable into the
 * graph panel's setDisplayMode and updateData. createComponents must build the graph panel before
 * the toolbar, menu and layout code that reads it, and hiding the view resets the graph.
 */
package com.zendeno.frontend.lockinggraph;

import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.events.DataListener;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.AbstractItemData;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.ActionHost;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.view.DataSource;
import com.zendeno.frontend.ui.view.GraphContainer;
import com.zendeno.frontend.chart.ViewOptions;
import com.zendeno.frontend.views.SessionTab;
import com.zendeno.frontend.views.ViewKeys;
import com.zendeno.frontend.views.ViewSettings;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.MonitorPageListener;
import com.zendeno.frontend.aggregation.NullViewDefaults;
import com.zendeno.frontend.aggregation.SelectionProvider;
import com.zendeno.frontend.views.aggregation.actions.RecordButton;
import com.zendeno.frontend.views.common.recording.GraphTabHelper;

public abstract class MonitorPanelBase<G extends MonitorGraphBase> extends GraphContainer<FrontendContext> implements DataListener, MonitorPageListener, ViewKeys {
    /**
     * Stays null until createComponents runs; registerComponents, layoutComponents, onOpened,
     * onHide and the selection source all dereference it.
     */
    private G monitorPanel;
    private RecordButton recordButton;

    protected abstract G createMonitorPanel();

    protected abstract ViewType getSessionStatus();

    protected abstract String getTabKey();

    protected abstract Class<? extends ProfilingData> getEventClass();

    protected abstract void bindListeners(ActionHost host);

    protected abstract GraphTabHelper getRecordingControl();

    /**
     * The settings factory's product is cast to ViewSettings, so the factory must return that
     * type; the view is always marked graphical, and only the initially-on flag comes from the
     * caller.
     */
    private static ViewOptions<FrontendContext> createSettings(SessionTab context, boolean initiallyOn) {
        ViewSettings result = (ViewSettings) context.getSettingsFactory().create();
        result.setGraphical(true);
        result.setInitiallyOn(initiallyOn);
        return result;
    }

    /**
     * getSessionStatus and getEventClass are called from this constructor, so subclass
     * implementations run before the subclass's own fields are initialized and must not depend on
     * them.
     */
    public MonitorPanelBase(SessionTab context, boolean initiallysOn) {
        super(context, createSettings(context, initiallysOn));
        this.recordButton = new RecordButton(this);
        this.setViewType(this.getSessionStatus());
        ActionHost host = context.getContext().getActionHost();
        host.addDataListener(this.getEventClass(), this);
        host.addViewKeys((ViewKeys) this);
    }

    public G getMonitorPanel() {
        return this.monitorPanel;
    }

    @Override
    public void onOpened() {
        super.onOpened();
        this.setToolbar(this.monitorPanel.getToolbar());
        ActionHost host = ((FrontendContext) this.getContext()).getActionHost();
        // Data is requested and listeners are bound only while connected and not recording;
        // opening the view offline or during a recording just installs the toolbar.
        if (host.isConnected() && !this.getRecordingControl().isRecording()) {
            host.refreshData();
            this.bindListeners(host);
        }

    }

    @Override
    public void profilingDataAvailable(DataEvent e) {
        AbstractItemData data = (AbstractItemData) e.getData();
        // The display mode is stored before the update so that later exports and stack output use
        // the mode that arrived with this same data.
        this.monitorPanel.setDisplayMode(data.getDisplayMode());
        this.monitorPanel.updateData(data);
    }

    @Override
    public int getVisibleCount() {
        // The visible count is whatever the recording control reports for the current session
        // state.
        return this.getRecordingControl().getStatus(((FrontendContext) this.getContext()).getSessionState());
    }

    @Override
    protected void registerComponents(MenuBuilder menuBuilder) {
        super.registerComponents(menuBuilder);
        menuBuilder.add(this.getRecordingControl(), MenuBuilder.PRIORITY_TOP);
        menuBuilder.add(this.recordButton, MenuBuilder.PRIORITY_BOTTOM);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
        menuBuilder.add(this.monitorPanel.getToolbar(), MenuBuilder.PRIORITY_BOTTOM);
    }

    @Override
    protected void registerActions(LayoutLevels component) {
        super.registerActions(component);
        component.addAction(this.getRecordingControl(), LayoutLevels.PRIORITY_HIGH);
        // The record button sits 80 above normal priority, which still places it below the
        // recording control at high priority.
        component.addAction(this.recordButton, LayoutLevels.PRIORITY_NORMAL + 80);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        this.getContentPanel().add(this.monitorPanel, "Center");
        this.updateLayout();
    }

    @Override
    public boolean accepts(String key) {
        // A key is accepted only when no recording runs, the view is showing, and the key is
        // either "threads" or this view's own tab key.
        return !this.getRecordingControl().isRecording() && (key.equals("threads") || key.equals(this.getTabKey())) && this.isShowing();
    }

    @Override
    public void onHide() {
        super.onHide();
        // reset clears every node and edge cache, so the next data after the view is shown again
        // rebuilds the graph from scratch.
        this.monitorPanel.reset();
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        // Disabling here is undone only by a later selection change in the graph panel, which
        // recomputes the enabled state.
        this.recordButton.setEnabled(false);
    }

    public RecordButton getRecordButton() {
        return this.recordButton;
    }

    @Override
    public SelectionProvider createSelectionSource() {
        // The root item is read from the graph on each call, so it follows the current selection
        // and is null when no monitor node is selected.
        return new NullViewDefaults() {
            @Override
            public ProfileEvent getRootItem() {
                return MonitorPanelBase.this.monitorPanel.getSelectedMonitor();
            }
        };
    }

    @Override
    protected void createComponents() {
        // The graph panel must exist before the superclass builds components, because any of this
        // class's overrides invoked from that step read monitorPanel.
        this.monitorPanel = this.createMonitorPanel();
        super.createComponents();
    }

    public SessionTab getTab() {
        return (SessionTab) super.getTabController();
    }

    @Override
    public DataSource getTabController() {
        // The same object as getTab(), but exposed as a DataSource; the cast in getTab requires
        // the tab controller to be a SessionTab.
        return this.getTab();
    }
}
