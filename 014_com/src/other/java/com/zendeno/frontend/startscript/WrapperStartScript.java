/*
 * Handles servers launched through a service wrapper executable. Besides the executable, the user
 * picks the wrapper's .conf file on an extra page, and the launch command runs the executable with
 * options derived from that config file. getVmOptionsVar returns null for this integration.
 */
package com.zendeno.frontend.startscript;

import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.wizard.setup.ConfigFileLocatorPage;

public class WrapperStartScript extends ServerStartScriptPage {
    protected ConfigFileLocatorPage configFileChooser;


    public WrapperStartScript(String name) {
        super(name);
    }

    @Override
    public void setSession(WizardContext session) {
        super.setSession(session);

        configFileChooser = new ConfigFileLocatorPage(session, new MultiFileFilter("conf", "Service wrapper config file"),
                "the config file", " in your " + getName() + " installation");
        configFileChooser.setName("locateTanukiConfigFile");

        // The config file chooser comes right after autoStart and before the port page.
        subItems = new WizardPage[] { remoteSetup, localSetup, wrapPage(configSetup), autoStart, configFileChooser, wrapPage(portSetup), documentStyles, startScriptSetup };
    }

    @Override
    protected MultiFileFilter getExecutableFilter() {
        // On Windows only .exe files are offered; elsewhere the filter takes any file.
        return new MultiFileFilter(jvmInstall.isWindows() ? "exe" : "*", "Executable files");
    }

    @Override
    protected String getMainFileName() {
        return "the executable";
    }

    @Override
    protected String getScriptName() {
        return "start_with_zendeno";
    }

    @Override
    protected String getVmOptionsVar() {
        return null;
    }

    @Override
    protected String getLaunchCommand() {
        StringBuffer buf = new StringBuffer();
        if (!jvmInstall.isWindows()) {
            // Outside Windows the executable runs from the current directory, e.g. ./wrapper
            // followed by the wrapper options.
            buf.append("./");
        }
        buf.append(configFile.getName());
        // configFileChooser is created in setSession, so that method must run before a launch
        // command is built.
        appendWrapperOptions(buf, configFileChooser.getSelectedFile(), configFile);
        return buf.toString();
    }

    @Override
    protected boolean supportsDirectInvocation() {
        return true;
    }
}
