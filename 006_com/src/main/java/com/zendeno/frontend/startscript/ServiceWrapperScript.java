/*
 * Wizard variant for servers run through a service wrapper executable. On top of the inherited
 * pages it adds a page for the wrapper's .conf file. The launch command is the executable name
 * plus wrapper options taken from that file. Sessions attach remotely, and no options variable is
 * used.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.gui.ExtensionFileFilter;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.FilteredFileLocatorPage;

import javax.swing.filechooser.FileFilter;

public class ServiceWrapperScript extends InstallerScriptPage {
    protected FilteredFileLocatorPage wrapperConfigChooser;

    public ServiceWrapperScript(String dir) {
        super(dir);
    }

    @Override
    public void setWizard(WizardContext context) {
        super.setWizard(context);

        wrapperConfigChooser = new FilteredFileLocatorPage(context, new ExtensionFileFilter("conf", "Service wrapper config file"), "the config file",
                " in your " + getName() + " installation");
        wrapperConfigChooser.setName("locateTanukiConfigFile");

        subTypes = new WizardPage[]{hostStep, installationStep, filterConfigStep(configStep), serverPathChooser, wrapperConfigChooser, filterPortStep(portStep),
                documentStyles, commandStep};
    }

    @Override
    protected FileFilter resolveBinDir() {
        // File filter for choosing the executable: .exe files on Windows, the "*" pattern on other
        // systems.
        return new ExtensionFileFilter(platform.isWindows() ? "exe" : "*", "Executable files");
    }

    @Override
    protected String executableName() {
        return "the executable";
    }

    @Override
    protected String resolveAgentPath() {
        return "start_with_zendeno";
    }

    @Override
    protected String optionsVarName() {
        return null;
    }

    @Override
    protected String buildLaunchCommand() {
        // For example, on Unix with installDir named wrapper the command starts ./wrapper,
        // followed by whatever appendWrapperOptions adds from the selected .conf file and
        // installDir.
        StringBuffer cmd = new StringBuffer();
        if (!platform.isWindows()) {
            cmd.append("./");
        }
        cmd.append(installDir.getName());
        appendWrapperOptions(cmd, wrapperConfigChooser.getSelectedFile(), installDir);
        return cmd.toString();
    }

    @Override
    protected boolean isRemoteAttach() {
        return true;
    }
}
