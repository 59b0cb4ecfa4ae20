/*
 * Returns the boolean variable sys.streamlinedInstallation as it stands, for a call that supplies
 * the context and an install action.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_95 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction installAction) throws Exception {
        return context.getBooleanVariable("sys.streamlinedInstallation");
    }

    @Override
    protected Object evaluate(Object[] scriptArguments) throws Exception {
        // Argument 0 must be an InstallerContext and argument 1 an InstallAction; both are cast
        // before the variable is read.
        return PrimitiveWrapper.wrap(eval((InstallerContext) scriptArguments[0], (InstallAction) scriptArguments[1]));
    }
}
