/*
 * Console entry point that checks the Java version, sets up console mode, resolves the binary
 * directories, and then starts a WizardContext created with 0.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.integration.WizardContext;

public class IntegrationApplication
{
    public static void main(String[] args)
    {
        FrontendApplication.checkJavaVersion();
        FrontendApplication.initForConsole();
        FrontendApplication.getInstance().resolveBinDirectories();

        new WizardContext(0).start3();
    }
}
