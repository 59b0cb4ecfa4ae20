/*
 * Tab for the current locking graph that puts a MonitorDumpPanel above the graph and reacts to
 * LockSnapshot events. After the base tab hands a snapshot to the graph, the dump panel decides
 * whether the tab moves from the record notice card to the "enabled" card. The host frame's dump
 * action appears in both the menu and the toolbar. When the dump panel has a disabled notice, it
 * replaces the base state.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.data.snapshot.LockSnapshot;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.sections.MonitorsSection;
import com.zendeno.frontend.sections.ViewType;
import com.zendeno.frontend.monitors.MonitorDumpPanel;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors.actions.MonitorDumpAction;
import com.zendeno.frontend.d.display.BaseViewPanel.ViewHeader;

import java.awt.BorderLayout;

public class CurrentLockGraphTab extends LockGraphTab {
    private MonitorDumpPanel dumpPanel;

    public CurrentLockGraphTab(MonitorsSection frame) {
        super(frame);
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();
        dumpPanel = new MonitorDumpPanel(getOwner());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        getContentPanel().add(dumpPanel, BorderLayout.NORTH);
    }

    @Override
    protected ViewHeader buildState() {
        ViewHeader header = dumpPanel.getDisabledNotice();
        if (header != null) {
            return header;
        }
        return super.buildState();
    }

    @Override
    protected ViewType getTabId() {
        return ViewType.CURRENT_LOCKING_GRAPH;
    }

    @Override
    protected Class<? extends ProfilingData> getMessageType() {
        return LockSnapshot.class;
    }

    @Override
    protected void populateMenu(MenuBuilder builder) {
        builder.addAction(getDumpAction(), MenuBuilder.PRIORITY_LOWEST);
        super.populateMenu(builder);
    }

    @Override
    protected void populateToolBar(ToolBarBuilder builder) {
        builder.addPlainButton(getDumpAction(), ToolBarBuilder.PRIORITY_LOW);
        super.populateToolBar(builder);
    }

    protected CurrentLockGraph createCurrentGraph() {
        return new CurrentLockGraph(this);
    }

    private MonitorDumpAction getDumpAction() {
        return getHostFrame().getDumpAction();
    }

    @Override
    protected ToolbarAction getMessageIcon() {
        return getHostFrame().getDumpAction();
    }

    @Override
    protected String getNoticeSuffix() {
        return MonitorMessages.getMessage("press.dump.monitors.suffix");
    }

    @Override
    public void profilingDataAvailable(DataEvent evt) {
        super.profilingDataAvailable(evt);

        ProfilingData data = evt.getData();
        if (data instanceof LockSnapshot) {
            onLockSnapshot((LockSnapshot) data);
        }
    }

    private void onLockSnapshot(LockSnapshot snapshot) {
        if (dumpPanel.applyDumpResult(snapshot, this)) {
            setCurrentCard("enabled");
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        if (getOwner().getEventBus().isRecording() && getCurrentCard().equals(recordNoticeKey)) {
            getHostFrame().refreshMonitors(true);
        }
    }

    @Override
    protected void registerView() {
        super.registerView();

        dumpPanel.clearDisabled();
    }

    @Override
    protected void onActivate() {
        super.onActivate();

        dumpPanel.updateVisibility();
        setCurrentCard(recordNoticeKey);
    }

    public void refreshAll() {
        dumpPanel.showDumping();
        setCurrentCard("enabled");
    }

    @Override
    protected BaseLockGraph createView() {
        return createCurrentGraph();
    }
}
