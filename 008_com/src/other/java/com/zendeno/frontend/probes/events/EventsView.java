/*
 * Shows a probe's recorded events as a tree table, with each event's secondary events as child
 * rows, a type selector, and a detail panel holding the selected event's stack trace. Incoming
 * probe data is appended to a shared event list under the data holder's lock, after trimming old
 * events, and the rows are then rebuilt on the Swing event thread. Selecting a row walks the call
 * node chain for that event's call tree id to fill the stack trace panel. Thread description
 * responses only trigger a repaint, and saved analysis settings carry a copy of the event list.
 */
package com.zendeno.frontend.probes.events;

import com.jidesoft.grid.Row;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.events.ChildEvent;
import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.response.ProbeEventsResponse;
import com.zendeno.core.comm.response.RefreshResult;
import com.zendeno.core.comm.response.ThreadDescriptionsResponse;
import com.zendeno.core.model.CallNode;
import com.zendeno.core.model.MethodLocation;
import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.core.util.collections.refs.ReferenceMap;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.ui.components.EmptyState;
import com.zendeno.frontend.ui.components.ExportContext;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.zendeno.frontend.table.DataColumn;
import com.zendeno.frontend.ui.components.table.RowPainter;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.views.common.StackTraceBuilder;
import com.zendeno.frontend.views.common.StackTracePanel;
import com.zendeno.frontend.views.probes.ControlObjectProbeItem;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probeviews.ProbeTableView;
import com.zendeno.frontend.actions2.RecordEventsAction;
import com.zendeno.frontend.actions2.ShowInViewAction;
import com.zendeno.frontend.columns.ControlObjectIdColumn;
import com.zendeno.frontend.columns.EventListPainter;
import com.sylanex.ui.widgets.layout.ToolbarLayout;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

public class EventsView extends ProbeTableView<BaseProbeEvent, EventTreeTable, EventTypeFilter>
{
  private static final String ID = "zendeno.views.probes.events";

  /**
   * Every received event; read and replaced only while holding the data holder's lock, cleared
   * when an update starts and replaced by loadEvents.
   */
  private ArrayList<BaseProbeEvent> events = new ArrayList<BaseProbeEvent>();
  /**
   * Replaced, not merged, with each probe data response and looked up by call tree id when the
   * selection changes.
   */
  private ReferenceMap<CallNode> stackTraces;
  /**
   * Created only for control object views and null otherwise, which is why the menu, toolbar and
   * enable code check it.
   */
  private ShowInViewAction controlObjectPanel;
  private RecordEventsAction disabledNotice;
  private StackTracePanel stackTracePanel;
  private JScrollPane stackTraceScroll;

  public EventsView(ProbeCard probeCard)
  {
    super(probeCard, "Events");
    // Registering here is what routes thread description responses into handleMessage.
    getMainWindow().getSession().registerHandler(ThreadDescriptionsResponse.class, this);
  }

  @Override
  public String getViewId()
  {
    return ID;
  }

  public ShowInViewAction getControlObjectPanel()
  {
    return controlObjectPanel;
  }

  @Override
  protected EventTypeFilter createSelector()
  {
    return new EventTypeFilter(this);
  }

  @Override
  protected String getTitle()
  {
    return "Events";
  }

  @Override
  protected EventTreeTable createTable()
  {
    return new EventTreeTable(this, getCurrentNode());
  }

  @Override
  protected EventTreeTable createFallbackTable()
  {
    return new EventTreeTable(this, getCurrentNode());
  }

  @Override
  public void setUpdating(boolean updating)
  {
    // Only the start of an update acts: the list is emptied and the empty list pushed to the rows;
    // false does nothing.
    if (updating) {
      synchronized (getDataHolder().getData().getLock()) {
        events.clear();
        updateRows(events, -1);
      }
    }
  }

