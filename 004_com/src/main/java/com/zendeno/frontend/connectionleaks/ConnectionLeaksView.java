/*
 * Connection-leak view built on AbstractLeakView. Recording is read and set through flag index 0
 * and channel 0 of the probe's recording control. Each snapshot replaces the event list with the
 * connections it carries, and an extra card reports that no leaks were found. Its filter panel is
 * a VirtualConnectionsView and its renderer a ConnectionColumnsModel.
 */
package com.zendeno.frontend.connectionleaks;

import com.welneria.framework.gui.persistence.ViewState;
import com.zendeno.agent.probe.jdbc.ConnectionLeakData;
import com.zendeno.core.progress.ProgressMonitor;
import com.zendeno.core.protocol.messages.DataRequest;
import com.zendeno.core.protocol.messages.ProbeRecordingState;
import com.zendeno.core.protocol.messages.SnapshotResult;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probe.ui.ProbeContainerPanel;
import com.zendeno.frontend.j.g.e.actions.OpenConnectionsAction;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.windows.display.table.Renderer;
import com.zendeno.frontend.windows.display.table.ValueKind;

public class ConnectionLeaksView extends AbstractLeakView
{
   /**
    * Card that getSplitPaneKey picks in place of the table.
    */
   private static final String NO_LEAKS_KEY = "noLeaks";


   public ConnectionLeaksView(ProbeContainerPanel probeContainer)
   {
      super(probeContainer,
         FrontendMessages.getMessage("connection.leaks.view.title"));
   }


   @Override
   protected CommonNameAction createEventsModel()
   {
      return new OpenConnectionsAction(this);
   }


   @Override
   protected boolean isRecording(ProbeRecordingState.Entry settings)
   {
      // Uses index 0, the same index that applyRecording passes to the recording control.
      return settings.getRecordingFlags()[0];
   }


   @Override
   protected boolean isRecordingAvailable(ProbeRecordingState.Entry settings)
   {
      return settings.getAvailableFlags()[0];
   }


   @Override
   protected void applyRecording(boolean recording)
   {
      getProbeContext().getRecordingControl().setRecording(recording, 0);
   }


   @Override
   protected String getRecordButtonSuffix()
   {
      return FrontendMessages.getMessage("press.record.leaks.suffix");
   }


   @Override
   protected void initLayout()
   {
      super.initLayout();
      addCard(new NoLeakPanel(), NO_LEAKS_KEY);
   }


   @Override
   protected String getSplitPaneKey()
   {
      // With no events and the table card not current, the no-leaks card is chosen. For example,
      // starting recording from the record notice with an empty list shows it, while a table that
      // is already visible stays even when empty.
      if (getEvents().size() == 0 && !getCurrentCard().equals("splitPaneEnabled"))
         return NO_LEAKS_KEY;
      else
         return super.getSplitPaneKey();
   }


   @Override
   protected void updateEvents(SnapshotResult snapshotResult)
   {
      // Clear and refill happen under the model lock that handleResult's redraw also takes, so the
      // redraw never sees a partly filled list.
      synchronized (((ConnectionColumnsModel) getModelHolder().getModel()).getLock())
      {
         getEvents().clear();
         getEvents().addAll(((ConnectionLeakData) snapshotResult.getData()).getConnections());
      }
   }


   protected VirtualConnectionsView createVirtualConnectionsView()
   {
      return new VirtualConnectionsView(this);
   }


   protected ConnectionColumnsModel createColumnsModel()
   {
      return new ConnectionColumnsModel(this, getProbeDescriptor());
   }


   /**
    * This view ignores progress notifications.
    */
   @Override
   public void progressStarted(ProgressMonitor pm)
   {
   }


   @Override
   public void progressFinished(ProgressMonitor pm)
   {
   }


   @Override
   public boolean restoreState(ViewState[] rows)
   {
      return super.restoreState(rows);
   }


   @Override
   protected boolean isRowEnabled(DataRequest.Row overviewRow)
   {
      if (!overviewRow.isExcluded())
         return true;
      return false;
   }


   @Override
   public String getOverviewColumnName()
   {
      return FrontendMessages.getMessage("open.virtual.connections.column");
   }


   @Override
   protected ValueKind createFilterPanel()
   {
      return createVirtualConnectionsView();
   }


   @Override
   protected Renderer createRenderer()
   {
      return createColumnsModel();
   }
}
