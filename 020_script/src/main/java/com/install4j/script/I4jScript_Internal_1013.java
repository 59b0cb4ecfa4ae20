/*
 * Supplies a fallback string: the second argument is passed through when it is present, and null
 * is replaced by "en", so the result is never null.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1013 extends Script {

	private static final long serialVersionUID = 1L;

	private String eval(InstallerContext context, String now) throws Exception {
		if (now != null) {
			return now;
		} else {
			return "en";
		}
	}
	
	/**
	 * objArr[0] must be the InstallerContext and objArr[1] a String or null.
	 */
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (String)objArr[1]));
	}
}
