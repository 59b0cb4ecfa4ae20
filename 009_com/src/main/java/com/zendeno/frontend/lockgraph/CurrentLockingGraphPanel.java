/*
 * Shows the locking graph built from on-demand monitor dumps, with a dump control panel placed
 * above it. Each MonitorDumpEvent first passes through the base panel to the graph and then to the
 * dump panel. When the dump panel accepts the event, the view switches from the record-notice card
 * to the enabled card and the frame's actions are refreshed. The owning tab's dump action supplies
 * the leading toolbar button, the first context menu entry and the button on the notice card.
 */
package com.zendeno.frontend.lockgraph;

import com.welneria.framework.gui.ButtonSpec;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.events.data.MonitorDumpEvent;
import com.zendeno.core.events.data.SessionEvent;
import com.zendeno.core.events.data.StateEvent;
import com.zendeno.core.events.dispatch.EventHolder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ui.base.ViewNotices;
import com.zendeno.frontend.sections.EventsTab;
import com.zendeno.frontend.sections.TopLevelViewType;
import com.zendeno.frontend.sections.ViewListener;
import com.zendeno.frontend.monitors.MonitorDumpPanel;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.monitors.actions.MonitorDumpAction;

import java.util.Objects;

public class CurrentLockingGraphPanel extends AbstractLockGraphPanel implements ViewListener {
  private MonitorDumpPanel dumpPanel;

  public CurrentLockingGraphPanel(EventsTab eventsTab, boolean flag) {
    super(eventsTab, flag);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    this.dumpPanel = new MonitorDumpPanel((FrontendFrame) this.getFrame());
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    this.getContentPanel().add(this.dumpPanel, "North");
  }

  @Override
  protected ViewNotices.Notice getNotice() {
    // A disabled notice from the dump panel takes precedence; the base notice is used only when it
    // returns null.
    ViewNotices.Notice notice = this.dumpPanel.getDisabledNotice();
    if (notice != null) {
      return notice;
    }
    return super.getNotice();
  }

  @Override
  protected TopLevelViewType findRootView() {
    return TopLevelViewType.CURRENT_LOCKING_GRAPH;
  }

  @Override
  protected Class<? extends SessionEvent> getRecordType() {
    return MonitorDumpEvent.class;
  }

  /**
   * The dump action is added before the base entries with top priority, so it leads the context
   * menu.
   */
  @Override
  protected void buildContextMenu(MenuBuilder builder) {
    builder.add(this.getToolbar2(), MenuBuilder.PRIORITY_TOP);
    super.buildContextMenu(builder);
  }

  @Override
  protected void buildToolbar(ToolBarBuilder builder) {
    // Placed with high priority ahead of the base heap-walker button.
    builder.addButton(this.getToolbar2(), ToolBarBuilder.PRIORITY_HIGH);
    super.buildToolbar(builder);
  }

  protected CurrentLockingGraphView createGraph() {
    return new CurrentLockingGraphView(this);
  }

  private MonitorDumpAction getToolbar2() {
    return this.getLockView().getDumpAction();
  }

  @Override
  protected ButtonSpec getToolbarActions() {
    return this.getLockView().getDumpAction();
  }

  @Override
  protected String getTitle() {
    // The message is formatted with a single argument, the literal asterisk.
    return MonitorMessages.getMessage("press.dump.monitors.label", new Object[]{"*"});
  }

  @Override
  public void eventReceived(EventHolder holder) {
    super.eventReceived(holder);
    SessionEvent event = holder.getEvent();
    // The base call has already cast the event to MonitorEvent; only dump events continue to the
    // dump panel.
    if (event instanceof MonitorDumpEvent) {
      this.applyDump((MonitorDumpEvent) event);
    }

  }

  private void applyDump(MonitorDumpEvent event) {
    // The card switch and the action update happen only when the dump panel accepts the event.
    if (this.dumpPanel.onDumpRequested(event, this)) {
      this.showCard("enabled");
      ((FrontendFrame) this.getFrame()).updateActions();
    }

  }

  @Override
  public void viewActivated() {
    super.viewActivated();
    // Auto dump is requested only in a live session while the record-notice card is still current,
    // that is before any dump was accepted or resetView ran since the last onShow.
    if (((FrontendFrame) this.getFrame()).getEventManager().isLive() && this.getCurrentCard().equals("recordNotice")) {
      this.getLockView().setAutoDump(true);
    }

  }

  @Override
  public void attachListener() {
    super.attachListener();
    // Runs after the base call has emptied the graph's caches.
    this.dumpPanel.clearDumpDisabled();
  }

  @Override
  public void onShow() {
    super.onShow();
    this.dumpPanel.updateVisibility();
    // Every show starts on the record-notice card until a dump is accepted or resetView runs.
    this.showCard("recordNotice");
  }

  public void resetView() {
    this.dumpPanel.showDumping();
    this.showCard("enabled");
  }

  @Override
  public boolean accepts(StateEvent.Change change) {
    // Only suppressed state changes are rejected.
    return !change.isSuppressed();
  }

  @Override
  protected boolean isUndockable() {
    // Undocking is allowed only while the graph card is current; Objects.equals tolerates a null
    // card name.
    return Objects.equals(this.getCurrentCard(), "enabled");
  }

  /**
   * The base class's graph factory delegates to createGraph, so a subclass can override either
   * one.
   */
  @Override
  protected AbstractLockGraphView createColorFilter() {
    return this.createGraph();
  }
}
