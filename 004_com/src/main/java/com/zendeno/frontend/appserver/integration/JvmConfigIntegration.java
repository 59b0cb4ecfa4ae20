/*
 * Supplies the wizard steps for server types 17, 73, 78, 91 and 94, whose JVM options live in a
 * jvm.config file. It picks the config path for each type, rewrites the java.args line, and
 * registers a session. accepts is the driver. Leaving the script editor for any page except
 * profiling options fixes selectedFile, outputFile and configName. Going from profiling options to
 * the script editor patches the file and builds the session from that stored state, so the first
 * transition must happen before the second. The type decides every branch, and an unlisted type
 * throws in getFileNames, getFileName and patchJvmArgs.
 */
package com.zendeno.frontend.appserver.integration;

import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;

import java.io.File;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;

public class JvmConfigIntegration extends AbstractConfigFilePage {

    /**
     * Single-entry file-name list that getFileNames returns for every supported type.
     */
    private static final String[] configNames = { "config" };

    public JvmConfigIntegration(String name) {
        super(name);
    }

    public JvmConfigIntegration(String name, String executableName, String homeEnvVar, Boolean pathIsExecutable) {
        super(name, executableName, homeEnvVar, pathIsExecutable);
    }

    /**
     * All five types share the one static list; any other type value throws
     * IllegalArgumentException instead of returning an empty list.
     */
    @Override
    public String[] getFileNames() {
        switch (getType()) {
            case 17: // JRun
            case 73: // ColdFusion
            case 78: // ColdFusion
            case 91: // ColdFusion
            case 94: // ColdFusion
                return configNames;
            default:
                throw new IllegalArgumentException("Unknown type: " + getType());
        }
    }

    /**
     * Gives the path of jvm.config relative to the chosen installation. Type 17 has it at the top
     * level, types 73 and 78 under runtime then bin, and types 91 and 94 under cfusion then bin.
     * Each segment is joined with platform.pathSeparator().
     */
    @Override
    public String getFileName() {
        switch (getType()) {
            case 17: // JRun
                return "jvm.config";
            case 73: // ColdFusion
            case 78: // ColdFusion
                return "runtime" + platform.pathSeparator() + "bin" + platform.pathSeparator() + "jvm.config";
            case 91: // ColdFusion
            case 94: // ColdFusion
                return "cfusion" + platform.pathSeparator() + "bin" + platform.pathSeparator() + "jvm.config";
            default:
                throw new IllegalArgumentException("Unknown type: " + getType());
        }
    }

    /**
     * Fixes the page order: handler, whose getSelectedFile is read in accepts, comes before the
     * port settings and the script editor.
     */
    @Override
    public void initialize(WizardContext context) {
        super.initialize(context);
        steps = new WizardPage[] {
                remoteSettings,
                installPaths,
                filterSyncSettings(syncSettings),
                handler,
                filterPortSettings(portSettings), 
                scriptEditor,
                profilingOptions
        };
    }

    /**
     * Pages are matched by getName(), not by identity, so a renamed page stops triggering these
     * branches. Both branches then fall through to super.accepts, whose answer is returned.
     */
    @Override
    public boolean accepts(String currentPageName, String nextPageName) {
        if (currentPageName.equals(scriptEditor.getName()) && !nextPageName.equals(profilingOptions.getName())) {
            // Captures the file chosen on the handler page; configName is the default session
            // name, e.g. integration name X on host h gives "X on h".
            selectedFile = handler.getSelectedFile();
            outputFile = resolveExecutable(selectedFile);
            configName = getName() + " on " + getSessionHost();
            showConfigNotice();
        }
        else if (currentPageName.equals(profilingOptions.getName()) && nextPageName.equals(scriptEditor.getName())) {
            if (!patchJvmArgs())
                cancelSetup();

            // Types 73 to 94 pass a quoted start command as the bin path, and type 17 passes null.
            // configName is refreshed from the returned config so later steps use the name it
            // actually carries.
            SessionConfig config = createSettings(configName, getBinPath(), null);
            configName = config.getName();
            profilingOptions.prepareSession(config);
        }

        return super.accepts(currentPageName, nextPageName);
    }

    /**
     * For types 73, 78, 91 and 94 the selected jvm.config itself is the output; for type 17 and
     * any other type the output path comes from toProfiledFile.
     */
    protected File resolveExecutable(File executable) {
        switch (getType()) {
            case 73: // ColdFusion
            case 78: // ColdFusion
            case 91: // ColdFusion
            case 94: // ColdFusion
                return executable;
            default:
                return toProfiledFile(executable);
        }
    }

