/*
 * Builds on the offline conversion so the result can be moved elsewhere. After the base class
 * writes the start script, writeScript fills a zendeno_redist directory next to it, and the
 * overrides make the script refer to that directory only by relative paths. The base writeScript
 * calls getWorkDirectory and getLibraryPath while it builds the launch configuration and the
 * environment lines. As a result, the agent arguments, the boot class path and the library path
 * all point inside zendeno_redist.
 */
package com.zendeno.frontend.appserver.config;

import com.welneria.framework.io.FileUtils;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ProcessLauncher2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.integration.wizard.RedistOptionsPage;
import com.zendeno.frontend.panels.FrontendException;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings3.Jre;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

/**
 * Writes a start script plus a zendeno_redist directory beside it holding the session config,
 * the files resolved for the session's JVM and the agent jar.
 */
public class ConvertToRedistributed extends StartScriptWizard {
    /**
     * Used both as the directory name on disk and as the relative prefix written into the script,
     * so the two always match.
     */
    private static final String REDIST_DIR_NAME = "zendeno_redist";

    private RedistOptionsPage redistOptions;

    public ConvertToRedistributed(String key) {
        super(key);
    }

    @Override
    public void setProject(IntegrationWizard wizard) {
        super.setProject(wizard);
        redistOptions = new RedistOptionsPage(wizard);
        components = new ConfigFileUtil[]{sessionChooser, redistOptions, outputDirChooser, textStyles, sessionHelper};
    }

    @Override
    protected void patchJvmArgs(String[] args, ProcessLauncher2.LaunchConfig launchConfig) {
        // Unlike the offline variant, every matching argument is patched. The paths are relative,
        // e.g. config=zendeno_redist/zendeno_config.xml on Unix, so they resolve against the
        // current directory of the started process.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-Xrunjprofiler") || args[i].startsWith("-agentpath")) {
                args[i] += ",offline,id=" + session.getKey() + ",config=" + REDIST_DIR_NAME + serverType.fileSeparator() +
                        "zendeno_config.xml";
            } else if (args[i].startsWith("-Xbootclasspath/a:")) {
                // The whole boot class path is replaced by the agent jar inside zendeno_redist.
                args[i] = "-Xbootclasspath/a:" + REDIST_DIR_NAME + serverType.fileSeparator() + "agent.jar";
            }
        }
    }

    @Override
    protected void countTrailingNewlines(DefaultStyledDocument document) {
        appendMarkup(document, FrontendMessages.buildHtml("appserver.start.script.redist.notice", "<p>For offline " +
                "profiling, a start script named <b>{0,comment:file path}</b>  will be created in the output " +
                "directory. Use this start script to start offline profiling.</p>" +
                "<p>The directory <b>{1,comment:directory name}</b> in the output directory contains all necessary files for the profiling " +
                "agent as well as the profiling settings for the selected session." +
                "It must be distributed along with the start script in the same relative location.</p>").format(scriptFile.getName(), REDIST_DIR_NAME));
    }

    @Override
    protected String getSessionTypeName() {
        return "application to offline";
    }

    @Override
    protected String getScriptPrefix() {
        return "start_session_offline_";
    }

    @Override
    protected SessionConfig2 prepareSession(SessionConfig2 session) {
        return null;
    }

    @Override
    protected String getLibraryPath(ProcessLauncher2.LaunchConfig launchConfig) throws FrontendException {
        // Returned as a relative name, so for sessions with prefix commands the base class writes
        // library path lines that name zendeno_redist rather than an absolute path.
        return REDIST_DIR_NAME;
    }

    @Override
    protected void writeScript(File scriptFile) {
        // The script is written first through the base class, which calls getWorkDirectory and
        // getLibraryPath below.
        super.writeScript(scriptFile);
        File redistDir = getRedistDirectory(scriptFile);
        File configFile = new File(redistDir, "zendeno_config.xml");
        // The result of mkdir is not checked, so a directory that already exists is simply reused.
        redistDir.mkdir();
        ConfigManager.getInstance().exportSessionToFile(session, configFile);
        // If the JVM configuration cannot be resolved, the exception is dropped and jvm stays
        // null, and that null is passed to resolveFile as it is.
        Jre jvm = null;
        try {
            jvm = ProcessLauncher2.getJvmConfig(session);
        } catch (FrontendException ex) {
            // ignored
        }
        File[] files = FrontendApplication.getInstance().resolveFile(jvm).listFiles();
        // listFiles returns null when the resolved path is not a readable directory; in that case
        // neither the JVM files nor the agent jar are copied.
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File source = files[i];
            String fileName = source.getName().toLowerCase();
            // The check runs on the lower-cased name, so Setup.EXE is skipped as well as names
            // starting with winhelper.
            if (fileName.endsWith(".exe") || fileName.endsWith(".bat") || fileName.endsWith(".sh") || 
                    fileName.startsWith("winhelper")) {
                continue;
            }
            // The copy gets the lower-cased name, so libAgent.so is stored as libagent.so.
            File target = new File(redistDir, fileName);
            try {
                // A failed copy is only printed, and the loop goes on with the next file.
                FileUtils.copyFile(source, target);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // The agent jar is copied last, into the same directory, and keeps its own file name.
        File agentJar = ProfilerPaths.getAgentJar();
        File agentTarget = new File(redistDir, agentJar.getName());
        try {
            FileUtils.copyFile(agentJar, agentTarget);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private File getRedistDirectory(File scriptFile) {
        File parentDir = scriptFile.getParentFile();
        File redistDir = new File(parentDir, REDIST_DIR_NAME);
        return redistDir;
    }

    @Override
    protected File getWorkDirectory(File scriptFile) {
        // Makes the launch configuration built by the base writeScript use zendeno_redist as its
        // working directory.
        return getRedistDirectory(scriptFile);
    }

}
