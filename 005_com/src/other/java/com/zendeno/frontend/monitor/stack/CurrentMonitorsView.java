/*
 * Monitor stack view fed by monitor dumps, listing the monitors held at the moment of a dump. Dump
 * responses from the event bus arrive in handleResponse, and a complete dump replaces the shared
 * entries under the view lock before a table refresh is scheduled. Every response is also passed
 * to the dump panel, which either moves the view to the split-pane card or leaves the notice
 * showing. The dump action is taken from the section's monitors tree panel and added to the menu
 * and the toolbar. The dump panel is placed in the state filter and can supply a disabled notice
 * as the view header.
 */
package com.zendeno.frontend.monitor.stack;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.data.snapshot.MonitorDump;
import com.zendeno.core.data.snapshot.ProfileMessage;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.settings3.TimeScalePanel;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.monitors.MonitorDumpPanel;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors.actions.MonitorDumpAction;
import com.zendeno.frontend.d.display.BaseViewPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.ui.display.table.filter.FilterProvider;

/**
 * Shows the currently used monitors
 */
public class CurrentMonitorsView extends MonitorStackView {
    
    /**
     * Shows dump progress and the disabled notice, and is embedded in the filter panel. It is
     * created in buildComponents, and the overrides that use it depend on that.
     */
    private MonitorDumpPanel dumpPanel;

    /**
     * @param section outer session
     */
    public CurrentMonitorsView(MonitorsSection section) {
        // The base constructor registers this view for getMonitorType, here MonitorDump, so dump
        // responses reach handleResponse.
        super(section, ViewType.CURRENT_MONITORS);
    }

    @Override
    public ViewPanel.ViewDataSource<TimeScalePanel> createDataSource() {
        // Each call to the data source builds a new time-scale panel for the owning frontend.
        return () -> new TimeScalePanel((FrontendContext) getOwner());
    }

    /** {@inheritDoc} */
    @Override
    protected Class<? extends ProfilingData> getMonitorType() {
        return MonitorDump.class;
    }

    /** {@inheritDoc} */
    @Override
    protected ToolbarAction getRecordSource() {
        // The same panel object serves as the record source of the notice button and as the dump
        // action in getDumpAction.
        return getSession().getMonitorsTreePanel();
    }

    /** {@inheritDoc} */
    @Override
    protected String getActionSuffix() {
        return MonitorMessages.getMessage("press.dump.monitors.suffix");
    }

    /** {@inheritDoc} */
    @Override
    protected MonitorStateFilter createMonitorFilter() {
        // Anonymous subclass that appends the dump panel across the full width below the base
        // filter components.
        return new MonitorStateFilter(this) {
            @Override
            protected void addExtraComponents() {
                super.addExtraComponents();
                add(dumpPanel, "spanx, growx, wrap");
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    protected void handleResponse(ProfileMessage response) {
        MonitorDump dump = (MonitorDump) response;
        // Only a complete dump replaces the entries, but every dump, complete or not, still goes
        // to the dump panel below.
        if (dump.isComplete()) {
            synchronized (getLock()) {
                // The list reference is swapped under the lock shared with refreshTable, so the
                // table never reads a half-replaced list.
                entries = ((MonitorDump) response).getMonitors();
            }
            refreshLater();
        }

        // "splitPaneEnabled" is the same card name that enableSplitPane selects.
        if (dumpPanel.applyDumpResult(dump, this)) {
            setCurrentCard("splitPaneEnabled");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void buildComponents() {
        // Created before the base build, because the filter subclass and buildState read this
        // field.
        dumpPanel = new MonitorDumpPanel((FrontendContext) getOwner());

        super.buildComponents();
    }

    /** {@inheritDoc} */
    @Override
    protected BaseViewPanel.ViewHeader buildState() {
        // A notice from the dump panel takes the place of the base header whenever one exists.
        BaseViewPanel.ViewHeader header = dumpPanel.getDisabledNotice();
        if (header != null) {
            return header;
        }

        return super.buildState();
    }

    /** {@inheritDoc} */
    @Override
    public void registerView() {
        super.registerView();

        // Runs after the base registration, which clears the entries and reloads the data.
        dumpPanel.clearDisabled();
    }

    /** {@inheritDoc} */
    @Override
    protected void buildMenu(MenuBuilder menu) {
        // Lowest priority for the dump action, then the base entries with the filter button.
        menu.addAction(getDumpAction(), MenuBuilder.PRIORITY_LOWEST);

        super.buildMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    protected void buildToolBar(ToolBarBuilder toolBar) {
        toolBar.addPlainButton(getDumpAction(), ToolBarBuilder.PRIORITY_LOW);

        super.buildToolBar(toolBar);
    }

    /**
     * The monitors tree panel object acts as the dump action.
     */
    private MonitorDumpAction getDumpAction() {
        return getSession().getMonitorsTreePanel();
    }

    /** {@inheritDoc} */
    @Override
    public void refresh() {
        super.refresh();

        // While a recording is pending and the notice card is still showing, a new monitor request
        // is sent to the section with true as its argument.
        if (((FrontendContext) getOwner()).getEventBus().isRecordPending() && getCurrentCard().equals(RECORD_NOTICE_NAME)) {
            getSession().refreshMonitors(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivate() {
        super.onActivate();

        dumpPanel.updateVisibility();
        // Activation always starts on the notice card, and the view moves to the table only once a
        // dump response or startDump switches it.
        setCurrentCard(RECORD_NOTICE_NAME);
    }

    /**
     * Prepare monitor dump
     */
    public void startDump() {
        // Shows the dumping state in the panel and reveals the split pane before the data arrives.
        dumpPanel.showDumping();
        enableSplitPane();
    }

    /** {@inheritDoc} */
    @Override
    protected FilterProvider createFilter() {
        // Uses the subclass filter that carries the dump panel.
        return createMonitorFilter();
    }
}
