/*
 * Prepares installer state before later steps. Components flagged as downloaded are deselected.
 * Four boolean option variables then get default values only if they are unset. Each of the four
 * is registered as a response file variable.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.util.Collection;

public class I4jScript_Internal_1014 extends Script {

	private static final long serialVersionUID = 1L;

	private boolean eval(InstallerContext context, InstallAction invokingAction) throws Exception {

        // The raw cast only retypes the collection returned by getInstallationComponents().
        // setSelected(false) runs only for components whose isDownloaded() is true; the others
        // keep their selection.
        for (InstallationComponentSetup installationComponentSetup : (Collection<InstallationComponentSetup>) (Collection) context.getInstallationComponents()) {
            if (installationComponentSetup.isDownloaded()) {
                installationComponentSetup.setSelected(false);
            }
        }

		// The null check keeps any value already stored, so an earlier FALSE stays FALSE. Only a
		// null variable gets its default: true here and for both file associations, false for
		// addToDockAction.
		if (context.getVariable("createDesktopLinkAction") == null) {
			context.setVariable("createDesktopLinkAction", Boolean.TRUE);
		}
		// Registration runs whether or not the default above was applied.
		context.registerResponseFileVariable("createDesktopLinkAction");

		if (context.getVariable("addToDockAction") == null) {
			context.setVariable("addToDockAction", Boolean.FALSE);
		}
		context.registerResponseFileVariable("addToDockAction");

		if (context.getVariable("createFileAssociation") == null) {
			context.setVariable("createFileAssociation", Boolean.TRUE);
		}
		context.registerResponseFileVariable("createFileAssociation");

		if (context.getVariable("createHprofFileAssociation") == null) {
			context.setVariable("createHprofFileAssociation", Boolean.TRUE);
		}
		context.registerResponseFileVariable("createHprofFileAssociation");

		// Returns true unconditionally; a failure can surface only as a thrown exception.
		return true;
	}
	
	protected Object evaluate(Object[] objArr) throws Exception {
		return PrimitiveWrapper.wrap(
			eval( (InstallerContext)objArr[0], (InstallAction)objArr[1]));
	}
}
