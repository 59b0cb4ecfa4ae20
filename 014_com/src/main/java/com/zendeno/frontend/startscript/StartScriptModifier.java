/*
 * Builds a profiling copy of an application server's start script. The user selects the original
 * script, and it is read as lines. Blocks of options framed by start and end marker lines are
 * inserted at an anchor line chosen by the server type code. The result is written to a separate
 * file derived by toZendeNoFile and then made executable. accepts drives this over two wizard
 * transitions: leaving the styles page records startScript and profilingScript and shows a
 * summary, and returning from the start-script page performs the rewrite and creates the session
 * settings. modifyStartScript may set scriptArgSuffix, which profilingCommandLine reads
 * afterwards, so the rewrite has to come before the command line is built.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.gui.YesNo;
import com.welneria.framework.util.StringUtils;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.ServerIntegration;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;
import com.zendeno.frontend.integration.setup.FileLocatorPage;
import com.zendeno.frontend.integration.wizard.setup.StartScriptLocatorPage;
import com.zendeno.settings.SessionConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.text.DefaultStyledDocument;

public class StartScriptModifier extends ServerIntegration {
    private static final String CATALINA_OPTS_NAME = "CATALINA_OPTS";
    private static final String JAVA_OPTS_NAME = "JAVA_OPTS";
    private static final String ZENDENO_OPTIONS_NAME = "ZENDENO_OPTIONS";

    /**
     * JAVA_OPTS_VAR_NAME names the variable in the summary warning, and JAVA_OPTS_ARG_NAME forms
     * the assignment anchor for types 28 and 65.
     */
    private static final String JAVA_OPTS_VAR_NAME = "JAVA_OPTS";
    private static final String JAVA_OPTS_FIELD_NAME = "JAVA_OPTS";
    private static final String JAVA_OPTS_ARG_NAME = "JAVA_OPTS";

    private StartScriptLocatorPage scriptChooser;
    private File startScript;
    private File profilingScript;
    /**
     * Stays empty unless modifyStartScript sets " run" (types 58, 66, 89) or " start -fg" (type
     * 92) for launchers that need an extra argument.
     */
    private String scriptArgSuffix = "";
    /**
     * Starts as "name on host" and is then replaced by the name that createSettings returns.
     */
    private String scriptDescription;



    public StartScriptModifier(String type) {
        super(type);
    }

    public StartScriptModifier(String type, String javaArgsVar, String optionsFieldName) {
        super(type, javaArgsVar, optionsFieldName);
    }

    @Override
    public void setSession(WizardContext session) {
        super.setSession(session);

        scriptChooser = new StartScriptLocatorPage(session, this, buildInstallPath());
        // createStartScriptValidator returns null for every type except 54, 59, 64, 76 and 90.
        scriptChooser.setValidator(createStartScriptValidator());

        subItems = new WizardPage[] { remoteSetup, localSetup, wrapPage(configSetup), scriptChooser, wrapPage(portSetup), documentStyles, startScriptSetup };
    }

    @Override
    public boolean accepts(String fromPage, String toPage) {
        // The first transition only gathers file locations and shows the summary; nothing is
        // written yet.
        if (fromPage.equals(documentStyles.getName()) && !toPage.equals(startScriptSetup.getName())) {
            scriptDescription = getName() + " on " + getHostName();
            locateScripts();
            showScriptInstructions();
        } else if (fromPage.equals(startScriptSetup.getName()) && toPage.equals(documentStyles.getName())) {
            LinkedList startScriptLines = readFileLines(startScript);
            // When the lines cannot be read or no anchor is accepted, the chooser path is cleared,
            // the user is sent back to it, and the transition is vetoed.
            if (startScriptLines == null || !modifyStartScript(startScriptLines)) {
                scriptChooser.clearPath();
                session.showPage(scriptChooser.getName());
                return false;
            }
            // Only profilingScript is written; the selected start script is never changed by this
            // class.
            updateFile(startScriptLines, profilingScript);
            makeExecutable(profilingScript);
            // The shutdown command is non-null only for types 86, 87 and 88.
            SessionConfig config = createSettings(scriptDescription, profilingCommandLine(), shutdownArgument());
            scriptDescription = config.getName();
            startScriptSetup.setSessionConfig(config);
        }
        return super.accepts(fromPage, toPage);
    }

    /**
     * Quotes the profiling script path and appends scriptArgSuffix, e.g. path /srv/a b/x.sh with
     * suffix " run" gives "/srv/a b/x.sh" run.
     */
    private String profilingCommandLine() {
        String profAgentPath = profilingScript.getPath();
        StringBuilder out = new StringBuilder();
        out.append("\"").append(profAgentPath).append("\"").append(scriptArgSuffix);
        return out.toString();
    }

    /**
     * Only for types 86, 87 and 88, and only when the path contains "startup": that text becomes
     * "shutdown", e.g. /t/bin/startup.sh gives "/t/bin/shutdown.sh" in quotes. Other types and
     * other paths get null.
     */
    private String shutdownArgument() {
        switch (getType()) {
            case 86:
            case 87:
            case 88:
                String startupPath = startScript.getPath();
                if (startupPath.contains("startup")) {
                    return "\"" + StringUtils.replaceAll(startupPath, "startup", "shutdown") + "\"";
                }
        }
        return null;
    }

    // start script name hint for the application server type
    public String buildInstallPath() {
        // The extension follows the target OS, e.g. type 29 gives startup.bat on Windows and
        // startup.sh elsewhere; unlisted types yield null.
        boolean windows = jvmInstall.isWindows();
        switch (getType()) {
            case 28:
            case 65:
            case 75:
            case 79:
                return "run." + (windows ? "bat" : "sh");
            case 29:
            case 60:
            case 80:
            case 93:
                return "startup." + (windows ? "bat" : "sh");
            case 47:
                return "start[..]." + (windows ? "cmd" : "sh");
            case 54:
            case 59:
            case 64:
            case 76:
            case 90:
                return "start[..]." + (windows ? "cmd" : "sh") + " (in the bin directory of a domain)";
            case 58:
            case 66:
            case 89:
                return "geronimo" + (windows ? ".bat" : ".sh");
            case 72:
                return "start-server" + (windows ? ".bat" : ".sh");
            case 81:
            case 96:
            case 201:
            case 202:
                return "standalone." + (windows ? "bat" : "sh");
            case 86:
            case 87:
            case 88:
                return "startup." + (windows ? "bat" : "sh");
            case 92:
                // On non-Windows targets the hint is plain jonas, with no extension.
                return "jonas" + (windows ? ".bat" : "");

        }
        return null;
    }

    @Override
    protected SessionConfig createSettings(String description, String commandLineArgs, String shutdownArgs) {
        SessionConfig config = super.createSettings(description, commandLineArgs, shutdownArgs);
        switch (getType()) {
            case 72:
                // Type 72 is the only type that changes the inherited settings, and it switches on
                // the native console.
                config.setNativeConsole(true);
                break;
        }
        return config;
    }

    private FileLocatorPage.FileValidator createStartScriptValidator() {
        switch (getType()) {
            case 54:
            case 59:
            case 64:
            case 76:
            case 90:
                // If a file with the same name exists in a bin subdirectory of the chosen file's
                // folder, the user is offered that file. The validator returns the chosen file
                // when no such file exists, the bin file if the user agrees, and null if they
                // decline or cancel.
                return (startScriptFile, console) -> {
                    File binDir = new File(startScriptFile.getParentFile(), "bin" + File.separator + startScriptFile.getName());
                    if (binDir.exists()) {
                        boolean useActual = false;
                        // A non-null console means text mode; otherwise a confirmation dialog asks
                        // the same question.
                        if (console != null) {
                            console.println();
                            console.println("The actual start script in the bin directory of a domain has to be selected.");
                            try {
                                useActual = console.askYesNo("Do you want to use that file instead?", true);
                            } catch (UserCanceledException ignored) {
                            }
                        } else {
                            useActual = IconLoader.showConfirmDialog(getSession(), "Confirm alternate start script location", "The actual start script in the \"bin\" directory of a domain has to be selected.\n\n" +
                                    "Do you want to use that file instead?", YesNo.YES, YesNo.YES, 3).isYes();
                        }
                        if (useActual) {
                            return binDir;
                        }
                    } else {
                        return startScriptFile;
                    }
                    return null;
                };
        }
        return null;
    }

    private void locateScripts() {
        startScript = scriptChooser.getSelectedFile();
        // profilingScript is always derived from the current selection, so both fields change
        // together when the user picks another script.
        profilingScript = toZendeNoFile(startScript);
    }

    private void showScriptInstructions() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeSettings(doc);
        appendStyled(doc, "\nStart script: ", ConsoleSummaryPage.normalStyle);
        appendStyled(doc, startScript.toString(), ConsoleSummaryPage.boldStyle);
        appendStyled(doc, "\n\nA start script to be used for profiling will be created in the same directory. " +
                "The name of this script will be ", ConsoleSummaryPage.normalStyle);
        appendStyled(doc, profilingScript.getName(), ConsoleSummaryPage.boldStyle);
        describeLocalConfig(doc);
        appendStyled(doc, "\n\nAttention: ", ConsoleSummaryPage.boldStyle);
        appendStyled(doc, "If necessary, please remove debugging arguments and any -XX arguments " +
                "from the java invocation in the profiling start script.", ConsoleSummaryPage.normalStyle);
        appendText(doc, scriptDescription);
        documentStyles.showDocument(doc);
    }

    /**
     * Names the options variable for the type in a warning, e.g. CATALINA_OPTS for 29, 60, 80 and
     * 93. Other types, including some that also insert JAVA_OPTS, get no warning.
     */
    private void describeLocalConfig(DefaultStyledDocument doc) {
        String variableName = null;
        switch (getType()) {
            case 28:
            case 65:
            case 75:
            case 79:
            case 81:
            case 96:
            case 201:
            case 202:
                variableName = JAVA_OPTS_VAR_NAME;
                break;
            case 29:
            case 60:
            case 80:
            case 93:
                variableName = CATALINA_OPTS_NAME;
                break;
            case 86:
            case 87:
            case 88:
                variableName = JAVA_OPTS_VAR_NAME;
                break;
        }
        if (variableName != null) {
            appendStyled(doc, "\n\nAttention: ", ConsoleSummaryPage.boldStyle);
            appendStyled(doc, "If you have modified the variable ", ConsoleSummaryPage.normalStyle);
            appendStyled(doc, variableName, ConsoleSummaryPage.boldStyle);
            appendStyled(doc, ", please make sure that it does not collide with ZendeNo's modifications which are clearly indicated in the " +
                    "generated script.", ConsoleSummaryPage.normalStyle);
        }
    }

    private boolean modifyStartScript(List<String> lines) {
        boolean windows = jvmInstall.isWindows();
        // Blank lines get an "is empty" dialog before any anchor search, and nothing is inserted.
        if (isBlank(lines)) {
            IconLoader.showMessageDialog(session, "Invalid start script", "The file " + startScript.toString() + " is empty.", 0);
            return false;
        }
        // Each type names an anchor line and whether the block goes before it. A false result
        // makes accepts return to the chooser, and an unlisted type throws.
        switch (getType()) {
            case 28:
            case 65:
                return insertJavaOpts(lines, JAVA_OPTS_NAME, windows ? "set " + JAVA_OPTS_ARG_NAME + "=" : JAVA_OPTS_ARG_NAME + "=", false);
            case 29:
            case 60:
            case 80:
            case 93:
                // On Windows the block goes after the :doneSetArgs label; elsewhere it goes before
                // the exec line, because before is !windows.
                if (!insertJavaOpts(lines, CATALINA_OPTS_NAME, windows ? ":doneSetArgs" : "exec ", !windows)) {
                    return false;
                }
                String pattern;
                String replacement;
                if (windows) {
                    pattern = "call (.*) start";
                    replacement = "call $1 run";
                } else {
                    pattern = "exec (.*) start";
                    replacement = "exec $1 run";
                }
                // Then the launcher call switches from start to run, e.g. exec "$PRG" start
                // becomes exec "$PRG" run. A missing match is not treated as a failure.
                replaceMatches(lines, pattern, replacement, false);
                return true;
            case 47:
            case 54:
            case 59:
            case 64:
            case 76:
            case 90:
                // Runs first so the vendor block sits near the top, independently of the options
                // anchor.
                insertJavaVendor(lines);
                boolean r = insertJavaOpts(lines, ZENDENO_OPTIONS_NAME, windows ? "@REM START WEBLOGIC" : "# START WEBLOGIC", false);
                if (!r) {
                    return false;
                }
                if (windows) {
                    // Puts the options variable between the java executable and JAVA_VM in every
                    // matching invocation; the Windows form matches backslash paths and the other
                    // form matches forward slashes.
                    r = replaceAllMatches(lines, "%JAVA_HOME%\\\\bin\\\\java %JAVA_VM%", "%JAVA_HOME%\\\\bin\\\\java %ZENDENO_OPTIONS% %JAVA_VM%");
                } else {
                    r = replaceAllMatches(lines, "\\${JAVA_HOME}\\/bin\\/java \\${JAVA_VM}", "\\${JAVA_HOME}\\/bin\\/java \\${ZENDENO_OPTIONS} \\${JAVA_VM}");
                }
                // If no invocation was rewritten, the script is reported as invalid and the
                // rewrite fails.
                if (!r) {
                    reportInvalidScript(startScript);
                    return false;
                }
                return true;
            case 58:
            case 66:
            case 89:
                // Same anchors as type 72, but the launcher also needs the " run" argument.
                scriptArgSuffix = " run";
                return insertJavaOpts(lines, JAVA_OPTS_NAME, windows ? ":doneSetArgs" : "if [ \"$1\" = \"debug\" ] ; then", !windows);
            case 72:
                return insertJavaOpts(lines, JAVA_OPTS_NAME, windows ? ":doneSetArgs" : "if [ \"$1\" = \"debug\" ] ; then", !windows);
            case 75:
            case 79:
                return insertJavaOpts(lines, JAVA_OPTS_NAME, windows ? "if \"x%JAVA_HOME%\"" : "JAVA_OPTS=", true);
            case 81:
            case 96:
            case 201:
            case 202:
                return insertJavaOpts(lines, JAVA_OPTS_NAME, windows ? "if \"x%JAVA_HOME%\"" : "export JBOSS_HOME", true);
            case 86:
            case 87:
            case 88:
                // The block goes right after the EXECUTABLE= assignment.
                if(!insertJavaOpts(lines, JAVA_OPTS_NAME, windows ? "SET EXECUTABLE=" : "EXECUTABLE=", false)) {
                    return false;
                }
                return true;
            case 92:
                scriptArgSuffix = " start -fg";
                return insertJavaOpts(lines, JAVA_OPTS_NAME, windows ? "setlocal" : "CLASSPATH=", false);
        }
        throw new RuntimeException("Unknown application server " + getType());
    }

    private void insertJavaVendor(List<String> lines) {
        // Acts only for the JVM descriptor key tested here. It inserts a marked JAVA_VENDOR
        // assignment right after the first SETLOCAL line (Windows) or the shell header line, and
        // applies prefixLines to the assignment prefix.
        if (getJvm().getDescriptor().getKey().equals("Oracle")) {
            boolean windows = jvmInstall.isWindows();
            int i = indexOfLine(lines, windows ? "SETLOCAL" : "#!/bin/sh");
            // Because indexOfLine is overridden below, -1 here means the user declined the
            // fallback, and the vendor block is skipped without an error.
            if (i == -1) {
                return;
            }
            prefixLines(lines, windows ? "SET JAVA_VENDOR=" : "JAVA_VENDOR=");
            // Each insert lands at i + 1, so the reverse call order yields start markers, the
            // assignment and end markers in file order.
            lines.addAll(i + 1, getEndMarkerLines());
            if (windows) {
                lines.add(i + 1, "SET JAVA_VENDOR=Sun");
            } else {
                lines.add(i + 1, "JAVA_VENDOR=Sun");
            }
            lines.addAll(i + 1, getStartMarkerLines());
        }
    }

    // every block is inserted at the same index, so the last inserted block comes first
    private boolean insertJavaOpts(List<String> lines, String optionsVarName, String pattern, boolean before) {
        // Returns false only when no anchor is found and the fallback is declined. In file order
        // the result is: start markers, the JAVA_VM lines (some types only), the lines from
        // insertLines for optionsVarName, then end markers.
        int p = indexOfLine(lines, pattern);
        if (p == -1) {
            return false;
        }
        if (!before) {
            // E.g. anchor at index 4 with before false puts the block at index 5, right after the
            // anchor line.
            ++p;
        }
        lines.addAll(p, getEndMarkerLines());
        insertLines(lines, p, optionsVarName);
        switch (getType()) {
            case 47:
            case 54:
            case 59:
            case 64:
            case 76:
            case 90:
                // For these types JAVA_VM is assigned an empty value inside the block; non-Windows
                // scripts also export it.
                List newLines = new ArrayList();
                if (jvmInstall.isWindows()) {
                    newLines.add("set JAVA_VM=");
                } else {
                    newLines.add("JAVA_VM=");
                    newLines.add("export JAVA_VM");
                }
                lines.addAll(p, newLines);
                break;
        }
        lines.addAll(p, getStartMarkerLines());
        return true;
    }

    @Override
    protected String buildCommandLine() {
        String commandLine = super.buildCommandLine();
        switch (getType()) {
            // Type 79 alone adds two JBoss system properties to the inherited arguments.
            case 79:
                return commandLine + " -Djboss.platform.mbeanserver -Djavax.management.builder.initial=org.jboss.system.server.jmx.MBeanServerBuilderImpl";
        }
        return commandLine;
    }

    @Override
    protected int indexOfLine(List lines, String pattern) {
        // On a miss the user is asked whether to fall back; answering no keeps -1.
        int p = super.indexOfLine(lines, pattern);
        if (p == -1) {
            YesNo result = (YesNo) IconLoader.showConfirmDialog(session, "Automatic modification failed", "The file " + startScript.toString() + " does not seem to be\n" +
                    "a " + getName() + " start script.\n" +
                    "Should a fallback modification be attempted?", YesNo.YES, YesNo.NO, 2);
            if (result.isYes()) {
                // fall back to the first line that is neither blank nor a comment
                String prefix = jvmInstall.getCommentPrefix();
                for (ListIterator i = lines.listIterator(); i.hasNext(); ) {
                    String line = (String) i.next();
                    if (!line.startsWith(prefix) && line.trim().length() > 0) {
                        p = i.previousIndex();
                        break;
                    }
                }
                if (p == -1) {
                    // If every line is blank or a comment, the last line becomes the anchor, and
                    // an empty list would still give -1.
                    p = lines.size() - 1;
                }
            }
        }
        return p;
    }
}
