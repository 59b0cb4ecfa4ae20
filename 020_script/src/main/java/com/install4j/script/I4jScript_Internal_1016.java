/*
 * Computes the simpleInstallation variable for later conditions and always returns true.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1016 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallerScreen invokingScreen, FormEnvironment formEnvironment) throws Exception {

		// The flag is true only when this is not an update and installationType equals "simple".
		// An update always yields false. A null installationType also yields false, because equals
		// is called on the literal.
		context.setVariable("simpleInstallation", !context.isUpdateInstallation() && "simple".equals(context.getVariable("installationType")));

		return true;
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallerScreen)objArr[1], (FormEnvironment)objArr[2]));
	}
}
