/*
 * Shows a probe's recorded events in a tree table, with secondary events as child rows, and below
 * it the stack trace of the selected event. onProbeData appends incoming events to the shared
 * events list under the table model's lock and caps the list with trimEvents. A RefreshTask then
 * rebuilds the rows on the Swing event thread, and setHighlighted, loadResults and clearSelection
 * take the same lock. A thread-info response only repaints the table, and repaintView asks a
 * running session for thread descriptions.
 */
package com.zendeno.frontend.events;

import com.jidesoft.grid.Row;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.ProbeRecording;
import com.zendeno.core.comm.response.ThreadInfoResponse;
import com.zendeno.core.comm.response.TrackedProbeResponse;
import com.zendeno.core.model.ProbeSample;
import com.zendeno.core.model.TraceNode;
import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.export.NotificationInfo;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.XmlFormat;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.FilterBar;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableModelBase;
import com.zendeno.frontend.tree.TreeIcons;
import com.zendeno.frontend.probe.ProbeCard;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeNode;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.events.actions2.RecordEventsAction;
import com.zendeno.frontend.events.actions2.ShowEventAction;
import com.zendeno.frontend.columns.ControlObjectIdColumn;
import com.zendeno.frontend.columns.TableFormatPanel;
import com.zendeno.frontend.i.f.probeview.AbstractProbeView;
import com.zendeno.frontend.views.ui.LabeledItem;
import com.zendeno.frontend.ui.StackTraceFormatter;
import com.zendeno.frontend.ui.StackTraceList;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

public class ThreadPanel extends AbstractProbeView {
  /**
   * Returned as the panel title.
   */
  private static final String viewKey = "zendeno.views.probes.events";
  /**
   * Raw events received so far, read by RefreshTask and applyResults. It is changed or replaced
   * only while holding the EventTable lock.
   */
  ArrayList events = new ArrayList();
  /**
   * Created in onInit only when the probe has a control-object view, so it can stay null; each use
   * checks for that.
   */
  private ShowEventAction showEventAction;
  /**
   * Created in onInit for every probe. getStatusInfo offers it when event recording is off, and
   * onClose disables it.
   */
  private RecordEventsAction recordAction;
  /**
   * Holds the stack trace of the selected event. RefreshTask reads its selected index to restore
   * the selection after a reload.
   */
  StackTraceList eventList;
  private JScrollPane listScrollPane;


  /**
   * Registers for ThreadInfoResponse messages, which onResponse turns into a table repaint.
   */
  public ThreadPanel(ProbeDetailView detailView) {
    super(detailView, "Events");
    ((FrontendFrame) getSession()).getSessionControl().addMessageHandler(ThreadInfoResponse.class, this);
  }

  

  @Override
  public String getPanelTitle() {
    return viewKey;
  }

  public ShowEventAction getShowEventAction() {
    return showEventAction;
  }

  protected EventsTab createRowModel2() {
    return new EventsTab(this);
  }

 

  @Override
  protected String getSortLabel() {
    return "Events";
  }

  /**
   * Builds a new EventTable, while getTreeModel casts whatever the base class returns as the
   * filtered table.
   */
  protected EventTable createTreeModel() {
    return new EventTable(this, getProbeInfo());
  }

  protected EventTable getTreeModel() {
    return (EventTable)getFilteredTable();
  }



  

  /**
   * Turning highlighting on discards every collected event and rebuilds an empty table; turning it
   * off does nothing.
   */
  @Override
  public void setHighlighted(boolean highlight) {
    if (highlight) {
      synchronized (((EventTable) getModel4().getDataModel()).getLock()) {
        events.clear();
        reloadRows(events, -1);
      }
    }
  }
  
  /**
   * Thread-info responses are the replies to requestThreadDescriptions in repaintView. They only
   * repaint the table on the event thread, and every other response goes to the base class.
   */
  @Override
  public void onResponse(ResponseEvent e) {
    if (e.getResponse() instanceof ThreadInfoResponse) {
      SwingUtilities.invokeLater(new RepaintTask(this));
    } else {
      super.onResponse(e);
    }
  }

