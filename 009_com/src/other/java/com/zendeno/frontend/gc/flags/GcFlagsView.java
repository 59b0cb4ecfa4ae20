/*
 * Shows the VM flags carried by GC reports as a filterable table of name-to-FlagInfo entries. Once
 * attached, it registers with the session controller as a listener and as a consumer of GcReport
 * events. handleEvent keeps the newest report and rebuilds the rows on the AWT event thread.
 * acceptData writes that report into a SessionState, and processData rebuilds the rows from a
 * session's flags through refreshRows, which keeps the selected flag selected.
 */
package com.zendeno.frontend.gc.flags;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.agent.vm.flags.FlagInfo;
import com.zendeno.core.session.SessionState;
import com.zendeno.core.source.dispatch.EventHolder;
import com.zendeno.core.source.dispatch.EventSink;
import com.zendeno.core.source.events.GcReport;
import com.zendeno.core.source.events.SessionEvent;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.view.table.filter.FilterView;
import com.zendeno.frontend.result.view.table.filter.SectionModel;
import com.zendeno.frontend.sections.TelemetryKeys;
import com.zendeno.frontend.toplevel.probe.Messages;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.probe.ProbeView;
import com.zendeno.model.tracking.TrackingInfo;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.swing.JTable;

public class GcFlagsView extends FilterView implements EventSink, ProbeView, TelemetryKeys  {

  private ProbePanel frame;
  /**
   * Newest report seen by handleEvent; it stays null until one arrives, and acceptData then stores
   * null in the session.
   */
  private GcReport snapshot;
  
  public GcFlagsView(ProbePanel frame) {
    super(frame.getProbeTreeView());
    this.frame = frame;
    setTitle(ButtonSpec.create(Messages.getString("gc.flags.view.title")));
  }
  
  @Override
  public ProbePanel getProbePanel() {
    return frame;
  }

  @Override
  public TrackingInfo getTrackingInfo() {
    return null;
  } 
  
  protected GcFlagsTableModel createTableModel() {
    return new GcFlagsTableModel(this);
  }
  
  protected GcFlagsTableModel createSummaryModel() {
    return null;
  }
  
  protected GcFlagsSection createSectionModel() {
    return new GcFlagsSection(this);
  }
  
  @Override
  public void onHide() {
    frame.requestGcData();
  }
  
  @Override
  public boolean supportsKey(String key) {
    // True only when the base supports the key and it is exactly probeTimeLine; any other key
    // gives false.
    return super.supportsKey(key) && key.equals("probeTimeLine");
  }
  
  @Override
  public void setTracking(boolean recording) {
    // Starting a recording empties the table, while stopping it leaves the rows as they are.
    if (recording) {
      ((GcFlagsTableModel)getTableModel()).clearRows();
    }
  }
  
  @Override
  public void acceptData(SessionState session) {
    session.setGcReport(snapshot);
  }
  
  @Override
  public void processData(SessionState session) {
    refreshRows(session.getFlags());
  }

  @Override
  public ExportableView getProbeDescriptor() {
    return this;
  }
  
  @Override
  public boolean applySettings(Properties probeConfig) {
    return false;
  }
  
  @Override
  protected void onAttached() {
    super.onAttached();
    SessionController controller = ((MainFrame)getFrame()).getSessionController();
    // getFrame must be a MainFrame to reach the controller. After the second registration,
    // GcReport events reach handleEvent.
    controller.addListener((TelemetryKeys)this);
    controller.addConsumer(GcReport.class, this);
  }
  
  @Override
  public void handleEvent(EventHolder eventHolder) {
    SessionEvent event = eventHolder.getEvent();
    // Events of any other type are ignored.
    if (event instanceof GcReport) {
      onSnapshot((GcReport)event);
    }
  }
  
  private void onSnapshot(GcReport snapshot) {
    // The field is set at once, but the table is changed only through invokeLater on the AWT event
    // thread. The lambda uses the parameter, so a later report cannot change this refresh.
    this.snapshot = snapshot;
    EventQueue.invokeLater(() -> {
      refreshRows(snapshot.getFlags());
    });
  }
  
  // Replaces the rows and restores the previous selection if its flag is still present
  private void refreshRows(Map<String, FlagInfo> flags) {
    JTable table = getTable();
    GcFlagsTableModel model = (GcFlagsTableModel)getTableModel();
    int index = table.getSelectedRow();
    // The selected entry is taken before setRows, because the old index would point into the new
    // list.
    Map.Entry<String, FlagInfo> infoEntry = (index > -1) ? model.getRow(index) : null;
    
    // The entries are copied into a new list; their order follows the map's iteration order.
    model.setRows(new ArrayList<>(flags.entrySet()));
    if (infoEntry != null) {
      // If the flag was row 3 and is now row 5, row 5 is selected; if nothing was selected, the
      // selection is left alone.
      int infoRow = model.indexOfRow(infoEntry);
      if (infoRow > -1) {
        table.getSelectionModel().setSelectionInterval(infoRow, infoRow);
      } else {
        // If the flag is gone, the details panel is hidden.
        setDetailsVisible(false);
      }
    }
  }
  
  @Override
  protected ResultTableModel newTableModel() {
    return createTableModel();
  }
  @Override
  protected ResultTableModel newSummaryModel() {
    return createSummaryModel();
  }
  @Override
  protected SectionModel newSectionModel() {
    return createSectionModel();
  }
}
