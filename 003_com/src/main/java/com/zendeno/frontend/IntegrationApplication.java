package com.zendeno.frontend;

import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.cli.ConsoleTool;
import com.zendeno.frontend.wizard.SetupWizard;

public class IntegrationApplication extends ConsoleTool {

    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        run(new IntegrationApplication(), args);
    }

    @Override
    protected void printUsage() {
    }

    @Override
    protected boolean allowsEmptyArgs() {
        return true;
    }

    /**
     * Runs the setup wizard after the frontend has been initialized. No arguments are needed,
     * since empty args are allowed.
     */
    @Override
    protected void execute() throws UserCanceledException {
        FrontendApplication.initialize();
        new SetupWizard(0, null).start();
    }
}