  @Override
  protected void configureMenu(MenuBuilder b) {
    super.configureMenu(b);
    if (showEventAction != null) {
      b.addAction(showEventAction, MenuBuilder.PRIORITY_HIGH);
      b.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
  }

  @Override
  protected void configureToolbar(ButtonBarBuilder b) {
    super.configureToolbar(b);
    if (showEventAction != null) {
      b.addAction(showEventAction, ButtonBarBuilder.PRIORITY_NORMAL);
    }
  }

  @Override
  public void setActionsEnabled(boolean enabled) {
    super.setActionsEnabled(enabled);
    if (showEventAction != null) {
      showEventAction.setEnabled(enabled);
    }
  }

  @Override
  protected boolean shouldSelectOnPopup() {
    return true;
  }

  @Override
  protected BaseTableView createPopupMenu() {
    return new TableFormatPanel(this);
  }

  protected boolean isSortable() {
    return true;
  }

  /**
   * Builds a fresh list model on each selection change, so with no selected row the stack-trace
   * list ends up empty.
   */
  @Override
  public void valueChanged(ListSelectionEvent e) {
    super.valueChanged(e);
    DefaultListModel list = new DefaultListModel();
    int row = getTable2().getSelectedRow();
    if (row > -1) {
      BaseProbeEvent event = ((ProbeEventRow) getTable2().getRowAt(row)).getEvent();
      // The marker item appears only for probes that report deferred operations, and a negative
      // call-tree id selects the deferred icon.
      if (getProbeInfo().getAgentProbe().isDeferredOperations()) {
        Icon icon;
        String tooltip;
        if (event.isNegativeCallTreeId()) {
          icon = TreeIcons.callSiteIcon;
          tooltip = "Deferred operation";
        } else {
          icon = TreeIcons.executionSiteIcon;
          tooltip = "Direct operation";
        }
        LabeledItem labeledItem = new LabeledItem(tooltip, icon, false);
        list.addElement(labeledItem);
      }

      TraceNode ctTrackedStack = getNestedView().getTraceNode(event.getAbsCallTreeId());
      List samples = new ArrayList();
      // Walks from the event's call-tree node up through its parents. It stops at null or at the
      // first node without an object id, so frames run from the innermost node outward.
      while (ctTrackedStack != null && ctTrackedStack.getObjectId() != null) {
        samples.add(new ProbeSample(ctTrackedStack.getObjectId(), (short) ctTrackedStack.getLineNumber()));
        ctTrackedStack = ctTrackedStack.getParent();
      }
      StackTraceFormatter.fillFromFrames(((FrontendFrame)getSession()).getSessionView(), list, samples);

    }
    eventList.setModel(list);
  }
  

  /**
   * Trims and appends under the lock so that a reload holding the same lock never sees a
   * half-updated list. The rows are rebuilt later by RefreshTask on the event thread.
   */
  @Override
  protected void onProbeData(TrackedProbeResponse response) {
    synchronized (((EventTable) getModel4().getDataModel()).getLock()) {
      trimEvents();
      events.addAll(response.getProbes());
    }
    getNestedView().setSnapshotSource(response.getFrontendData());
    SwingUtilities.invokeLater(new RefreshTask(this));
  }

  @Override
  protected Row createRow(Object event, MonitorTableModel tableModel) {
    BaseProbeEvent probeEvent = (BaseProbeEvent) event;
    ProbeEventRow row = new ProbeEventRow(probeEvent, tableModel);
    SecondaryEvent[] events = probeEvent.getSecondaryEvents();
    // A null or empty array leaves the row without children; otherwise each secondary event
    // becomes one child row.
    if (events != null && events.length > 0) {
      for (int i = 0; i < events.length; i++) {
        SecondaryEvent secondaryEvent = events[i];
        SecondaryEventRow childRow = new SecondaryEventRow(secondaryEvent, tableModel);
        row.addChild(childRow);
      }
    }
    return row;
  }

  /**
   * Does nothing for probes that allow uncapped events. Otherwise, once the list is longer than
   * the value from getRowHeight, the list is sorted with EventComparator and half of that value is
   * dropped from the front.
   */
  private void trimEvents() {
    if (getProbeInfo().getAgentProbe().isUncappedEvents()) {
      return;
    }
    // Example: with a limit of 1000 and 1200 events, the list is sorted and its first 500 entries
    // are cleared, leaving 700. Other-type events and the earliest start times are the first to
    // go.
    if (events.size() > ((FrontendFrame) getSession()).getRowHeight()) {
      Collections.sort(events, new EventComparator(this));
      //cap the number of events stored
      events.subList(0, Math.min(((FrontendFrame) getSession()).getRowHeight(), events.size()) / 2).clear();
    }
  }

  /**
   * Sets the row filter to the given id on the control-object id column of the EventTable, so only
   * matching events stay visible.
   */
  public void showEventsFor(Long controlObjectId) {
    Column column = ((EventTable) getModel4().getDataModel()).getColumnByType(ControlObjectIdColumn.class);
    ((EventsTab)getRowFilter()).setFilter(column, controlObjectId.toString());
  }

  /**
   * Passes the selected event's id to the detail view; does nothing when no row is selected.
   */
  public void showSelectedEvent() {
    int row = getTable2().getSelectedRow();
    if (row > -1) {
      ProbeEventRow selectedRow = (ProbeEventRow) getTable2().getRowAt(row);
      getDetailView().showSelected(Long.valueOf(selectedRow.getEvent().getId()));
    }
  }

  

  /**
   * Only a probe that cannot be edited, whose recording setting exists with event recording off,
   * gets the notice. The record action is attached only when the settings are a ProbeNode.
   */
  @Override
  protected NotificationInfo getStatusInfo() {
    ProbeSettings settings = getProbeInfo();
    if (settings.supportsEdit()) {
      return super.getStatusInfo();
    }
    ProbeRecording analysis = ((ProbeCard) getDetailView().getSession()).getSetting();
    if ((analysis == null || analysis.isEventRecording())) {
      return super.getStatusInfo();
    }
    return new NotificationInfo("Recording of event data has been disabled", settings instanceof ProbeNode ? recordAction : null, null);
  }

  

  public String getHelpTopic() {
    return "ProbeEvents";
  }

  /**
   * recordAction is set in onInit, so this relies on onInit having run.
   */
  @Override
  public void onClose() {
    super.onClose();
    recordAction.setEnabled(false);
  }

  @Override
  public boolean hasExtraToolbar() {
    return true;
  }

  /**
   * A null list with the same lock as every other reload.
   */
  @Override
  public void clearSelection() {
    synchronized (((EventTable) getModel4().getDataModel()).getLock()) {
      reloadRows(null, -1);
    }
  }

  @Override
  protected boolean isSupported(ReportFormat format) {
    return super.isSupported(format) || format instanceof XmlFormat;
  }

  @Override
  protected String getRootElementName() {
    return "events";
  }

  

  @Override
  protected TableModelBase createColumnSet() {
    return getTreeModel();
  }

  

  @Override
  protected FilterBar createRowFilter() {
    return createRowModel2();
  }

  

  @Override
  protected MonitorTableModel createRowModel() {
    return getTreeModel();
  }

  @Override
  protected MonitorTableModel createModel() {
    return createTreeModel();
  }

  

  /**
   * While the session runs and the popup menu is not frozen, asks for thread descriptions; the
   * replies come back through onResponse as repaints.
   */
  @Override
  public void repaintView() {
    ProfilingSessionController control = ((FrontendFrame) getSession()).getSessionControl();
    if (control.isRunning() && !getPopupMenu3().isFrozen()) {
      control.requestThreadDescriptions();
    }
    super.repaintView();
  }

  

  @Override
  protected void onInit() {
    super.onInit();
    if (getProbeInfo().getAgentProbe().isControlObjectView()) {
      showEventAction = new ShowEventAction(this);
    }
    recordAction = new RecordEventsAction(this);
  }

  /**
   * Creates listScrollPane here, and layoutPanel then adds it below the label.
   */
  @Override
  protected void createCards() {
    super.createCards();
    eventList = new StackTraceList((FrontendFrame) getSession());
    listScrollPane = eventList.installMouseListener();
    getTable2().setShowTreeLines(false);
  }

  /**
   * Lays out the content panel in one growing column: a label row, then the stack-trace scroll
   * pane taking the remaining height.
   */
  @Override
  protected void layoutPanel() {
    super.layoutPanel();
    JPanel content = getContentPanel();
    content.setBackground(Color.WHITE);
    content.setLayout(new MigLayout("wrap, insets 0", "[grow]", "[][grow]"));
    JLabel label = new JLabel("Stack trace:");
    content.add(label, "gapleft 5");
    content.add(listScrollPane, "grow");
    getTable2().setBackground(Color.WHITE);
    getTable2().setOpaque(true);
    showCard("treeTable");
  }

  /**
   * Stores a new list holding the current events, so later appends or trims do not change the
   * saved results.
   */
  @Override
  public void applyResults(ProfileData profileData) {
    getProbeData(profileData).setMetrics(new ArrayList(events));
  }

  /**
   * Replaces the list under the lock but does not rebuild the table rows itself.
   */
  @Override
  public void loadResults(ProfileData profileData) {
    synchronized (((EventTable) getModel4().getDataModel()).getLock()) {
      events = getProbeData(profileData).getMetrics();
    }
  }

  /**
   * Because && binds tighter than ||, the "threads" key is also enabled whenever the panel is
   * showing.
   */
  @Override
  public boolean isViewEnabled(String key) {
    return super.isViewEnabled(key) || key.equals("threads") && isShowing();
  }
}