  @Override
  public void handleMessage(Message message)
  {
    if (message.getResponse() instanceof ThreadDescriptionsResponse) {
      // Queued with invokeLater so the repaint runs on the Swing event thread; no data changes,
      // the table is just redrawn.
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          getTable().repaint();
        }
      });
    }
    else {
      super.handleMessage(message);
    }
  }

  @Override
  public void saveEvents(AnalysisSettings settings)
  {
    // A new list is passed, so later changes to events do not alter the saved copy.
    createQuery(settings).setEvents(new ArrayList<BaseProbeEvent>(events));
  }

  @Override
  public void loadEvents(AnalysisSettings settings)
  {
    synchronized (getDataHolder().getData().getLock()) {
      // Only the list reference is swapped here; the rows are not rebuilt.
      events = createQuery(settings).getEvents();
    }
  }

  @Override
  public boolean acceptsUpdate(String key)
  {
    if (super.acceptsUpdate(key)) {
      return true;
    }

    // Besides the inherited keys, "threads" updates are accepted, but only while the view is
    // showing.
    return key.equals("threads") && isShowing();
  }

  @Override
  public void refresh()
  {
    SessionController session = getMainWindow().getSession();
    // Thread descriptions are requested only when connected and the toggle button is not selected;
    // the normal refresh runs either way.
    if (session.isConnected() && !getToggleButton().isSelected()) {
      session.requestThreadDescriptions();
    }
    super.refresh();
  }

  @Override
  protected void initActions()
  {
    super.initActions();
    if (getCurrentNode().getControl().isControlObjectView()) {
      controlObjectPanel = new ShowInViewAction(this);
    }
    disabledNotice = new RecordEventsAction(this);
  }

  @Override
  protected void initTreeTable()
  {
    super.initTreeTable();
    stackTracePanel = new StackTracePanel(getMainWindow());
    stackTraceScroll = stackTracePanel.getScrollPane();
    getTable().setShowTreeLines(false);
  }

  @Override
  protected void initLayout()
  {
    super.initLayout();
    JPanel panel = getDetailPanel();
    panel.setBackground(Color.WHITE);
    panel.setLayout(new MigLayout("wrap, insets 0", "[grow]", "[][grow]"));
    panel.add(new JLabel("Stack trace:"), "gapleft 5");
    panel.add(stackTraceScroll, "grow");
    getTreeScrollPane().setBackground(Color.WHITE);
    getTreeScrollPane().setOpaque(true);

    setComponentId("treeTable");
  }

  @Override
  protected void buildMenu(MenuBuilder builder)
  {
    super.buildMenu(builder);
    if (controlObjectPanel != null) {
      builder.addComponent(controlObjectPanel, MenuBuilder.PRIORITY_NORMAL);
      builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
  }

  @Override
  protected void buildToolbar(ToolbarLayout layout)
  {
    super.buildToolbar(layout);
    if (controlObjectPanel != null) {
      layout.addComponent(controlObjectPanel, ToolbarLayout.SLOT);
    }
  }

  @Override
  protected void setActionsEnabled(boolean enabled)
  {
    super.setActionsEnabled(enabled);
    if (controlObjectPanel != null) {
      controlObjectPanel.setEnabled(enabled);
    }
  }

  @Override
  protected boolean supportsSearch()
  {
    return true;
  }

  @Override
  protected RowPainter createPainter()
  {
    return new EventListPainter(this);
  }

  @Override
  protected boolean isTreeView()
  {
    return true;
  }

  @Override
  public void valueChanged(ListSelectionEvent e)
  {
    super.valueChanged(e);
    DefaultListModel stackTraceContents = new DefaultListModel();
    int selected = getTable().getSelectedRow();
    if (selected > -1) {
      BaseProbeEvent selectedEvent = ((EventRow) getTable().getRowAt(selected)).getProbe();
      // For deferred operations the trace starts with an entry marking the event as deferred
      // (negative call tree) or direct.
      if (getCurrentNode().getControl().isDeferredOperations()) {
        Icon icon;
        String title;
        if (selectedEvent.isCallTreeNegative()) {
          icon = CallTreeIcons.CALL_SITE;
          title = "Deferred operation";
        } else {
          icon = CallTreeIcons.EXECUTION_SITE;
          title = "Direct operation";
        }
        stackTraceContents.addElement(new StackTracePanel.OperationItem(title, icon, false));
      }
      CallNode node = stackTraces.get(selectedEvent.getCallTreeId());
      List<MethodLocation> methodLocations = new ArrayList<MethodLocation>();
      // Climbs from the event's call node through its parents, stopping at a null node or one
      // without an id, so locations go innermost first.
      while (node != null && node.getId() != null) {
        methodLocations.add(new MethodLocation(node.getId(), (short) node.getDepth()));
        node = node.getParent();
      }

      StackTraceBuilder.build(getMainWindow().getFilterContext(), stackTraceContents, methodLocations);
    }
    // Set even with no selected row, so the panel is cleared to an empty model.
    stackTracePanel.setModel(stackTraceContents);
  }

  @Override
  protected void handleProbeData(ProbeEventsResponse entry)
  {
    synchronized (getDataHolder().getData().getLock()) {
      // Trimming runs before the new events are added, so the list may exceed the maximum until
      // the next response trims it.
      trimEvents();
      events.addAll(entry.getEvents());
    }
    // Set outside the lock, after the events were added.
    stackTraces = entry.getStackTraces();
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // The stack trace selection is saved before the rebuild and restored only if a table row
        // is still selected and the index is within the new model.
        int selected = stackTracePanel.getSelectedIndex();
        synchronized (getDataHolder().getData().getLock()) {
          updateRows(events, -1);
        }
        if (getTable().getSelectedRowCount() > 0 && selected < stackTracePanel.getModel().getSize()) {
          stackTracePanel.setSelectedIndex(selected);
        }
        setActionsEnabled(getTable().getSelectedRow() > -1);
        updateStatus();
      }
    });
  }

  @Override
  protected Row createRow(Object rowValue, SortableTableModel model)
  {
    BaseProbeEvent event = (BaseProbeEvent) rowValue;
    EventRow row = new EventRow(event, model);
    // A null or empty children array leaves the event row as a leaf; otherwise each child event
    // becomes a SecondaryEventRow under it.
    ChildEvent[] children = event.getSecondaryEvents();
    if (children != null && children.length > 0) {
      for (ChildEvent childEvent : children) {
        SecondaryEventRow childRow = new SecondaryEventRow(childEvent, model);
        row.addChild(childRow);
      }
    }
    return row;
  }

  private void trimEvents()
  {
    // No trimming while the count is at or below the configured maximum.
    if (events.size() <=  getMainWindow().getSettings().getMaxEvents()) {
      return;
    }
    Collections.sort(events, new Comparator<BaseProbeEvent>()
    {
      @Override
      public int compare(BaseProbeEvent o1, BaseProbeEvent o2)
      {
        return compareTimes(o1.getStartTime(), o2.getStartTime());
      }

      protected int compareTimes(long t1, long t2)
      {
        if (t1 > t2) {
          return 1;
        }
        if (t1 < t2) {
          return -1;
        }
        return 0;
      }
    });
    // Drops the earlier half by start time: with 1201 events, 1201 / 2 = 600 are removed and 601
    // remain.
    events.subList(0, events.size() / 2).clear();
  }

  public void showEventById(Long id)
  {
    // Finds the control object id column and has the selector filter it by the id's text.
    DataColumn column = getDataHolder().getData().findColumn(ControlObjectIdColumn.class);
    getSelector().selectColumn(column, id.toString());
  }

  public void openControlObject()
  {
    int selected = getTable().getSelectedRow();
    if (selected > -1) {
      EventRow row = (EventRow) getTable().getRowAt(selected);
      // Opens the control object whose id the selected event carries; without a selected row
      // nothing happens.
      getContext().openObject((long) row.getProbe().getControlObjectId());
    }
  }

  @Override
  protected EmptyState.Notice getEmptyNotice()
  {
    ProbeItem item = getCurrentNode();
    RefreshResult.Status status = getContext().getRefreshStatus();
    // A null status counts as enabled and gives the inherited notice; otherwise the disabled
    // notice offers the record action only for control object probe items.
    if (status == null ? true : status.isEnabled()) {
      return super.getEmptyNotice();
    }
    return new EmptyState.Notice("Recording of event data has been disabled",
                                 item instanceof ControlObjectProbeItem ? disabledNotice : null, null);
  }

  @Override
  public String getViewName()
  {
    return "ProbeEvents";
  }

  @Override
  public void onRecordingStopped()
  {
    super.onRecordingStopped();
    // The record events action is disabled once recording stops.
    disabledNotice.setEnabled(false);
  }

  @Override
  public boolean canRecord()
  {
    return true;
  }

  @Override
  public void clearSelection2()
  {
    synchronized (getDataHolder().getData().getLock()) {
      // Rows are updated with null while holding the data lock.
      updateRows(null, -1);
    }
  }

  @Override
  protected boolean acceptsExportSettings(ExportContext.ExportSettings exportSettings)
  {
    // Tree export settings are accepted in addition to those the parent accepts.
    return super.acceptsExportSettings(exportSettings) ||
        exportSettings instanceof ExportContext.TreeExportSettings;
  }

  @Override
  protected String getStateKey()
  {
    return "events";
  }
}
