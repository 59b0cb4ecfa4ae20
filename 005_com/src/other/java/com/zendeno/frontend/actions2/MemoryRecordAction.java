/*
 * Start/stop toggle for allocation recording, built on the shared named-recording action. Each
 * state change is forwarded to the memory section, start and stop map to memory bookmark types,
 * and onAllocationData lets incoming probe snapshots update the recording state. Starting
 * allocation recording while "cpu" recording runs shows a warning notification once, until
 * resetStarted clears the flag.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.snapshot.ProbeSnapshot;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.NotificationType;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;

import javax.swing.Icon;

public class MemoryRecordAction extends CommonNamedRecordingAction {

  private static final Icon memoryIcon = DialogUtil.getIcon("memory_16.png");
  public static final Icon recordIcon16 = DialogUtil.getIcon("record_memory_16.png");
  private static final Icon recordIcon24 = DialogUtil.getIcon("record_memory_24.png");
  private static final Icon stopIcon16 = DialogUtil.getIcon("stop_memory_16.png");
  private static final Icon stopIcon24 = DialogUtil.getIcon("stop_memory_24.png");
  /**
   * Set after the first CPU-plus-allocation warning so later starts stay quiet, and cleared in
   * resetStarted.
   */
  private boolean warningShown = false;

  public MemoryRecordAction(FrontendContext frontend) {
    super(frontend);
    // An extra memory icon stored under "commonIcon", besides the record and stop icons the
    // getters supply.
    putValue("commonIcon", memoryIcon);

    init();
  }

  @Override
  public String getTitle() {
    return "alloc";
  }

  @Override
  protected void onRecordingChanged(boolean enabled) {
    // The memory section is told first, on both start and stop, before any warning check.
    getFrontend().getSectionRegistry().getSection(MemorySection.class).setRecordAllocation(enabled);

    // The warning needs all three conditions: recording is being enabled, no warning has been
    // shown yet, and the "cpu" recording is active. The message is wrapped in a 400-pixel-wide
    // HTML block.
    if (enabled && !warningShown && getFrontend().getRecordingState().isRecording("cpu")) {
      getFrontend().getNotifier().show(
                SwingUtils.htmlDivWithWidth(400, FrontendMessages.getText("cpu.and.allocation.recording.warning", "<b>Discouraged combination of CPU and allocation recording</b><br/><br/>CPU recording is distorted significantly when allocation recording is active. Only use this combination for debugging purposes and not to investigate performance problems.")),
                NotificationType.WARNING, 10000);
      warningShown = true;
    }
  }

  @Override
  protected BookmarkType createCommand(boolean start) {
    // For example, start = true gives RECORD_MEMORY_START and false gives RECORD_MEMORY_STOP.
    return start ? BookmarkType.RECORD_MEMORY_START : BookmarkType.RECORD_MEMORY_STOP;
  }

  @Override
  public void resetStarted() {
    // The base reset runs first, then the flag is cleared so the next combined start warns again.
    super.resetStarted();

    warningShown = false;
  }

  @Override
  protected Icon newToggleButton() {
    return recordIcon16;
  }

  @Override
  protected Icon getLargeIcon() {
    return recordIcon24;
  }

  @Override
  protected Icon getIconSize() {
    return stopIcon16;
  }

  @Override
  protected Icon getRecordingLargeIcon() {
    return stopIcon24;
  }

  @Override
  protected String showStoppedState() {
    return FrontendMessages.getMessage("record.memory.label");
  }

  @Override
  public String getStartTitle() {
    return FrontendMessages.getMessage("record.memory.action");
  }

  @Override
  protected String getStartToolbarText() {
    return FrontendMessages.getMessage("record.memory.toolbar");
  }

  @Override
  protected String getStartDescription() {
    return FrontendMessages.getMessage("record.memory.description");
  }

  @Override
  public String getStopTitle() {
    return FrontendMessages.getMessage("stop.memory.action");
  }

  @Override
  protected String getStopToolbarText() {
    return FrontendMessages.getMessage("stop.memory.toolbar");
  }

  @Override
  protected String getStopDescription() {
    return FrontendMessages.getMessage("stop.memory.description");
  }

  /**
   * Only a snapshot whose acceptsEvent accepts the memory section's record-allocation result
   * updates the state, passing that snapshot's instrumented and threads-enabled flags to
   * updateRecordingState.
   */
  public void onAllocationData(ProbeSnapshot snapshot) {
    if (snapshot.acceptsEvent(getFrontend().getSectionRegistry().getSection(MemorySection.class).getRecordAllocResult())) {
      updateRecordingState(snapshot.isInstrumented(), snapshot.isThreadsEnabled());
    }
  }
}
