/*
 * Builds an offline profiling start script meant to be shipped together with a zendeno_redist
 * directory created beside it. The script's agent, boot class path and config references point
 * into that directory by relative path. After the base class writes the script, writeStartScript
 * fills the directory with the session settings, the agent library files and the attach library.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.io.FileUtil;
import com.zendeno.attach.AttachPaths;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.platform.AgentPlatform;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.StartCommandBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.frontend.integration.RedistSessionPage;
import com.zendeno.frontend.session.SessionConfigException;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

public class RedistScriptPage extends SessionScriptPage {
    /**
     * Used both in the script's relative paths and as the name of the folder created beside the
     * script, so the two always agree.
     */
    private static final String REDIST_DIR = "zendeno_redist";
    private RedistSessionPage redistPage;

    public RedistScriptPage(String title) {
        super(title);
    }

    @Override
    public void initScreens(SetupWizard wizard) {
        super.initScreens(wizard);
        redistPage = new RedistSessionPage(wizard);
        screens = new WizardScreen[]{remoteSession, redistPage, outputDirPage, summaryScreen, finishScreen};
    }

    @Override
    protected void adjustCommandLine(String[] commandLine, StartCommandBuilder.ScriptContext ctx) {
        for (int i = 0; i < commandLine.length; i++) {
            // This loop does not stop at the first match, so every agent option and every boot
            // class path entry is rewritten.
            if (commandLine[i].startsWith("-Xrunjprofiler") || commandLine[i].startsWith("-agentpath")) {
                // The config path is relative, so the script works only when started from a
                // directory holding zendeno_redist.
                commandLine[i] += ",offline,id=" + session.getId() + ",config=" + REDIST_DIR + scriptPlatform.getFileSeparator() + "zendeno_config.xml";
            }
            else if (commandLine[i].startsWith("-Xbootclasspath/a:")) {
                // The boot class path is replaced wholesale, so it no longer names an installation
                // path; with a / separator it becomes -Xbootclasspath/a:zendeno_redist/agent.jar.
                commandLine[i] = "-Xbootclasspath/a:" + REDIST_DIR + scriptPlatform.getFileSeparator() + "agent.jar";
            }
        }
    }

    @Override
    protected void appendScriptNotice(DefaultStyledDocument doc) {
        appendHtml(doc, FrontendMessages.buildHtml("appserver.start.script.redist.notice", "<p>For offline profiling, a start script named <b>{0,comment:file path}</b> " +
                " will be created in the output directory. Use this start script to start offline profiling." +
                "</p><p>The directory <b>{1,comment:directory name}</b> in the output directory contains all necessary " +
                "files for the profiling agent as well as the profiling settings for the selected session. " +
                "It must be distributed along with the start script in the same relative location.</p>")
                                    .format(startScriptFile.getName(), REDIST_DIR));
    }

    @Override
    protected String getConverterName() {
        return "application to offline";
    }

    @Override
    protected String getScriptPrefix() {
        return "start_session_offline_";
    }

    @Override
    protected AgentConfig createTargetSession(AgentConfig session) {
        return null;
    }

    @Override
    protected String getAgentPath(StartCommandBuilder.ScriptContext ctx) throws SessionConfigException {
        // Returns the relative directory name, so the classpath setup lines written by the base
        // class refer to the redist directory instead of the installation.
        return REDIST_DIR;
    }

    @Override
    protected void writeStartScript(File scriptFile) {
        super.writeStartScript(scriptFile);

        // The redist directory is resolved against the script's parent, so it lands in the chosen
        // output directory; the config file name matches the config= value written into the
        // script.
        File redist = getRedistDir(scriptFile);
        File configFile = new File(redist, "zendeno_config.xml");
        redist.mkdir();
        ConfigManager.getInstance().saveSession(session, configFile);
        AgentPlatform type = null;
        try {
            type = StartCommandBuilder.getPlatform(session);
        }
        catch (SessionConfigException e) {
            // ignore
        }
        File[] libEntries = FrontendApplication.getInstance().getAgentLibraryDirectory(type).listFiles();
        // listFiles yields null when the directory is missing or unreadable; returning here also
        // skips the attach library copy below.
        if (libEntries == null) {
            return;
        }
        for (File fl : libEntries) {
            String name = fl.getName().toLowerCase();
            // Launchers, shell and batch scripts and winhelper entries are left out; the
            // lowercased name is used both for this check and for the copy, so Agent.DLL is
            // written as agent.dll.
            if (!name.endsWith(".exe") && !name.endsWith(".bat") && !name.endsWith(".sh") && !name.startsWith("winhelper")) {
                File dst = new File(redist, name);
                try {
                    FileUtil.copyFile(fl, dst);
                }
                catch (IOException e) {
                    // A failed copy is only printed, so the remaining files are still copied.
                    e.printStackTrace();
                }
            }

        }
        File attachLibFile = AttachPaths.getAttachLibraryFile();
        File dstAttachLibFile = new File(redist, attachLibFile.getName());
        try {
            FileUtil.copyFile(attachLibFile, dstAttachLibFile);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getRedistDir(File scriptFile) {
        File parent = scriptFile.getParentFile();
        return new File(parent, REDIST_DIR);
    }

    @Override
    protected File getAgentDirectory(File scriptFile) {
        return getRedistDir(scriptFile);
    }
}
