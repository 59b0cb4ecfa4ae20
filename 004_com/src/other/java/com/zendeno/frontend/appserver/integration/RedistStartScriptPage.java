/*
 * Builds an offline start script whose agent files and settings are referenced relative to a
 * redistribution directory named by redistDirName, which sits beside the script. writeStartScript
 * first lets the base class write the script. It then creates that directory and exports the
 * session's settings into it as zendeno_config.xml. Next it copies the agent library directory for
 * the session's JRE, leaving out .exe, .bat and .sh files, and finally the agent jar. patchJvmArgs
 * points the agent and boot class path arguments at these relative paths, and getOptionsString
 * makes the path variable name the same directory.
 */
package com.zendeno.frontend.appserver.integration;

import com.welneria.framework.io.FileUtils;
import com.zendeno.attach.AgentJar;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.jvm.Jre;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionUtils;
import com.zendeno.frontend.settings.FrontendException;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.frontend.appserver.wizard.RedistributionPage;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

public class RedistStartScriptPage extends AbstractStartScriptPage {
    private static final String redistDirName = "zendeno_redist";

    private RedistributionPage redistPanel;

    public RedistStartScriptPage(String name) {
        super(name);
    }

    @Override
    public void initialize(WizardContext context) {
        super.initialize(context);
        redistPanel = new RedistributionPage(context);
        steps = new WizardPage[]{
                sessionChooser, redistPanel, outputDirChooser, scriptEditor, profilingOptions
        };
    }

    @Override
    protected void patchJvmArgs(String[] jvmArgs, SessionUtils.StartCommandOptions options) {
        for (int i=0; i<jvmArgs.length; i++) {
            if (jvmArgs[i].startsWith("-Xrunjprofiler") || jvmArgs[i].startsWith("-agentpath")) {
                // Unlike the other variants this loop does not break, so every agent argument and
                // every boot class path append is rewritten; the config path is the directory
                // name, the platform path separator and zendeno_config.xml.
                jvmArgs[i] += ",offline,id=" + session.getId() + ",config=" + redistDirName +
                        platform.getPathSeparator() + "zendeno_config.xml";
            } else if (jvmArgs[i].startsWith("-Xbootclasspath/a:")) {
                jvmArgs[i] = "-Xbootclasspath/a:" + redistDirName + platform.getPathSeparator() +
                        "agent.jar";
            }
        }
    }

    @Override
    protected void countTrailingNewlines(DefaultStyledDocument doc) {
        appendHtml(doc, FrontendMessages.buildHtml("appserver.start.script.redist.notice",
                "<p>For offline profiling, a start script named <b>{0,comment:file path}</b> " +
                " will be created in the output directory. " +
                "Use this start script to start offline profiling.</p>" +
                "<p>The directory <b>{1,comment:directory name}</b> in the output directory " +
                "contains all necessary files for the profiling agent as well as the " +
                "profiling settings for the selected session." +
                "It must be distributed along with the start script in the same relative location.</p>").
                format(startScript.getName(), redistDirName));
    }

    @Override
    protected String getSessionTypeName() {
        return "application to offline";
    }

    @Override
    protected String getBinPath() {
        return "start_session_offline_";
    }

    @Override
    protected SessionConfig prepareSession(SessionConfig session) {
        return null;
    }

    @Override
    protected String getOptionsString(SessionUtils.StartCommandOptions options) throws FrontendException {
        // Gives the relative directory name instead of the session's path value, so the path
        // assignment points at the copied library files.
        return redistDirName;
    }

    @Override
    protected void writeStartScript(File outputFile) {
        // The base writes the script first, and the files below are still produced even if the
        // base reported a configuration error and cancelled the wizard.
        super.writeStartScript(outputFile);
        File parentDir = outputFile.getParentFile();
        File redistDir = new File(parentDir, redistDirName);
        File privateConfigFile = new File(redistDir, "zendeno_config.xml");
        // The result of mkdir is ignored, so an existing directory is reused.
        redistDir.mkdir();

        ConfigManager.getInstance().exportSessionToFile(session, privateConfigFile);

        // If the session's JRE cannot be determined, targetJre stays null and is passed on as
        // null.
        Jre targetJre = null;
        try {
            targetJre = SessionUtils.getJre(session);
        } catch (FrontendException e) {
            // ignore
        }
        File[] libJars = FrontendApplication.getInstance().getAgentLibraryDirectory(targetJre).listFiles();
        // listFiles returns null when the path is not a readable directory; the method then
        // returns early, so the agent jar is not copied either.
        if (libJars == null)
            return;

        for (File libJar: libJars) {
            // The name is lowercased both for the filter and for the destination, so the copies
            // carry lowercase names.
            String name = libJar.getName().toLowerCase();
            if (!name.endsWith(".exe") && !name.endsWith(".bat") && !name.endsWith(".sh")) {
                File destFile = new File(redistDir, name);

                try {
                    FileUtils.copyFile(libJar, destFile);
                } catch (IOException e1) {
                    // A failed copy is only printed, and the loop goes on with the next file.
                    e1.printStackTrace();
                }
            }
        }

        File agentJar = AgentJar.getFile();
        File agentJarTarget = new File(redistDir, agentJar.getName());
        try {
            FileUtils.copyFile(agentJar, agentJarTarget);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
