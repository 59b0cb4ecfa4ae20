/*
 * Checks whether allocation class resolution is on for the current session. If it is not, the code
 * either tells the user it is unavailable or offers to switch the recording mode and reload the
 * session.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.DialogButtons;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.config.request.parameters.RecordingMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import java.awt.Window;

public class ClassResolutionDialogs {
    public static boolean confirmClassResolution(Window backend, MainWindow context) {
        SessionConfig conf = context.getCurrentSessionConfig();
        Boolean storedSetting = (Boolean)conf.getOptions().get("enableAllocClassResolution");
        // An explicit stored option wins; without one, resolution counts as enabled for every
        // recording mode except LIVE_AND_GCED_WO_CLASS_RES.
        boolean enabled = storedSetting != null ? storedSetting : conf.getRecordingMode() != RecordingMode.LIVE_AND_GCED_WO_CLASS_RES;
        if(!enabled) {
            promptEnableClassResolution(backend, context);
        }
        // The value computed before prompting is returned, so a caller gets false even when the
        // user accepts and the session is reloaded.
        return enabled;

    }

    private static void promptEnableClassResolution(Window view, MainWindow context) {
        // With an unavailable backend only an alert is shown; otherwise a yes/no dialog asks, and
        // only a yes changes the recording mode and reloads.
        if(context.getBackend().isUnavailable()) {
            showRecordingSettingsAlert(FrontendMessages.getMessage("class.resolution.not.available.alert"), FrontendMessages.getMessage("class.resolution.not.available.message"), view);
        } else if(DialogUtil.showOptionDialog(view, FrontendMessages.getMessage("confirm.configuration.change.alert"), FrontendMessages.getText("enable.class.resolution.message", "Class resolution must be enabled in \"Advanced Settings -> Memory Profiling\" in the\nsession settings dialog to show single classes or packages in the allocation views.\n\nThis setting increases profiling overhead considerably.\n\nDo you want to enable this feature for this session?"), DialogButtons.YES, DialogButtons.NO, 2).isYes()) {
            context.getSessionConf().setRecordingMode(RecordingMode.LIVE_AND_GCED);
            context.reloadSession(view, true);
        }
    }

    public static void showRecordingSettingsAlert(String title, String suffix, Window view) {
        // The caller's text is followed by a newline and the standard instruction to change the
        // recording settings.
        DialogUtil.showMessage(view, title, suffix + '\n' + FrontendMessages.getText("change.allocation.recording.settings.message", "Please change the allocation call stack recording settings in \"Advanced Settings -> Memory Profiling\"\nin the session settings dialog and profile your application again."), 1);
    }
}
