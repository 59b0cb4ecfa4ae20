/*
 * Builds a start script for a service-wrapper setup by reusing ServerStartScriptPage and adding a
 * step where the user picks the wrapper's conf file. buildCommand joins the chosen executable with
 * that config file, so initialize must have created locateConfigStep before a command is built.
 */
package com.zendeno.frontend.appserver.integration;

import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.frontend.appserver.wizard.FileLocatorPanel;

public class TanukiIntegration extends ServerStartScriptPage {

    /**
     * Created in initialize; its selected file feeds buildCommand.
     */
    protected FileLocatorPanel locateConfigStep;

    public TanukiIntegration(String name) {
        super(name);
    }

    @Override
    public void initialize(WizardContext context) {
        super.initialize(context);

        // The chooser only offers files with the conf extension.
        locateConfigStep = new FileLocatorPanel(context, new MultiFileFilter("conf", FrontendMessages.getMessage("file.type.service.wrapper.config.file")), "the config file", " in your " + getName() + " installation");
        // A fixed name, since the wizard classes here compare pages by getName().
        locateConfigStep.setName("locateTanukiConfigFile");

        // The config locator sits after the options chooser and before the port settings.
        steps = new WizardPage[] {
                remoteSettings,
                installPaths,
                filterSyncSettings(syncSettings),
                optionsChooser,
                locateConfigStep,
                filterPortSettings(portSettings), 
                scriptEditor,
                profilingOptions,
                };
    }

    /**
     * Chooser filter for the executable: the exe extension on Windows, and "*" elsewhere, where
     * executables carry no fixed extension.
     */
    @Override
    protected MultiFileFilter getBinPath() {
        return new MultiFileFilter(platform.isWindows() ? "exe" : "*", FrontendMessages.getMessage("file.type.executable.files"));
    }

    @Override
    protected String getExecutableName() {
        return "the executable";
    }

    @Override
    protected String getScriptName() {
        return "start_with_zendeno";
    }

    @Override
    protected String getJvmOptionsVarName() {
        return null;
    }

    /**
     * Builds the launch line relative to the executable's folder; on Unix-like systems the current
     * directory is not searched, hence the "./" prefix. Example: an executable named wrapper on
     * Linux gives ./wrapper, followed by the options that appendWrapperOptions derives from the
     * chosen config file and the executable.
     */
    @Override
    protected String buildCommand() {
        StringBuffer result = new StringBuffer();
        if (!platform.isWindows())
            result.append("./");
        result.append(executableFile.getName());
        appendWrapperOptions(result, locateConfigStep.getSelectedFile(), executableFile);
        return result.toString();
    }

    @Override
    protected boolean supportsLocalAttach() {
        return true;
    }

}
