/*
 * Checks whether allocation class resolution is on for the current session and, if it is off,
 * offers a way to enable it. An explicit entry in the session settings map wins; without one, the
 * recording type decides. On a remote connection the user only gets an alert asking them to change
 * the settings and profile again. On a local one a yes/no dialog can switch the recording type and
 * reload the session.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.ConfirmChoice3;
import com.zendeno.core.alloctree.AllocTreeRecordingType;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.SessionConfig2;

import java.awt.Window;
import java.util.Objects;

public class ClassResolutionSupport
{
    public static boolean ensureClassResolution(Window window, FrontendContext context) {
        SessionConfig2 sessionConf = context.getSessionSettings();
        // The cast expects the map value to be a Boolean or absent. A missing key yields null and
        // falls through to the recording-type default.
        Boolean enableAllocClassResolution = (Boolean)sessionConf.getSettingsMap().get("enableAllocClassResolution");
        // Example: with no map entry and recording type LIVE_AND_GCED_WO_CLASS_RES, enabled is
        // false; any other recording type gives true.
        boolean enabled = Objects.requireNonNullElseGet(enableAllocClassResolution, () ->
                sessionConf.getRecordingType() != AllocTreeRecordingType.LIVE_AND_GCED_WO_CLASS_RES);

        if (!enabled) {
            offerClassResolution(window, context);
        }
        // The result reflects the state before any dialog, so the caller gets false even if the
        // user has just agreed and the session is being reloaded.
        return enabled;
    }

    private static void offerClassResolution(Window window, FrontendContext context) {
        if (context.getConnection().isRemote()) {
            showRecordingSettingsAlert(FrontendMessages.getMessage("class.resolution.not.available.alert"),
                                       FrontendMessages.getMessage("class.resolution.not.available.message"),
                                       window);
        }
        else {
            // Only an affirmative answer changes the session; any other outcome leaves the
            // settings as they are.
            if (Dialogs.showChoice(window,
                    FrontendMessages.getMessage("confirm.configuration.change.alert"),
                    FrontendMessages.getText("enable.class.resolution.message",
                            "Class resolution must be enabled in \"Advanced Settings -> Memory Profiling\" in the\n" +
                            "session settings dialog to show single classes or packages in the allocation views.\n\n" +
                            "This setting increases profiling overhead considerably.\n\n" +
                            "Do you want to enable this feature for this session?"),
                    ConfirmChoice3.YES, ConfirmChoice3.NO, 2).isAffirmative()) {
                // After this change, ensureClassResolution treats the session as enabled when no
                // map entry overrides it. The reload that follows makes the session pick up the
                // new type.
                context.getSessionConf().setRecordingType(AllocTreeRecordingType.LIVE_AND_GCED);

                context.reloadSession(window, true);
            }
        }
    }

    public static void showRecordingSettingsAlert(String title, String message, Window window) {
        // The caller's message comes first, followed by a newline and the shared instructions for
        // changing the recording settings.
        Dialogs.showMessage(window, title,
                message + '\n' +
                FrontendMessages.getText("change.allocation.recording.settings.message",
                        "Please change the allocation call stack recording settings in \"Advanced Settings -> Memory Profiling\"\n" +
                        "in the session settings dialog and profile your application again."),
                1);
    }
}
