/*
 * A file filter that rejects files whose path ends in .vmoptions and accepts every other file.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_1033 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallAction invokingAction, File item) throws Exception {
		// The suffix test is case-sensitive and uses the whole path. So "app.vmoptions" is
		// rejected, while "app.VMOPTIONS" and "app.vmoptions.bak" are accepted.
		return !item.getPath().endsWith(".vmoptions");
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallAction)objArr[1], (File)objArr[2]));
	}
}
