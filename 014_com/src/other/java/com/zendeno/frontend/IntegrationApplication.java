/*
 * Checks the Java version, starts the headless frontend, then starts a WizardContext; command-line
 * arguments are ignored.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.integration.WizardContext;

public class IntegrationApplication {
	public static void main(String[] args) {
		FrontendApplication.checkJavaVersion();
		FrontendApplication.startHeadlessApplication();
		new WizardContext(0, null).start();
	}
}
