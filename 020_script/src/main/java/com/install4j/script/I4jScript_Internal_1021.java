/*
 * A condition that holds for a fresh installation and fails when the installer is updating an
 * existing one.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1021 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, FormEnvironment formEnvironment) throws Exception {
		// Negates isUpdateInstallation(): an update yields false and a new installation yields
		// true.
		return !context.isUpdateInstallation();
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (FormEnvironment)objArr[1]));
	}
}
