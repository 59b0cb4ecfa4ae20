/*
 * Sets up the wizard path for a server that runs under a service wrapper. init adds a step that
 * asks for the wrapper's ".conf" file, and buildCommandLine joins the chosen executable with that
 * file. The other overrides give the inherited ServerStep logic its executable filter, its labels
 * and "start_with_zendeno" as the default name.
 */
package com.zendeno.frontend.integration.server;

import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.core.IntegrationStep;
import com.zendeno.frontend.integration.core.IntegrationWizard;
import com.zendeno.frontend.integration.core.wizard.FileLocationStep;

public class TanukiWrapperStep extends ServerStep
{
    protected FileLocationStep configFileStep;

    public TanukiWrapperStep(String className)
    {
        super(className);
    }

    @Override
    public void init(IntegrationWizard wizard)
    {
        super.init(wizard);

        // buildCommandLine reads back the file chosen in this step, so the step must stay in the
        // steps array below.
        configFileStep = new FileLocationStep(wizard, new MultiFileFilter("conf", FrontendMessages.getMessage("file.type.service.wrapper.config.file")),
                "the config file", " in your " + getDisplayName() + " installation");
        configFileStep.setName("locateTanukiConfigFile");

        steps = new IntegrationStep[] {
                defaultStep,
                nameStep,
                stepFor(configNameStep),
                wrapperStep,
                configFileStep,
                stepFor(locateStep),
                serverStep,
                sessionStep
        };
    }

    @Override
    protected MultiFileFilter executableFilter()
    {
        // On Windows the filter offers only ".exe" files. Elsewhere the "*" pattern lets the user
        // pick executables that have no extension.
        return new MultiFileFilter(platform.isWindows() ? "exe" : "*", FrontendMessages.getMessage("file.type.executable.files"));
    }

    @Override
    protected String targetDescription()
    {
        return "the executable";
    }

    @Override
    protected String defaultName()
    {
        return "start_with_zendeno";
    }

    @Override
    protected String defaultValue()
    {
        return null;
    }

    @Override
    protected String buildCommandLine()
    {
        StringBuffer commandBuffer = new StringBuffer();
        // Other shells need "./" to run a file in the current directory. An executable named
        // "wrapper" therefore starts as "./wrapper", and appendCommand then adds the config file
        // part.
        if (!platform.isWindows()) {
            commandBuffer.append("./");
        }

        commandBuffer.append(executable.getName());
        appendCommand(commandBuffer, configFileStep.getFile(), executable);
        return commandBuffer.toString();
    }

    @Override
    protected boolean allowsDirectLaunch()
    {
        return true;
    }
}
