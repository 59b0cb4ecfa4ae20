/*
 * A screen condition for an interactive GUI run in which licenseQuestion holds 0.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1040 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallerScreen invokingScreen) throws Exception {
		// The checks short-circuit from left to right, so licenseQuestion is read only in
		// interactive GUI mode. There it must be an Integer: a null throws NullPointerException on
		// unboxing, and another type throws ClassCastException.
		if (!context.isUnattended() && !context.isConsole() && (Integer)context.getVariable("licenseQuestion") == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallerScreen)objArr[1]));
	}
}
