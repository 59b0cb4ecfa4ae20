/*
 * Holds only when both the sys.streamlinedInstallation and simpleInstallation variables read
 * false; evaluate unpacks the argument array, and eval computes the condition.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_105 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallerScreen installerScreen) throws Exception {
        // The && short-circuits, so simpleInstallation is read only when
        // sys.streamlinedInstallation is false.
        return (!context.getBooleanVariable("sys.streamlinedInstallation") && !context.getBooleanVariable("simpleInstallation"));
    }

    @Override
    protected Object evaluate(Object[] scriptArguments) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) scriptArguments[0], (InstallerScreen) scriptArguments[1]));
    }
}
