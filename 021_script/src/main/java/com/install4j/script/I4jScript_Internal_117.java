/*
 * Yields true only if neither sys.streamlinedInstallation nor simpleInstallation is true, taking
 * the context and screen from the first two arguments.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_117 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallerScreen installerScreen) throws Exception {
        return (!context.getBooleanVariable("sys.streamlinedInstallation") && !context.getBooleanVariable("simpleInstallation"));
    }

    @Override
    protected Object evaluate(Object[] scriptArguments) throws Exception {
        // Expects at least two arguments in the order context, screen; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return PrimitiveWrapper.wrap(eval((InstallerContext) scriptArguments[0], (InstallerScreen) scriptArguments[1]));
    }
}
