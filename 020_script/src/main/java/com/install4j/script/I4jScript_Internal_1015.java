/*
 * Yields the user's home directory from Util.getUserHome() as the value of this expression;
 * neither the context nor the invoking action affects it.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1015 extends Script {

	private static final long serialVersionUID = 1L;

	private Object eval(InstallerContext context, InstallAction invokingAction) throws Exception {
		return Util.getUserHome();
	}
	
	/**
	 * objArr must hold the context at index 0 and the action at index 1, or the casts throw.
	 */
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallAction)objArr[1]));
	}
}
