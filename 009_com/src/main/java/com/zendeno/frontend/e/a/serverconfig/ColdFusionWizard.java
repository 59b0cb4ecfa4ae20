/*
 * Edits a JVM config file in place for server type 94 so that the server starts with the profiling
 * JVM arguments, then turns the result into a session configuration. The user picks the file on
 * the editor page. onValueChanged first previews the change on the summary page. In its
 * session-page branch it calls modifyJvmConfig, which backs up, rewrites and saves the lines.
 * Every type-specific switch here handles only type 94; other types throw or fall back to the base
 * behavior.
 */
package com.zendeno.frontend.e.a.serverconfig;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.setup.WizardContext;
import com.zendeno.frontend.appserver.setup.WizardPage;
import com.zendeno.model.SessionConfig;

import java.io.File;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;

public class ColdFusionWizard extends ConfigFileWizard {
    /**
     * Names offered as config files for type 94, returned as they are by getConfigFiles.
     */
    private static final String[] COLDFUSION_CONFIG = new String[] {"config"};

    public ColdFusionWizard(String mainTitle, Boolean longRunningJ2eeFlag) {
        super(mainTitle, longRunningJ2eeFlag);
    }

    @Override
    public String[] getConfigFiles() {
        switch (getServerType()) {
            case 94: return COLDFUSION_CONFIG;
            default: throw new IllegalArgumentException("Unknown type: " + getServerType());
        }
    }

    @Override
    public String getDefaultConfigFile() {
        switch (getServerType()) {
            // A relative default built from three segments joined with
            // platform.getPathSeparator(), ending in the JVM config file name.
            case 94: return "cfusion" + platform.getPathSeparator() + "bin" + platform.getPathSeparator() + "jvm.config";
            default: throw new IllegalArgumentException("Unknown type: " + getServerType());
        }
    }

    @Override
    public void init(WizardContext context) {
        super.init(context);
        // pageEditor is created in super.init, so that call must come first; the editor page sits
        // between the source step and the options step.
        pages = new WizardPage[] {
                startPage,
                introPage,
                createStep(sourcePage),
                pageEditor,
                createStep(optionsPage),
                summaryPage,
                sessionPage
        };
    }

    @Override
    public boolean onValueChanged(String id, String newPageName) {
        // Preview branch: fixes the input and output files from the editor's choice and builds the
        // "server on host" label before showModifyNotice reads these fields; nothing is written
        // yet.
        if (id.equals(summaryPage.getName()) && !newPageName.equals(sessionPage.getName())) {
            configFile = pageEditor.getFile();
            backupFile = resolveConfigFile(configFile);
            profilerCommand = getServerName() + " on " + getHostName();
            showModifyNotice();
        } else if (id.equals(sessionPage.getName()) && newPageName.equals(summaryPage.getName())) {
            // Writing happens only in this branch; a failed edit resets the editor page through
            // revertChanges.
            if (!modifyJvmConfig())
                revertChanges();

            // The start command points at the start script next to the edited file, and the label
            // is replaced by the name createConfig gives the session.
            SessionConfig sessionConfig = createConfig(profilerCommand, getStartCommand(), null);
            profilerCommand = sessionConfig.getName();
            sessionPage.setConfig(sessionConfig);
        }
        return super.onValueChanged(id, newPageName);
    }

    /**
     * Type 94 edits the file in place; other types get a "_zendeno" copy.
     */
    protected File resolveConfigFile(File configFile) {
        File result;
        switch (getServerType()) {
            case 94:
                result = configFile;
                break;
            default:
                result = getProfilingFile(configFile);
        }
        return result;
    }

    protected String getStartCommand() {
        String startCommand;
        switch (getServerType()) {
            case 94:
                // Quotes the whole path so spaces survive; e.g. a config file at
                // /srv/app/bin/jvm.config gives "/srv/app/bin/cfstart", quotes included, outside
                // Windows.
                startCommand = "\"" + configFile.getParent() + File.separator +
                                (platform.isWindows() ? "cfstart.bat" : "cfstart") + "\"";
                break;

            default:
                startCommand = null;
        }
        return startCommand;
    }

    @Override
    protected boolean isBackupNoticeNeeded() {
        // Only type 94 has a start command, so only it asks addCommand for the backup notice.
        return getStartCommand() != null;
    }

    private boolean modifyJvmConfig() {
        // For type 94 the output file is the input file, so the copy is taken before the original
        // is overwritten.
        backupConfigFile();

        LinkedList lines = readLines(configFile);
        // A null result means the file could not be read; nothing has been changed yet, so
        // returning false is enough.
        if (lines == null)
            return false;

        switch (getServerType()) {
            case 94:
                String jvmArgs = getJvmArgs();
                // On Windows the arguments pass through escapeArgs before they go on the java.args
                // line.
                if (platform.isWindows())
                    jvmArgs = escapeArgs(jvmArgs);
                // If no line matches "java.args=", the file is handed to restoreFile and the edit
                // reports failure.
                if (!replaceMatching(lines, "java.args=", buildReplacement("java.args=" + jvmArgs + " "), false)) {
                    restoreFile(configFile);
                    return false;
                }
                // Pattern.quote makes the plus sign literal, so exactly this collector flag is
                // removed; the boolean result is not checked.
                replaceMatching(lines, Pattern.quote("-XX:+UseParallelGC"), "", true);
                break;

            default:
                throw new IllegalArgumentException("Unknown type: " + getServerType());
        }

        // The edited lines go to backupFile, which for type 94 is the original file.
        return writeLines(lines, backupFile);
    }

    @Override
    protected void addServiceSection(DefaultStyledDocument document, String text, boolean parameterized) {
        // Only type 94 on Windows gets the extra header and the notice that the Windows service
        // named by text must be stopped first; every other case uses the base section alone.
        switch (getServerType()) {
            case 94:
                super.addServiceSection(document, text, parameterized);
                if (platform.isWindows()) {
                    addServiceHeader(document);
                    addNotice(document,
                            FrontendMessages.buildHtml("appserver.coldfusion.notice",
                                    "<b>Important:</b> Before starting the session, you must <b>stop the " +
                                    "{0,comment:service name} Windows service</b>, otherwise the application server cannot be started from ZendeNo."
                            ).format(text));
                }
                break;

            default:
                super.addServiceSection(document, text, parameterized);
                break;
        }
    }
}
