/*
 * In console mode, replaces the default installation directory radio button's text with the
 * console label. In GUI mode the button keeps its text.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JRadioButton;

public class I4jScript_Internal_1023 extends Script {

	private static final long serialVersionUID = 1L;

	private void eval(InstallerContext context, FormComponent invokingFormComponent, FormEnvironment formEnvironment, JRadioButton defaultInstallationDirectoryRadioButton) throws Exception {
		if (context.isConsole()) {
			// I4jScript_Internal_1022 prints the same message key before the directory path.
			defaultInstallationDirectoryRadioButton.setText(context.getMessage("default.installation.directory.console"));
		}
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		// objArr[3] must be the JRadioButton; eval has no result, so null is returned.
		eval( (InstallerContext)objArr[0], (FormComponent)objArr[1], (FormEnvironment)objArr[2], (JRadioButton)objArr[3]);
		return null;
	}
}
