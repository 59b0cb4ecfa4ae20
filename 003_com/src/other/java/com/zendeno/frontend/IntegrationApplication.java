/*
 * Interactive entry point that sets the VM startup parameters, launches itself as a CliApplication
 * and, in run, prepares the frontend for GUI use and shows a SetupWizard.
 */
package com.zendeno.frontend;

import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.cli.CliApplication;
import com.zendeno.frontend.wizard.SetupWizard;

public class IntegrationApplication extends CliApplication {

    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        launch(new IntegrationApplication(), args);
    }

    /**
     * No usage text is printed.
     */
    @Override
    protected void printUsage() {
    }

    @Override
    protected boolean isInteractive() {
        return true;
    }

    @Override
    protected void run() {
        FrontendApplication.initForGui();
        new SetupWizard(0, null).setVisible(true);
    }
}
