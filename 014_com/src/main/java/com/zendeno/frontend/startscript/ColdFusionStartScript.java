/*
 * Integrates a server whose JVM options live in a jvm.config file. The type code picks the
 * relative path of that file, the command that launches the server and the summary text.
 * setSession fixes the wizard page order. accepts hooks two transitions: leaving the styles page
 * for any page other than the start-script page records the selected file and shows instructions;
 * going from the start-script page back to the styles page rewrites the java.args line and builds
 * the session settings. configFile2, targetFile and commandLine are set in the first branch and
 * read in the second.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;
import com.zendeno.settings.SessionConfig;

import java.io.File;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;

public class ColdFusionStartScript extends ConfigFileIntegration {
    /**
     * The only config entry for every supported type; getConfigFiles returns this array itself, so
     * a change made by a caller would show up in every later call.
     */
    private static final String[] configFileNames = {"config"};


    public ColdFusionStartScript(String name) {
        super(name);
    }

    public ColdFusionStartScript(String name, String javaArgsVar, String configFileName, Boolean onCommandLine) {
        super(name, javaArgsVar, configFileName, onCommandLine);
    }

    @Override
    public String[] getConfigFiles() {
        // Any type other than the five listed codes fails with IllegalArgumentException instead of
        // returning null.
        switch (getType()) {
            case 17:
            case 73:
            case 78:
            case 91:
            case 94:
                return configFileNames;
        }
        throw new IllegalArgumentException("Unknown type: " + getType());
    }

    @Override
    public String getConfigFileName() {
        switch (getType()) {
            case 17:
                return "jvm.config";
            case 73:
            case 78:
                // Separators come from jvmInstall rather than File.separator, so the path follows
                // that installation's convention, e.g. runtime\bin\jvm.config when jvmInstall uses
                // a backslash.
                return "runtime" + jvmInstall.getFileSeparator() + "bin" + jvmInstall.getFileSeparator() + "jvm.config";
            case 91:
            case 94:
                return "cfusion" + jvmInstall.getFileSeparator() + "bin" + jvmInstall.getFileSeparator() + "jvm.config";
        }
        throw new IllegalArgumentException("Unknown type: " + getType());
    }

    @Override
    public void setSession(WizardContext session) {
        super.setSession(session);

        // Fixes the wizard page order; documentBuilder is the page whose selected file accepts
        // reads as the jvm.config.
        subItems = new WizardPage[] { remoteSetup, localSetup, wrapPage(configSetup), documentBuilder, wrapPage(portSetup), documentStyles, startScriptSetup };
    }

    @Override
    public boolean accepts(String fromPage, String toPage) {
        if (fromPage.equals(documentStyles.getName()) && !toPage.equals(startScriptSetup.getName())) {
            configFile2 = documentBuilder.getSelectedFile();
            // Types 73, 78, 91 and 94 write back into the selected file; type 17 writes to its
            // backup file instead.
            targetFile = resolveStartFile(configFile2);
            commandLine = getName() + " on " + getHostName();
            showInstructions();
        } else if (fromPage.equals(startScriptSetup.getName()) && toPage.equals(documentStyles.getName())) {
            // If the rewrite fails, the original is restored, but the session settings are still
            // created and navigation continues.
            if (!updateJavaArgs()) {
                restoreOriginal();
            }
            SessionConfig config = createSettings(commandLine, getStartCommand(), null);
            // createSettings may hand back a different name, so commandLine keeps the final
            // session name.
            commandLine = config.getName();
            startScriptSetup.setSessionConfig(config);
        }
        return super.accepts(fromPage, toPage);
    }

    protected File resolveStartFile(File configFile) {
        switch (getType()) {
            case 73:
            case 78:
            case 91:
            case 94:
                return configFile;
            default:
                return getBackupFile(configFile);
        }
    }

    /**
     * Quotes the launcher path in the jvm.config directory so paths with spaces survive, e.g.
     * config /opt/cf/cfusion/bin/jvm.config with type 91 on a non-Windows target gives
     * "/opt/cf/cfusion/bin/cfstart" including the quotes. Type 17 gets null because it has no
     * start command here.
     */
    protected String getStartCommand() {
        switch (getType()) {
            case 73:
            case 78:
                String startScript = "\"" + configFile2.getParent() + File.separator + (jvmInstall.isWindows() ? "jrun.exe" : "jrun") + "\" start coldfusion";
                return startScript;
            case 91:
            case 94:
                return "\"" + configFile2.getParent() + File.separator + (jvmInstall.isWindows() ? "cfstart.bat" : "cfstart") + "\"";
            default:
                return null;
        }
    }

    @Override
    protected boolean isRequiresBackup() {
        // Type 17 is the only supported type without a start command, so it is the only one that
        // skips the backup.
        return getStartCommand() != null;
    }

    private boolean updateJavaArgs() {
        // The backup is made before any line is read or written.
        backupConfig();
        LinkedList lines = readFileLines(configFile2);
        if (lines == null) {
            return false;
        }
        String replacement;
        switch (getType()) {
            case 17:
            case 73:
            case 78:
            case 91:
            case 94:
                String commandLine = buildCommandLine();
                if (jvmInstall.isWindows()) {
                    // On Windows, backslashes in the command line are escaped before it goes into
                    // the java.args line.
                    commandLine = escapeBackslashes(commandLine);
                }
                // Only the java.args= prefix is matched, so the new options are placed in front of
                // the arguments already on that line, and the trailing space keeps them apart.
                replacement = quoteReplacement("java.args=" + commandLine + " ");
                if (!replaceMatches(lines, "java.args=", replacement, false)) {
                    reportInvalidScript(configFile2);
                    return false;
                }
                // Pattern.quote makes the '+' literal. The result is not checked, so a file
                // without this flag still counts as success.
                replaceMatches(lines, Pattern.quote("-XX:+UseParallelGC"), "", true);
                // Lines are written to targetFile, which for type 17 is the backup file rather
                // than the selected one.
                return updateFile(lines, targetFile);
            default:
                throw new IllegalArgumentException("Unknown type: " + getType());
        }
    }

    @Override
    protected void describeRemoteSession(DefaultStyledDocument doc, String sessionName, boolean useLocalConfig) {
        switch (getType()) {
            case 17:
                // Type 17 replaces the inherited text entirely, describing a session that attaches
                // to an already running server.
                appendStyled(doc, "\n\nA remote session named ", ConsoleSummaryPage.normalStyle);
                appendStyled(doc, sessionName, ConsoleSummaryPage.boldStyle);
                appendStyled(doc, " will be created that connects " +
                        "to a running instance of the " + getServerLabel() + ".", ConsoleSummaryPage.normalStyle);
                break;
            case 73:
            case 78:
            case 91:
            case 94:
                super.describeRemoteSession(doc, sessionName, useLocalConfig);
                // Only Windows targets get the extra warning about stopping the service first.
                if (jvmInstall.isWindows()) {
                    appendStyled(doc, "\n\nImportant: ", ConsoleSummaryPage.boldStyle);
                    appendStyled(doc, "Before starting the session, you must ", ConsoleSummaryPage.normalStyle);
                    appendStyled(doc, "stop the " + getName() + " Windows service", ConsoleSummaryPage.boldStyle);
                    appendStyled(doc, ", otherwise the application server cannot be started from ZendeNo.", ConsoleSummaryPage.normalStyle);
                }
                break;
            default:
                super.describeRemoteSession(doc, sessionName, useLocalConfig);
        }
    }

    @Override
    protected void describeCommandTransfer(DefaultStyledDocument doc) {
        switch (getType()) {
            // Only type 17 gets manual start instructions; the other types are started from
            // ZendeNo.
            case 17:
                appendStyled(doc, "\n\nTo start profiling, execute\n\n", ConsoleSummaryPage.normalStyle);
                appendStyled(doc, (jvmInstall.isWindows() ? "jrun.exe" : "jrun") + " start [server name]", ConsoleSummaryPage.monospaceStyle);
                appendStyled(doc, "\n\nfrom the ", ConsoleSummaryPage.normalStyle);
                appendStyled(doc, "jrun" + jvmInstall.getFileSeparator() + "bin", ConsoleSummaryPage.boldStyle);
                appendStyled(doc, " directory.", ConsoleSummaryPage.normalStyle);
                break;
        }
    }

}
