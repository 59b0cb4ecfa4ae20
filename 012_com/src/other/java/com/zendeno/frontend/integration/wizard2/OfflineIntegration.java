/*
 * Sets up offline profiling from a local session. The wizard pages include an offline options page
 * and leave out the startup mode. No local session config is created. Agent JVM arguments are
 * rewritten to offline mode, with the id and a config path inside a redist directory, and the boot
 * class path is pointed at the agent jar there. copyRedistFiles fills that directory with the
 * session config, the platform files other than executables and scripts, and the agent jar. The
 * start script and the redist directory must keep their relative location.
 */
package com.zendeno.frontend.integration.wizard2;

import com.app.core.io.FileUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.LaunchCommandBuilder;
import com.zendeno.frontend.core.AppServices;
import com.zendeno.frontend.core.JvmConfigException;
import com.zendeno.frontend.core.jvm.JvmConfig;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.core.integration.appserver.wizard.OfflineOptionsPage;

import java.io.File;
import java.io.IOException;

import javax.swing.text.DefaultStyledDocument;

public class OfflineIntegration extends LocalSessionIntegration {
    private static final String REDIST_DIR_NAME = "zendeno_redist";

    /**
     * Offline options page created in initialize and placed second in the page list.
     */
    private OfflineOptionsPage configFiles;

    public OfflineIntegration(String name) {
        super(name);
    }

    public void initialize(WizardDialog parentComponent) {
        super.initialize(parentComponent);

        configFiles = new OfflineOptionsPage(parentComponent);
        // The inherited startup mode page is discarded and left out of the page list.
        startupMode = null;

        this.items = new IntegrationItem[] {
            typePage, configFiles, sessionPage, summaryPage, sessionSettings
        };
    }

    protected void patchJvmArguments(String[] jvmArgs) {
        String agentLibPrefix = "-Xrunjprofiler";
        String agentLibPrefix2 = "-agentlib";
        String bootClassPrefix = "-Xbootclasspath/a:";

        for (int i = 0; i < jvmArgs.length; ++i) {
            String arg = jvmArgs[i];

            if (arg.startsWith(agentLibPrefix) || arg.startsWith(agentLibPrefix2)) {
                // Every matching agent argument gets the suffix, not just the first. For example
                // "-agentlib:jprofilerti" becomes
                // "-agentlib:jprofilerti,offline,id=<id>,config=zendeno_redist/config.xml" on a
                // "/" separator.
                jvmArgs[i] = arg + ",offline,id=" + session.getId() + ",config="
                             + REDIST_DIR_NAME + os.getFileSeparator() + "config.xml";
            } else if (arg.startsWith(bootClassPrefix)) {
                // The whole boot class path argument is replaced by a relative path such as
                // "-Xbootclasspath/a:zendeno_redist/agent.jar", which points at the jar copied by
                // copyRedistFiles.
                jvmArgs[i] = bootClassPrefix + REDIST_DIR_NAME + os.getFileSeparator()
                             + "agent.jar";
            }
        }
    }

    protected void appendDetails(DefaultStyledDocument document) {
        appendText(document, "\n\nFor offline profiling, a start script named ",
                          DocumentStyles.NORMAL);
        appendText(document, startScript.getName(), DocumentStyles.BOLD);
        appendText(document, " will be created in the output directory. Use this start script to "
                          + "start offline profiling.\n\nThe directory ", DocumentStyles.NORMAL);
        appendText(document, REDIST_DIR_NAME, DocumentStyles.BOLD);
        // Explains that the redist directory must travel with the start script, matching the
        // relative paths written by patchJvmArguments.
        appendText(document, " in the output directory contains all necessary files for the "
                          + "profiling agent as well as the profiling settings for the selected "
                          + "session.It must be distributed along with the start script in the same "
                          + "relative location.\n\n", DocumentStyles.NORMAL);
    }

    protected String getTypeName() {
        return "local to offline";
    }

    protected String getSessionPrefix() {
        return "start_session_offline_";
    }

    /**
     * Returns null, so no local session config is created for offline profiling.
     */
    protected SessionConfig2 createSessionConfig() {
        // no local session!
        return null;
    }

    /**
     * Always the fixed directory name, whatever JVM is passed, so the relative paths in the JVM
     * arguments match the directory that is created.
     */
    protected String getRedistDirName(JvmConfig jvm) throws JvmConfigException {
        // we ignore the jvm argument here
        return REDIST_DIR_NAME;
    }

    protected void copyRedistFiles(File outputDir) {
        super.copyRedistFiles(outputDir);

        // The redist directory is created in the parent of outputDir, not inside it; mkdir's
        // result is not checked, and an existing directory is simply reused.
        File dir = new File(outputDir.getParentFile(), REDIST_DIR_NAME);
        File configFile = new File(dir, "config.xml");

        dir.mkdir();

        // Writes the settings of the session being profiled as config.xml, the file named in the
        // offline agent argument.
        AppServices.getInstance().writeConfig(session, configFile);

        JvmConfig jvm = null;

        // If the JVM cannot be determined, jvm stays null and is still passed to getPlatformDir.
        try {
            jvm = LaunchCommandBuilder.jvmFor(session);
        } catch (JvmConfigException e) {}
        
        File[] files = FrontendApplication.getInstance().getPlatformDir(jvm).listFiles();

        // listFiles returns null when the platform directory is missing or cannot be read; the
        // method then returns early, and the agent jar is not copied either.
        if (files == null) {
            return;
        }

        for (File file : files) {
            // The lowercased name is also used for the copy, so copied files get lowercase names.
            String name = file.getName().toLowerCase();

            // Executables and shell or batch scripts are not copied.
            if ((name.endsWith(".exe")) || (name.endsWith(".bat")) || (name.endsWith(".sh"))) {
                continue;
            }

            File copy = new File(dir, name);

            try {
                FileUtils.copyFile(file, copy);
            } catch (IOException ex) {
                // A failed copy is only printed; the loop goes on with the next file.
                ex.printStackTrace();
            }
        }

        // The agent jar keeps its own file name in the redist directory.
        File jar = FrontendApplication.getInstance().getAgentJar();
        File copy = new File(dir, jar.getName());

        try {
            FileUtils.copyFile(jar, copy);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
