/*
 * Integrates ColdFusion-style servers by editing their jvm.config instead of a start script. When
 * the summary page id is current, accepts takes originalFile from the config chooser, the output
 * file from resolveScriptFile and the title, then calls updateSummary. On the later transition
 * patchJvmConfig rewrites the file and a session is created from buildStartCommand. For types 73,
 * 78 and 91 the output is the chosen file itself, so it is edited in place, and a local start
 * command is built. For type 17 the output goes to deriveOutputFile's file, no start command is
 * built, and the summary describes a remote session.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.session.Session;

import java.io.File;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;

public class ColdFusionScript extends ConfigScriptBase {
    /**
     * Shared array returned for every supported type by getConfigFileNames.
     */
    private static final String[] configFileNames = {"config"};

    public ColdFusionScript(String dir) {
        super(dir);
    }

    public ColdFusionScript(String name, String js, String jc) {
        super(name, js, jc);
    }

    public ColdFusionScript(String name, String js, String jc, Boolean hasClientServerModel) {
        super(name, js, jc, hasClientServerModel);
    }

    @Override
    public String[] getConfigFileNames() {
        switch (getTypeId()) {
        case 17:
        case 73:
        case 78:
        case 91:
            return configFileNames;
        }
        throw new IllegalArgumentException("Unknown type: " + getTypeId());
    }

    @Override
    public String getConfigFileName() {
        switch (getTypeId()) {
        case 17:
            return "jvm.config";
        case 73:
        case 78:
            return "runtime" + platform.getFileSeparator() + "bin" + platform.getFileSeparator() + "jvm.config";
        case 91:
            return "cfusion" + platform.getFileSeparator() + "bin" + platform.getFileSeparator() + "jvm.config";
        }
        throw new IllegalArgumentException("Unknown type: " + getTypeId());
    }

    @Override
    public void setWizard(WizardContext context) {
        super.setWizard(context);
        subTypes = new WizardPage[]{hostStep, installationStep, filterConfigStep(configStep), configFileChooser, filterPortStep(portStep),
                documentStyles, commandStep};
    }

    @Override
    public boolean accepts(String currentId, String nextId) {
        if (currentId.equals(documentStyles.getName()) && !nextId.equals(commandStep.getName())) {
            originalFile = configFileChooser.getSelectedFile();
            generatedFile = resolveScriptFile(originalFile);
            scriptTitle = getName() + " on " + getHostForConfig();
            updateSummary();
        } else if (currentId.equals(commandStep.getName()) && nextId.equals(documentStyles.getName())) {
            if (!patchJvmConfig()) {
                resetElement();
            }
            Session settings = createSettings(scriptTitle, buildStartCommand(), null);
            scriptTitle = settings.getName();
            commandStep.setSessionConfig(settings);
        }
        return super.accepts(currentId, nextId);
    }
    
    protected File resolveScriptFile(File originalFile) {
        switch (getTypeId()) {
        case 73:
        case 78:
        case 91:
            break;
        default:
            originalFile = deriveOutputFile(originalFile);
            break;
        }
        return originalFile;
    }
    
    /**
     * Built from the directory of the chosen jvm.config. For example, type 73 on Unix with
     * /opt/cf/runtime/bin/jvm.config gives "/opt/cf/runtime/bin/jrun" start coldfusion. Type 17
     * and others give null.
     */
    protected String buildStartCommand() {
        switch (getTypeId()) {
        case 73:
        case 78:
            return '\"' + originalFile.getParent() + File.separator +
                    (platform.isWindows() ? "jrun.exe" : "jrun") + "\" start coldfusion";
        case 91:
            return '\"' + originalFile.getParent() + File.separator +
                    (platform.isWindows() ? "cfstart.bat" : "cfstart") + '\"';
        }
        return null;
    }

    /**
     * Returns false without writing if the file cannot be read or an expected key line is missing;
     * throws for unknown types.
     */
    private boolean patchJvmConfig() {
        prepareConfigFile();
        LinkedList<String> lines = readLines(originalFile);
        if (lines == null) {
            return false;
        }
        boolean success = false;
        switch (getTypeId()) {
        case 17:
        case 73:
        case 78:
        case 91:
            String launchCommand = getLaunchCommand();
            String bindDir = getBinDir();
            // On Windows both values pass through escapeBackslashes before they are inserted.
            if (platform.isWindows()) {
                launchCommand = escapeBackslashes(launchCommand);
                bindDir = escapeBackslashes(bindDir);
            }
            // The launch command goes right after java.args=, ahead of the existing arguments, so
            // java.args=-server becomes java.args=<launch> -server. When hasBootClasspath holds,
            // the bin directory plus the path separator is likewise placed at the start of
            // java.library.path. The library path edit runs first, and a failure there skips the
            // args edit.
            success = true;
            if (hasBootClasspath()) {
                success = replaceInLines(lines, "java.library.path=", quoteForReplacement(
                        "java.library.path=" + bindDir + platform.getPathSeparator()), false);
            }
            if (success) {
                success = replaceInLines(lines, "java.args=", quoteForReplacement("java.args=" + launchCommand + ' '), false);
            }
            if (!success) {
                reportInvalidScript(originalFile);
                return false;
            }
            // Any -XX:+UseParallelGC flag is removed after the edits, matched literally via
            // Pattern.quote.
            replaceInLines(lines, Pattern.quote("-XX:+UseParallelGC"), "", true);
            return writeLines(lines, generatedFile);
        default:
            throw new IllegalArgumentException("Unknown type: " + getTypeId());
        }
    }

    @Override
    protected void appendSetupNotes(DefaultStyledDocument doc, String sessionName, boolean hasJdbcParams) {
        // Type 17 replaces the inherited note with a remote-session note. Types 73, 78 and 91 add
        // a Windows-only warning about the service after the inherited note.
        switch (getTypeId()) {
        case 17:
            appendText(doc, "\n\nA remote session named ", SummaryStep.PLAIN_STYLE);
            appendText(doc, sessionName, SummaryStep.BOLD_STYLE);
            appendText(doc, " will be created that connects to a running instance of the " +
                    getServerName() + ".", SummaryStep.PLAIN_STYLE);
            break;
        case 73:
        case 78:
        case 91:
            super.appendSetupNotes(doc, sessionName, hasJdbcParams);
            if (platform.isWindows()) {
                appendText(doc, "\n\nImportant: ", SummaryStep.BOLD_STYLE);
                appendText(doc, "Before starting the session, you must ", SummaryStep.PLAIN_STYLE);
                appendText(doc, "stop the " + getName() + " Windows service", SummaryStep.BOLD_STYLE);
                appendText(doc, ", otherwise the application server cannot be started from ZendeNo.", SummaryStep.PLAIN_STYLE);
            }
            break;
        default:
            super.appendSetupNotes(doc, sessionName, hasJdbcParams);
            break;
        }
    }

    @Override
    protected void appendStartInstructions(DefaultStyledDocument doc) {
        // Only type 17 gets start instructions, telling the user to start jrun by hand from
        // jrun/bin; other types add nothing.
        switch (getTypeId()) {
        case 17:
            appendText(doc, "\n\nTo start profiling, execute\n\n", SummaryStep.PLAIN_STYLE);
            appendText(doc, (platform.isWindows() ? "jrun.exe" : "jrun") + " start [server name]", SummaryStep.MONOSPACE_STYLE);
            appendText(doc, "\n\nfrom the ", SummaryStep.PLAIN_STYLE);
            appendText(doc, "jrun" + platform.getFileSeparator() + "bin", SummaryStep.BOLD_STYLE);
            appendText(doc, " directory.", SummaryStep.PLAIN_STYLE);
            break;
        default:
            break;
        }
    }
}
