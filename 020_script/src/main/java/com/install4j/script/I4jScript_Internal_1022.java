/*
 * Prints the default installation directory to the console after a localized label, then returns
 * true.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1022 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, FormComponent invokingFormComponent, FormEnvironment formEnvironment, Console console) throws Exception {
		// The label and the directory are joined with one space, and the File is printed by its
		// string form, its path. If the directory is null, the text "null" is printed instead.
		console.println(context.getMessage("default.installation.directory.console") + " " + context.getInstallationDirectory());
		// The result is true unconditionally; the println is the only effect.
		return true;
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (FormComponent)objArr[1], (FormEnvironment)objArr[2], (Console)objArr[3]));
	}
}
