/*
 * Checks whether allocation class resolution is on for the displayed session configuration and,
 * when it is not, tells the user or offers to switch it on. An explicit enableAllocClassResolution
 * property overrides the default, which is derived from the allocation tree recording type.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.YesNo;
import com.zendeno.core.recording.tree.AllocTreeCollection;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.settings.SessionConfig;

import java.awt.Window;

public class ClassResolutionGuard {

    public static boolean isClassResolutionEnabled(Window window, SessionFrame frame) {
        SessionConfig conf = frame.getDisplayedConf();
        // The property must be a Boolean or absent; a value of any other type fails the cast.
        Boolean value = (Boolean) conf.getProperties().get("enableAllocClassResolution");
        boolean enabled;
        if (value != null) {
            enabled = value;
        } else {
            // Without the property, only the LIVE_AND_GCED_WO_CLASS_RES recording type counts as
            // disabled.
            enabled = conf.getAllocTreeRecordingType() != AllocTreeCollection.LIVE_AND_GCED_WO_CLASS_RES;
        }
        
        if (!enabled) {
            confirmClassResolution(window, frame);
        }

        return enabled;
    }

    /**
     * With a snapshot open only a notice is shown and false is returned. Otherwise a yes answer
     * switches the session config to LIVE_AND_GCED, replaces its allocation filter and returns the
     * frame's result for enabling class resolution; a no answer returns false.
     */
    private static boolean confirmClassResolution(Window window, SessionFrame frame) {
        if (frame.getController().isSnapshotOpen()) {
            showFeatureDisabledMessage("Class resolution", window);
        } else {
            YesNo answer = IconLoader.askYesNo(window,
                    "Confirm configuration change",
                    "Class resolution must be enabled on the features tab of the profiling settings\n"
                            + "dialog to show single classes or packages in the allocation views.\n\n"
                            + "This setting increases profiling overhead considerably.\n\n"
                            + "Do you want to enable this feature for this session?", YesNo.YES, YesNo.NO,
                    2);
            if (answer.isYes()) {
                SessionConfig conf = frame.getSessionConf();
                conf.setAllocTreeRecordingType(AllocTreeCollection.LIVE_AND_GCED);
                conf.setAllocationFilter("");
                return frame.setClassResolution(window, true);
            }
        }
        return false;
    }

    public static void showFeatureDisabledMessage(String feature, Window window) {
        IconLoader
                .showMessage(
                        window,
                        feature + " not available",
                        feature
                                + " was not enabled in the profiling settings.\n"
                                + "Please change the allocation call stack recording settings on the \"Memory Profiling\" tab\n"
                                + "of the profiling settings dialog and profile your application again.",
                        1);
    }

}
