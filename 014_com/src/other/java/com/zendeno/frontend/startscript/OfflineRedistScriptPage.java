/*
 * Writes an offline start script that can be moved to another machine together with a sibling
 * zendeno_redist directory. Agent and boot class path arguments in the script are rewritten to
 * paths relative to the directory the script runs in, and the library-path variable is set to that
 * directory. After the base class writes the script, writeScript fills the directory with the
 * saved session config, the non-executable files of the resolved install directory and the agent
 * jar.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.io.FileUtils;
import com.zendeno.attach.AttachPaths;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProcessLauncher;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;
import com.zendeno.frontend.wizard.integration.setup.RedistPanel;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

public class OfflineRedistScriptPage extends AbstractStartScriptPage {
    private static final String REDIST_DIR = "zendeno_redist";

    private RedistPanel redistPanel;

    public OfflineRedistScriptPage(String name) {
        super(name);
    }

    @Override
    public void setSession(WizardContext context) {
        super.setSession(context);
        this.redistPanel = new RedistPanel(context);
        // Page order: session, redistribution options, output directory, summary, final page.
        this.subItems = new WizardPage[] { this.sessionPanel, this.redistPanel, this.outputDirChooser, this.documentStyles, this.startScriptSetup };
    }

    @Override
    protected void applyAgentOptions(String[] parts, ProcessLauncher.JvmLookup jvmLookup) {
        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            if (part.startsWith("-Xrunjprofiler") || part.startsWith("-agentpath")) {
                // Paths are relative to the directory the script runs in, for example
                // "zendeno_redist/config.xml" with a "/" separator; unlike the plain offline
                // page, every agent argument is rewritten, not just the first.
                parts[i] = parts[i] + ",offline,id=" + this.session2.getKey() + ",config=" + REDIST_DIR + this.jvmInstall.getFileSeparator() + "config.xml";
            } else if (part.startsWith("-Xbootclasspath/a:")) {
                // The whole boot class path entry is replaced, so it holds only the relative
                // agent.jar path afterwards.
                parts[i] = "-Xbootclasspath/a:" + REDIST_DIR + this.jvmInstall.getFileSeparator() + "agent.jar";
            }
        }
    }

    @Override
    protected void describeLocalConfig(DefaultStyledDocument buf) {
        appendStyled(buf, "\n\nFor offline profiling, a start script named ", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, this.scriptFile.getName(), ConsoleSummaryPage.boldStyle);
        appendStyled(buf, " will be created in the output directory. Use this start script to start offline profiling.\n\n" +
                                   "The directory ", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, REDIST_DIR, ConsoleSummaryPage.boldStyle);
        appendStyled(buf, " in the output directory contains all necessary files for the profiling agent as well as the profiling settings for the " +
                                   "selected session." +
                                   "It must be distributed along with the start script in the same relative location.\n\n", ConsoleSummaryPage.normalStyle);
    }

    @Override
    protected String getSessionTypeName() {
        return "application to offline";
    }

    @Override
    protected String buildInstallPath() {
        return "start_session_offline_";
    }

    @Override
    protected SessionConfig prepareSession(SessionConfig selectedSession) {
        // No converted session is made, so accepts hands null to applySession.
        return null;
    }

    @Override
    protected String buildCommand(ProcessLauncher.JvmLookup jvmLookup) throws ConfigurationException {
        // The library-path variable gets the relative redist directory, the same directory the
        // install files are copied into below.
        return REDIST_DIR;
    }

    @Override
    protected void writeScript(File scriptFile) {
        // The script is written first; the redist directory is filled afterwards, with the
        // script's parent taken as the output directory.
        super.writeScript(scriptFile);
        File outputDir = scriptFile.getParentFile();
        File redistDir = new File(outputDir, REDIST_DIR);
        File configFile = new File(redistDir, "config.xml");
        // The result of mkdir is not checked, so an existing directory is simply reused.
        redistDir.mkdir();
        ProfilerConfig.getInstance().save(this.session2, configFile);

        JreInstall jvmConfig = null;
        // A failed lookup leaves jvmConfig null, and that null is passed to resolveInstallDir
        // unchanged.
        try {
            jvmConfig = ProcessLauncher.findJvmConfig(this.session2);
        } catch (ConfigurationException ce) {
            // ignored
        }

        File installDir = FrontendApplication.getInstance().resolveInstallDir(jvmConfig);
        File[] children = installDir.listFiles();
        // listFiles returns null when the install directory is missing or unreadable; returning
        // here also skips the agent jar copy below.
        if (children == null) {
            return;
        }
        for (File file : children) {
            // The lower-cased name is also used as the target name, so "Native.DLL" is copied as
            // "native.dll".
            String name = file.getName().toLowerCase();
            // Launchers and scripts are left out; every other entry, subdirectories included, is
            // passed to FileUtils.copy.
            if (name.endsWith(".exe") || name.endsWith(".bat") || name.endsWith(".sh")) {
                continue;
            }
            File target = new File(redistDir, name);
            try {
                FileUtils.copy(file, target);
            } catch (IOException e) {
                // A failed copy is printed and the loop goes on to the next file.
                e.printStackTrace();
            }
        }

        // The agent jar keeps its own file name inside the redist directory.
        File agentJar = AttachPaths.getAgentJar();
        File targetAgentJar = new File(redistDir, agentJar.getName());
        try {
            FileUtils.copy(agentJar, targetAgentJar);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
