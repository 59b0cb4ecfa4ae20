/*
 * Relabels the wizard's Next button depending on whether the invoking form component is showing:
 * it shows the install label while the component is shown and the ordinary next label otherwise.
 */
package com.install4j.script;

import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_1020 extends Script {

	private static final long serialVersionUID = 1L;

	private void eval(InstallerContext context, FormComponent invokingFormComponent, boolean showing) throws Exception {
		// Both labels come from getMessage with the keys ButtonInstall and ButtonNext.
		context.getWizardContext().setControlButtonText(ControlButtonType.NEXT,
			showing ? context.getMessage("ButtonInstall") : context.getMessage("ButtonNext"));
	}
	
	/**
	 * objArr[2] is unboxed from Boolean, so a null there throws NullPointerException; the method
	 * then returns null.
	 */
	protected Object evaluate(Object[] objArr) throws Exception {
		eval( (InstallerContext)objArr[0], (FormComponent)objArr[1], (Boolean)objArr[2]);
		return null;
	}
}
