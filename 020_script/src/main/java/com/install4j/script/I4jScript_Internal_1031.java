/*
 * Removes helper services bound to the installation's bin\jphelper.exe by passing its canonical
 * path to I4jScript_Internal_0.uninstallHelper, then returns true.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_1031 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallAction invokingAction) throws Exception {
		// The path is made canonical first because uninstallHelper compares it with each service's
		// canonical executable. An IOException from getCanonicalFile propagates out of eval.
		I4jScript_Internal_0.uninstallHelper(new File(context.getInstallationDirectory(), "bin\\jphelper.exe").getCanonicalFile());
		return true;
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallAction)objArr[1]));
	}
}
