/*
 * Provides the defaultProgramGroupName compiler variable as the value of this expression; the
 * context and the invoking action only carry the call.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1029 extends Script {

	private static final long serialVersionUID = 1L;

	private Object eval(InstallerContext context, InstallAction invokingAction) throws Exception {

		// getCompilerVariable reads a value fixed when the installer was built, not a runtime
		// installer variable.
		return context.getCompilerVariable("defaultProgramGroupName");
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallAction)objArr[1]));
	}
}
