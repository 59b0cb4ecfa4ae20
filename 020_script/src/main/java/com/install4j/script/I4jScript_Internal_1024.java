/*
 * A condition that passes unless the user has confirmed an update installation.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1024 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context) throws Exception {
		// This is the inverse of I4jScript_Internal_1017, which returns the same variable without
		// negating it.
		return !context.getBooleanVariable("sys.confirmedUpdateInstallation");
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0]));
	}
}
