/*
 * A condition that passes only when the sys.confirmedUpdateInstallation variable is true.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1017 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallAction invokingAction) throws Exception {
		// The variable is returned unchanged; I4jScript_Internal_1024 returns the negation of the
		// same variable.
		return context.getBooleanVariable("sys.confirmedUpdateInstallation");
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallAction)objArr[1]));
	}
}
