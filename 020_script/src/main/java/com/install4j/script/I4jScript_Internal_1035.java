/*
 * Adds to the installer's class path the main jar under bin and each jar found directly in the
 * content directory's lib folder, then returns true.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_1035 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallAction invokingAction) throws Exception {
		// put the main jar and all jars from lib on the installer class path
		context.addToClassPath(new File(context.getContentDirectory(), "bin/zendeno.jar"));

        // listFiles is not recursive, so jars in subfolders of lib are not added.
        File[] files = new File(context.getContentDirectory(), "lib").listFiles();
        // listFiles returns null when lib is missing or cannot be listed; the loop is then skipped
        // and only the main jar has been added.
        if (files != null) {
            for (File file : files) {
                // The suffix match is case-sensitive, so a file ending in .JAR is skipped.
                if (file.getName().endsWith(".jar")) {
                    context.addToClassPath(file);
                }
            }
        }

        return true;
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallAction)objArr[1]));
	}
}
