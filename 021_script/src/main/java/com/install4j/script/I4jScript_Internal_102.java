/*
 * Returns true exactly when the boolean variable sys.streamlinedInstallation reads false, and
 * hands that result to the caller through PrimitiveWrapper.wrap.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_102 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context) throws Exception {
        return !context.getBooleanVariable("sys.streamlinedInstallation");
    }

    @Override
    protected Object evaluate(Object[] scriptArguments) throws Exception {
        // Casts argument 0 to InstallerContext, so any other type in that slot fails with
        // ClassCastException.
        return PrimitiveWrapper.wrap(eval((InstallerContext) scriptArguments[0]));
    }
}
