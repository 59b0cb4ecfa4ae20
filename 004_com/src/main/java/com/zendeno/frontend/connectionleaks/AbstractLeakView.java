/*
 * Shows a probe's recorded events in a tree table, with a stack-trace list for the selected row
 * and cards that switch between a record notice and the table. Subclasses refill the shared event
 * list in updateEvents. handleResult then stores the snapshot's stack traces and, on the Swing
 * thread, redraws the list under the table model's lock, the same lock the refill uses. The
 * recording state picks the visible card and sets the state of the events action. A running count
 * of consolidated events is pushed to the ConsolidationPanel that acts as filter panel.
 */
package com.zendeno.frontend.connectionleaks;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.grid.Row;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.events.SecondaryEvent;
import com.zendeno.config.ConfigManager;
import com.zendeno.common.export.ConsoleInput;
import com.zendeno.core.protocol.events.ProfilingDataEvent;
import com.zendeno.core.protocol.messages.DataRequest;
import com.zendeno.core.protocol.messages.DataSnapshot;
import com.zendeno.core.protocol.messages.ProbeRecordingState;
import com.zendeno.core.protocol.messages.SnapshotResult;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.views.AnalysisPage;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.views.probe.base.ProbeView;
import com.zendeno.frontend.views.toolbar.CallTreeList;
import com.zendeno.frontend.views.toolbar.CallTreeModelBuilder;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.windows.display.icons.ProbeIcons;
import com.zendeno.frontend.windows.display.notice.RecordNoticePanel;
import com.zendeno.frontend.windows.display.table.EventTableModel;
import com.zendeno.frontend.windows.display.table.Renderer;
import com.zendeno.frontend.windows.display.table.TablePopupMenu;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractLeakView<M extends EventTableModel<ProbeEvent>, S extends ConsolidationPanel>
   extends ProbeView implements AnalysisPage
{
   /**
    * Card key of the panel that asks the user to start recording; initLayout registers it and
    * onActivated shows it.
    */
   protected static final String RECORD_NOTICE_KEY = "recordNotice";

   private CommonNameAction eventsModel;
   private CallTreeList stackTraceList;
   /**
    * Events to display; it is cleared and refilled under the table model's lock.
    */
   private ArrayList<ProbeEvent> eventsModel2;
   /**
    * Sum of the positive counts passed to addConsolidatedCount, so it never decreases.
    */
   private long consolidatedCount;


   /**
    * Registers for DataSnapshot data so that profilingDataAvailable can repaint the table when a
    * snapshot arrives.
    */
   protected AbstractLeakView(ProbeContainerPanel probeContainer, String title)
   {
      super(probeContainer, title);

      eventsModel2 = new ArrayList<ProbeEvent>();

      ((MainWindow) getWindow()).getSession().addDataListener(DataSnapshot.class, this);
   }


   protected abstract CommonNameAction createEventsModel();


   protected abstract boolean isRecording(ProbeRecordingState.Entry settings);


   protected abstract boolean isRecordingAvailable(ProbeRecordingState.Entry settings);


   protected abstract void applyRecording(boolean recording);


   protected abstract String getRecordButtonSuffix();


   protected abstract void updateEvents(SnapshotResult snapshotResult);


   protected abstract boolean isRowEnabled(DataRequest.Row overviewRow);


   public CommonNameAction getEventsModel()
   {
      return eventsModel;
   }


   protected ArrayList<ProbeEvent> getEvents()
   {
      return eventsModel2;
   }


   /**
    * A null argument is replaced by an empty list, so getEvents never yields null.
    */
   protected void setEvents(ArrayList<ProbeEvent> events)
   {
      eventsModel2 = events;
      if (eventsModel2 == null)
         eventsModel2 = new ArrayList<>();
   }


   public long getConsolidatedCount()
   {
      return consolidatedCount;
   }


   @Override
   protected M getTableModel()
   {
      return getCurrentModel();
   }


   @Override
   public void setActive(boolean selected)
   {
      if (selected)
         refreshEvents();
   }


   /**
    * Empties the event list and shows it under the model's lock, the same lock that updateEvents
    * and handleResult take.
    */
   private void refreshEvents()
   {
      synchronized (((EventTableModel) getModelHolder().getModel()).getLock())
      {
         eventsModel2.clear();
         showEvents(eventsModel2, -1);
      }
   }


   /**
    * A snapshot only needs a repaint, queued with invokeLater for the Swing event thread; all
    * other data goes to the base handling.
    */
   @Override
   public void profilingDataAvailable(ProfilingDataEvent data)
   {
      if (data.getData() instanceof DataSnapshot)
         SwingUtilities.invokeLater(() -> getTreeTable().repaint());
      else
         super.profilingDataAvailable(data);
   }


   @Override
   public void onActivated()
   {
      super.onActivated();

      ProbeRecordingState.Entry settings = getProbeContext().getRecordingState();
      // Offline sessions skip this check. A live session with no recording state, or one not
      // recording this probe, gets the record notice instead of the table and a disabled freeze
      // action.
      if (!((MainWindow) getWindow()).getSession().isOffline() && (settings == null || !isRecording(settings)))
      {
         showCard(RECORD_NOTICE_KEY);
         getFreezeAction().setEnabled(false);
      }

      ((ConsolidationPanel) getFilterPanel()).setConsolidatedCount(consolidatedCount);
   }


   /**
    * Because && binds tighter than ||, the threads tab counts only while this view is showing.
    */
   @Override
   public boolean isAffectedBy(String tabKey)
   {
      return super.isAffectedBy(tabKey) || tabKey.equals("threads") && isShowing();
   }


   /**
    * Thread descriptions are requested before the base refresh, and only while connected and not
    * frozen.
    */
   @Override
   public void refresh()
   {
      ProfilingSession session = ((MainWindow) getWindow()).getSession();
      if (session.isConnected() && !getFreezeAction().isFrozen())
         session.requestThreadDescriptions();
      super.refresh();
   }


   /**
    * initLayout, addPopupActions and addToolBarActions all use eventsModel, so the action must be
    * created here before they run.
    */
   @Override
   protected void createActions()
   {
      super.createActions();
      eventsModel = createEventsModel();
   }


   @Override
   protected void initComponents()
   {
      super.initComponents();
      stackTraceList = new CallTreeList((MainWindow) getWindow());
      getTreeTable().setShowTreeLines(false);
   }


   @Override
   protected void initLayout()
   {
      super.initLayout();

      JPanel stackTracePanel = getDetailPanel();
      stackTracePanel.setBackground(SwingLafUtils.getPanelBackground());
      // One growing column: the label row keeps its height and the stack-trace list row takes the
      // rest.
      stackTracePanel.setLayout(new MigLayout("wrap, insets 0", "[grow]", "[][grow]"));
      stackTracePanel.add(new JLabel(FrontendMessages.getMessage("stack.trace.label")), "gapleft 5");
      stackTracePanel.add(stackTraceList.getComponent(), "grow");

      getTablePanel().setBackground(SwingLafUtils.getPanelBackground());
      getTablePanel().setOpaque(true);

      setMainCard("treeTable");

      String buttonText = FrontendMessages.getMessage("press.button.prefix");
      // The notice text is the press-button prefix followed by the subclass suffix, and the panel
      // receives the events action.
      addCard(new RecordNoticePanel(this, eventsModel, buttonText, getRecordButtonSuffix()), RECORD_NOTICE_KEY);
   }


   @Override
   protected void addPopupActions(MenuBuilder popup)
   {
      super.addPopupActions(popup);
      popup.addAction(eventsModel, MenuBuilder.PRIORITY_NORMAL + 50);
   }


   @Override
   protected void addToolBarActions(ToolBarBuilder toolBar)
   {
      super.addToolBarActions(toolBar);
      toolBar.addAction(eventsModel, ToolBarBuilder.PRIORITY_NORMAL + 50);
   }


   @Override
   protected boolean hasDetailPanel()
   {
      return true;
   }


   @Override
   protected TablePopupMenu createPopupMenu()
   {
      return new ProbeEventsPanel(this);
   }


   @Override
   protected void handleResult(SnapshotResult snapshotResult)
   {
      // The subclass refills the list on the calling thread; the redraw below is deferred to the
      // Swing thread.
      updateEvents(snapshotResult);

      // Stack traces are stored before the redraw is queued, so valueChanged can find the trace of
      // any event once its row is shown.
      getStackTraceStore().addStackTraces(snapshotResult.getStackTraces());

      SwingUtilities.invokeLater(() ->
      {
         // The list selection is read before showEvents rebuilds the rows, and it is restored
         // afterwards.
         int selectIndex = stackTraceList.getSelectedIndex();
         synchronized (((EventTableModel) getModelHolder().getModel()).getLock())
         {
            showEvents(eventsModel2, -1);
         }
         // The old index is restored only if a table row is still selected and the index fits the
         // new list. With index 3 and a new list of 3 entries, the selection is dropped.
         if (getTreeTable().getSelectedRowCount() > 0 && selectIndex < stackTraceList.getModel().getSize())
            stackTraceList.setSelectedIndex(selectIndex);
         setDetailsEnabled(getTreeTable().getSelectedRow() > -1);
         updateStatus();
      });
   }


   /**
    * Zero and negative counts are ignored and positive ones add to the total; for example, 5 then
    * 7 shows 12. The label update is deferred through SwingUtils.runLater.
    */
   protected void addConsolidatedCount(long consolidatedCount)
   {
      if (consolidatedCount > 0)
      {
         this.consolidatedCount += consolidatedCount;
         SwingUtils.runLater(() -> ((ConsolidationPanel) getFilterPanel()).setConsolidatedCount(this.consolidatedCount));
      }
   }


   @Override
   protected boolean isSelectionTracked()
   {
      return true;
   }


   /**
    * Rebuilds the stack-trace list from scratch on every table selection change; with no selected
    * row the list gets an empty model.
    */
   @Override
   public void valueChanged(ListSelectionEvent e)
   {
      super.valueChanged(e);
      DefaultListModel model;
      model = new DefaultListModel<>();
      int row = getTreeTable().getSelectedRow();
      if (row > -1)
      {
         ProbeEvent event = ((EventRow) getTreeTable().getRowAt(row)).getEvent();
         ProbeMetaData2 metaData = getProbeDescriptor().getAgentProbe();
         // For probes with deferred operations, a first entry tells whether the event ran directly
         // or was deferred, worded as async when the probe is async.
         if (metaData.isDeferredOperations())
         {
            Icon icon;
            String label;
            if (event.isDeferred())
            {
               icon = ProbeIcons.DEFERRED_OPERATION;
               label = metaData.isAsync() ? "Async operation" : "Deferred operation";
            }
            else
            {
               icon = ProbeIcons.DIRECT_OPERATION;
               label = "Direct operation";
            }

            model.addElement(new CallTreeList.Entry(label, icon, false));
         }
         // The call tree comes from the stack-trace store filled in handleResult and is appended
         // after that entry.
         List callTree = getStackTraceStore().getStackTrace(event);
         CallTreeModelBuilder.fill(((MainWindow) getWindow()).getNameFormatter(), model, callTree);
      }
      stackTraceList.setModel(model);
   }


   /**
    * Each top-level event becomes an EventRow with one SecondaryEventRow child per secondary
    * event; a null or empty array gives a row without children. The renderer must be a
    * ConnectionGridModel.
    */
   @Override
   protected Row createRow(Object o, Renderer renderer)
   {
      ProbeEvent event = (ProbeEvent) o;
      ConnectionGridModel model1 = (ConnectionGridModel) renderer;
      EventRow row = new EventRow(event, model1);
      SecondaryEvent[] secondaryEvents = event.getSecondaryEvents();
      if (secondaryEvents != null && secondaryEvents.length > 0)
      {
         for (SecondaryEvent subEvent : secondaryEvents)
            row.addChild(new SecondaryEventRow(subEvent, model1));
      }
      return row;
   }


   @Override
   protected boolean supportsFormat(ConsoleInput consoleInput)
   {
      return super.supportsFormat(consoleInput) || consoleInput == ConsoleInput.XML;
   }


   @Override
   public String getViewId()
   {
      return "probeEvents";
   }


   /**
    * While recording with settings, the action takes the probe's recording flag and is enabled
    * only if recording is available and the table card is not current. In every other case the
    * action is set off and disabled.
    */
   @Override
   public void updateRecordingState(ProbeRecordingState.Entry settings, boolean recording)
   {
      super.updateRecordingState(settings, recording);
      if (recording)
      {
         if (settings != null)
         {
            // This compares with the literal key, not getSplitPaneKey, so any other current card
            // counts as hidden, including one that a subclass returns from getSplitPaneKey.
            boolean splitPaneHidden = !getCurrentCard().equals("splitPaneEnabled");
            boolean state1 = isRecording(settings);
            eventsModel.setState(state1, isRecordingAvailable(settings) && splitPaneHidden);

            if (state1 && splitPaneHidden)
               enableRecordButton();
         }
         else
         {
            eventsModel.setState(false, false);
         }
      }
      else
      {
         eventsModel.setState(false, false);
      }
   }


   /**
    * Shows the card named by getSplitPaneKey and enables the freeze action, deferred through
    * SwingUtils.runLater.
    */
   private void enableRecordButton()
   {
      SwingUtils.runLater(() ->
      {
         showCard(getSplitPaneKey());
         getFreezeAction().setEnabled(true);
      });
   }


   protected String getSplitPaneKey()
   {
      return "splitPaneEnabled";
   }


   /**
    * Starting clears the shown events and swaps cards before the subclass starts recording;
    * stopping only calls applyRecording. Both paths end with a configuration state-change
    * notification.
    */
   public void setRecording(boolean recording)
   {
      if (recording)
      {
         refreshEvents();
         enableRecordButton();
      }
      applyRecording(recording);
      ConfigManager.get().fireStateChanged();
   }


   @Override
   public boolean accepts(DataRequest.FilterRule rule)
   {
      if (rule.isActive())
         return matchesOverviewRow(rule);
      else
         return false;
   }


   /**
    * A rule with no row for this probe's group matches; otherwise the subclass's isRowEnabled
    * decides.
    */
   private boolean matchesOverviewRow(DataRequest.FilterRule rule)
   {
      DataRequest.Row overviewRow = rule.getRow(getProbeDescriptor().getGroup());
      if (overviewRow != null)
         return isRowEnabled(overviewRow);
      else
         return true;
   }


   /**
    * The table model doubles as renderer, which createRow relies on when it casts the renderer to
    * ConnectionGridModel.
    */
   @Override
   protected Renderer getRenderer()
   {
      return getTableModel();
   }
}
