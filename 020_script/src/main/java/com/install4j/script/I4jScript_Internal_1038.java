/*
 * A condition that passes when the licenseValid variable is not true.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1038 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context) throws Exception {
		// Negates getBooleanVariable, so a false licenseValid yields true and a true one yields
		// false.
		return !context.getBooleanVariable("licenseValid");
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0]));
	}
}
