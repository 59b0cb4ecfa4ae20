/*
 * A screen condition that is true only in a GUI run; it is the counterpart of
 * I4jScript_Internal_1025.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1026 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallerScreen invokingScreen) throws Exception {
		// Negates isConsole(): console mode yields false and GUI mode yields true, whatever screen
		// is invoking.
		return !context.isConsole();
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallerScreen)objArr[1]));
	}
}