    /**
     * Builds the start command from the folder of selectedFile, so selectedFile must be set first
     * (see accepts). Example: on a non-Windows system, type 73 with the file in
     * /srv/app/runtime/bin gives "/srv/app/runtime/bin/jrun" start coldfusion. The path is in
     * double quotes so that spaces in it survive. Type 17 and any other type give null.
     */
    protected String getBinPath() {
        switch (getType()) {
            case 73: // ColdFusion
            case 78: // ColdFusion
                String jrunExe = selectedFile.getParent() + File.separator + (platform.isWindows() ? "jrun.exe" : "jrun");
                return "\"" + jrunExe + "\" start coldfusion";
            case 91: // ColdFusion
            case 94: // ColdFusion
                String cfstart = selectedFile.getParent() + File.separator + (platform.isWindows() ? "cfstart.bat" : "cfstart");
                return "\"" + cfstart + "\"";
            default:
                return null;
        }
    }

    /**
     * Only the types that have a start command report editable; type 17 does not.
     */
    @Override
    protected boolean isEditable() {
        return getBinPath() != null;
    }

    /**
     * Makes the backup before reading, edits an in-memory line list and writes it to outputFile.
     * Returns false when reading yields null, when no java.args= line is replaced, or when
     * saveScript reports failure.
     */
    private boolean patchJvmArgs() {
        backupFile();
        LinkedList<String> allLines = readLines(selectedFile);
        if (allLines == null)
            return false;
        switch (getType()) {
            case 17: // JRun
            case 73: // ColdFusion
            case 78: // ColdFusion
            case 91: // ColdFusion
            case 94: // ColdFusion
                String commandLine = buildCommandLine();
                if (platform.isWindows())
                    commandLine = escapeBackslashes(commandLine);

                // The replacement begins with java.args= again, so the key stays on the line, with
                // the new command line and a trailing space after it.
                String replacement = "java.args=" + commandLine + " ";
                // A file without a java.args= line is treated as unusable: the user sees the
                // start-script error and nothing is saved.
                if (!replaceLines(allLines, "java.args=", quoteReplacement(replacement), false)) {
                    showStartScriptError(selectedFile);
                    return false;
                }

                // Pattern.quote makes the option match literally, so the + is not read as a regex
                // quantifier. Matches are replaced with nothing and the result is ignored, so a
                // file without this option is fine.
                replaceLines(allLines, Pattern.quote("-XX:+UseParallelGC"), "", true);
                
                return saveScript(allLines, outputFile);
            // Not reached for the five listed types; any other type throws here after the backup
            // has already been made.
            default:
                throw new IllegalArgumentException("Unknown type: " + getType());
        }
    }

    /**
     * Type 17 gets its own notice in place of the base text. Types 73 to 94 get the base text
     * plus, on Windows only, a paragraph about stopping the Windows service, filled with the same
     * name argument. Other types get only the base text.
     */
    @Override
    protected void describeSessionNotice(DefaultStyledDocument doc, String name, boolean fileIsExecutable) {
        switch (getType()) {
            case 17: // JRun
                ensureBlankLine(doc);
                appendHtml(doc, FrontendMessages.buildHtml("appserver.jrun.session.notice", "A remote session named <b>{0,comment:session name}</b> will be created that connects to a running instance of the profiled JVM.")
                        .format(name));
                break;
            case 73: // ColdFusion
            case 78: // ColdFusion
            case 91: // ColdFusion
            case 94: // ColdFusion
                super.describeSessionNotice(doc, name, fileIsExecutable);
                if (platform.isWindows()) {
                    ensureBlankLine(doc);
                    appendHtml(doc, FrontendMessages.buildHtml("appserver.coldfusion.notice", "<b>Important:</b> Before starting the session, you must <b>stop the {0,comment:service name} Windows service</b>, otherwise the application server cannot be started from ZendeNo.")
                            .format(name));
                }
                break;
            default:
                super.describeSessionNotice(doc, name, fileIsExecutable);
        }
    }

    /**
     * Adds manual start instructions for type 17 only, naming the platform's executable and the
     * bin folder; every other type adds nothing here.
     */
    @Override
    protected void countTrailingNewlines(DefaultStyledDocument doc) {
        switch (getType()) {
            case 17: // JRun
                appendHtml(doc, FrontendMessages.buildHtml("appserver.jrun.start.notice", "<p>To start profiling, execute</p><p><tt>{0,comment:command line}</tt></p><p>from the <b>{1,comment:file path}</b> directory.</p>").format(
                        (platform.isWindows() ? "jrun.exe" : "jrun") + " start [server name]",
                        "jrun" + platform.pathSeparator() + "bin"
                        ));
                break;
        }
    }
}
