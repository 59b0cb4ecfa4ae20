/*
 * Returns true outside console mode and false in console mode, whatever form component,
 * environment or text area is passed in.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextArea;

public class I4jScript_Internal_1018 extends Script {

	private static final long serialVersionUID = 1L;

	/**
	 * The result is the negation of isConsole(): a GUI run yields true, a console run yields
	 * false.
	 */
	private boolean eval(InstallerContext context, FormComponent invokingFormComponent, FormEnvironment formEnvironment, JTextArea licenseTextArea) throws Exception {
		return !context.isConsole();
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (FormComponent)objArr[1], (FormEnvironment)objArr[2], (JTextArea)objArr[3]));
	}
}
