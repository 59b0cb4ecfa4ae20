/*
 * Decides whether the allocation views may show single classes or packages, and offers to turn
 * that on when they may not. A session property, if set, takes precedence over the allocation
 * mode. When the feature is off, a snapshot gets only a notice. A live session gets a yes/no
 * dialog; accepting it switches the allocation mode and reapplies the session settings.
 */
package com.zendeno.frontend.allocation;

import com.welneria.framework.gui.DialogOption;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.comm.message.AllocationMode;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;

import java.awt.Window;

public class ClassResolutionHelper
{
    public static boolean checkClassResolution(Window window, FrontendContext frontendState)
    {
        SessionConfig config = frontendState.getEffectiveSessionConf();
        // The cast requires the property, when present, to hold a Boolean; any other type throws
        // ClassCastException.
        Boolean override = (Boolean) config.getProperties().get("enableAllocClassResolution");
        // Example: with no property and mode LIVE_AND_GCED_WO_CLASS_RES this gives false, while a
        // property of TRUE gives true whatever the mode.
        boolean classResolution = override != null ? override.booleanValue() : config.getAllocationMode() != AllocationMode.LIVE_AND_GCED_WO_CLASS_RES;

        if (!classResolution) {
            confirmClassResolution(window, frontendState);
        }
        // Returns the value computed before any dialog, so accepting the change still yields false
        // for this call.
        return classResolution;
    }

    private static void confirmClassResolution(Window window, FrontendContext frontendState)
    {
        if (frontendState.getActionHost().isSnapshot()) {
            showFeatureUnavailable("Class resolution", window);
        } else if (DialogUtil.showOptionDialog(window, "Confirm configuration change", "Class resolution must be enabled in \"Advanced Settings -> Memory Profiling\" in the\nsession settings dialog to show single classes or packages in the allocation views.\n\nThis setting increases profiling overhead considerably.\n\nDo you want to enable this feature for this session?", DialogOption.YES,
                DialogOption.NO, 2).isConfirmed()) {
            // Writes to getSessionConf(), whereas the check above read the effective session
            // configuration.
            frontendState.getSessionConf().setAllocationMode(AllocationMode.LIVE_AND_GCED);
            frontendState.applySessionSettings(window, true);
        }
    }

    public static void showFeatureUnavailable(String caption, Window window)
    {
        DialogUtil.showMessage(window, caption + " not available", caption + " was not enabled in the profiling settings.\nPlease change the allocation call stack recording settings in \"Advanced Settings -> Memory Profiling\"\nin the session settings dialog and profile your application again.", 1);
    }
}
