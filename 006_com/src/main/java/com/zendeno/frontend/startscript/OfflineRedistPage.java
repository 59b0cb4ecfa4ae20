/*
 * Writes an offline-profiling start script together with a zendeno_redist directory beside it. The
 * directory holds the session settings, the agent support files and the agent jar.
 * applyAgentOptions points the agent and boot class path arguments into that directory, and
 * buildAgentArgs puts the directory itself on the library path. generateScript fills the directory
 * after the base class has written the script. resolveBinDir returns null, so the command step
 * receives no launch session.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.io.FileUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.JvmLauncher;
import com.zendeno.frontend.ProfilingSetup;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.RedistributionStep;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.export.JreInstall;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

/**
 * Offline variant whose script references a zendeno_redist directory next to it, so script and
 * directory can be moved together.
 */
public class OfflineRedistPage extends SessionScriptPage {
    /**
     * Used as a relative path in the generated options, so it resolves against the working
     * directory the script is started from.
     */
    private final static String redistDirName = "zendeno_redist";
    /**
     * Inserted in the page list between the session chooser and the output directory page.
     */
    private RedistributionStep redistOptions;

    public OfflineRedistPage(String id) {
        super(id);
    }

    @Override
    public void setWizard(WizardContext wizardContext) {
        super.setWizard(wizardContext);
        redistOptions = new RedistributionStep(wizardContext);
        subTypes = new WizardPage[] {
                sessionChooser,
                redistOptions,
                outputDirChooser,
                documentStyles,
                commandStep
        };
    }

    @Override
    protected void applyAgentOptions(String[] launchCommand, ProfilingSetup profilingSteup) {
        for (int i = 0; i < launchCommand.length; i++) {
            String s = launchCommand[i];
            // Unlike the non-redistributable variant, every matching agent argument is rewritten,
            // with offline mode, session id and zendeno_redist/config.xml appended.
            if (s.startsWith("-Xrunjprofiler") || s.startsWith("-agentpath")) {
                launchCommand[i] = s + ",offline,id=" + session.getId() + ",config=" +
                        redistDirName + platform.getFileSeparator() + "config.xml";
            } else if (s.startsWith("-Xbootclasspath/a:")) {
                // Any existing boot class path value is replaced by agent.jar inside the redist
                // directory.
                launchCommand[i] = "-Xbootclasspath/a:" + redistDirName + platform.getFileSeparator() + "agent.jar";
            }
        }
    }

    @Override
    protected void describeLocalConfigCopy(DefaultStyledDocument doc) {
        appendText(doc, "\n\nFor offline profiling, a start script named ", SummaryStep.PLAIN_STYLE);
        appendText(doc, startScript.getName(), SummaryStep.BOLD_STYLE);
        appendText(doc, " will be created in the output directory." +
                " Use this start script to start offline profiling.\n\n" +
                "The directory ", SummaryStep.PLAIN_STYLE);
        appendText(doc, redistDirName, SummaryStep.BOLD_STYLE);
        appendText(doc, " in the output directory contains all necessary files for the profiling agent as well as the profiling settings" +
                " for the selected session." +
                "It must be distributed along with the start script in the same relative location.\n\n", SummaryStep.PLAIN_STYLE);
    }

    @Override
    protected String targetDescription() {
        return "application to offline";
    }

    @Override
    protected String resolveAgentPath() {
        return "start_session_offline_";
    }

    @Override
    protected Session resolveBinDir() {
        return null;
    }

    @Override
    protected String buildAgentArgs(ProfilingSetup setup) throws ConfigurationException {
        // The library path variable gets only the redist directory instead of the session's path
        // computed by the base class.
        return redistDirName;
    }

    @Override
    protected void generateScript(File startScriptFile) {
        // The base class writes the script first; if it fails on a configuration error it only
        // reports it, and the copying below still runs.
        super.generateScript(startScriptFile);
        File dir = startScriptFile.getParentFile();
        File redistDir = new File(dir, redistDirName);
        File path = new File(redistDir, "config.xml");
        // The result is not checked, so an existing directory is reused and its files are
        // overwritten by the copies.
        redistDir.mkdir();
        ConfigStore.getInstance().saveNode(session, path);
        JreInstall settings = null;
        try {
            settings = JvmLauncher.resolveJvm(session);
        } catch (ConfigurationException e) {
            // ignore
        }

        File directoryFor = FrontendApplication.getInstance().getDirectoryFor(settings);
        // listFiles returns null when the path is not a readable directory; returning then also
        // skips copying the agent jar.
        File[] files = directoryFor.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Files are copied under their lower-cased names, and executables and scripts are left
            // out.
            String fileName = file.getName().toLowerCase();
            if (fileName.endsWith(".exe") || fileName.endsWith(".bat") || fileName.endsWith(".sh")) {
                continue;
            }
            File dest = new File(redistDir, fileName);
            try {
                FileUtils.copyFile(file, dest);
            } catch (IOException e) {
                // A failed copy is printed and the loop continues with the next file.
                e.printStackTrace();
            }
        }
        // copy the agent jar into the redist directory
        File agentJar = FrontendApplication.getInstance().getAgentJar();
        File fileLocal = new File(redistDir, agentJar.getName());
        try {
            FileUtils.copyFile(agentJar, fileLocal);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
