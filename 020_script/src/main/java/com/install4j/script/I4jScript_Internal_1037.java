/*
 * A condition that is true only when the installer variable for additional VM options has been
 * set.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1037 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context) throws Exception {
		// Only presence matters: any non-null value, whatever it contains, yields true.
		if (context.getVariable("zendeno.additionalVmOptions") != null) {
			return true;
		} else {
			return false;
		}
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0]));
	}
}
