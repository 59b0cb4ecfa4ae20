/*
 * Liveness chooser that guards modes needing GC allocation recording. Picking any entry after
 * index 0 while the active session lacks allocation class resolution asks for confirmation, and if
 * that is declined or fails the choice reverts to index 0. For an offline session only an alert is
 * shown; otherwise the user may switch the session to live-and-GCed recording, which reapplies the
 * session settings.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ConfirmChoice3;
import com.zendeno.core.alloctree.AllocTreeRecordingType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.liveness.LivenessChooser;
import com.zendeno.frontend.allocation3.ClassResolutionSupport;
import com.zendeno.settings.SessionConfig2;

import java.awt.Window;

/**
 * View liveness selector.
 */
public class LivenessModeComboBox extends LivenessChooser {
  private FrontendContext frontend;

  public LivenessModeComboBox(FrontendContext frontend) {
    this.frontend = frontend;
    addActionListener(e -> {
      hidePopup();
      // Index 0 needs no recording, so only later entries are checked, and the dialog appears only
      // when resolution is not already available.
      if (getSelectedIndex() > 0 && !isAllocationEnabled() && !confirmRecording(BaseFrame.getActiveWindow())) {
        setSelectedIndex(0);
      }
    });
  }

  public boolean isAllocationEnabled() {
    return supportsAllocClassResolution(frontend.getActiveSessionConf());
  }

  public static boolean supportsAllocClassResolution(SessionConfig2 config) {
    // Any value of the enableAllocClassResolution property enables resolution whatever the
    // recording type; without it, every recording type except LIVE_ONLY suffices.
    if (config.getProperties().get("enableAllocClassResolution") != null)
      return true;
    else
      return config.getAllocRecordingType() != AllocTreeRecordingType.LIVE_ONLY;
  }

  public boolean confirmRecording(Window owner) {
    return confirmAndEnableRecording(owner, frontend);
  }

  public static boolean confirmAndEnableRecording(Window owner, FrontendContext frontend) {
    // The offline branch shows the alert and then falls through to return false, so the combo box
    // resets to index 0.
    if (frontend.getSessionState().isOffline()) {
      ClassResolutionSupport.showRecordingSettingsAlert(Messages2.getMessage("gc.allocation.recording.not.available.alert"),

              Messages2.getTextMessage("gc.allocation.recording.not.available.message", "Garbage collector allocation recording was not enabled in the profiling settings.")

              , owner);
    } else if (DialogUtil.showEnumDialog(owner, FrontendMessages.getMessage("confirm.configuration.change.alert"),

              Messages2.getTextMessage("enable.gc.allocation.recording.message", "Garbage collector allocation recording must be enabled in \"Advanced Settings ->\n" +
                      "Memory Profiling\" in the session settings dialog to select this liveness mode.\n\n" +
                      "This setting increases profiling overhead considerably.\n\n" +
                      "Do you want to enable this feature for this session?")

              , ConfirmChoice3.YES, ConfirmChoice3.NO, 2).isAffirmative()) {
      frontend.getSessionConf().setAllocRecordingType(AllocTreeRecordingType.LIVE_AND_GCED);
      // The result is whether applying the changed session settings succeeded, which decides if
      // the selection is kept.
      return frontend.applySessionSettings(BaseFrame.getActiveWindow(), true);
    }
    return false;
  }
}
