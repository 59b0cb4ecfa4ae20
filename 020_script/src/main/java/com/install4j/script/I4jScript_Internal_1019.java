/*
 * Asks the console user to confirm before continuing and returns the answer. The prompt is a
 * localized welcome message that includes the application name.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1019 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, FormComponent invokingFormComponent, FormEnvironment formEnvironment, Console console) throws Exception {
		// ConsoleWelcomeLabel is looked up with the application name as its only argument. The
		// true argument is passed as the default answer, and a cancel returns false to the caller.
		return console.askOkCancel(context.getMessage("ConsoleWelcomeLabel",  new Object[] { context.getApplicationName() }), true );
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (FormComponent)objArr[1], (FormEnvironment)objArr[2], (Console)objArr[3]));
	}
}
