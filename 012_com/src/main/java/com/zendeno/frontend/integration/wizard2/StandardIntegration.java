/*
 * Adapts a server's existing start script for profiling within a wizard by inserting a block that
 * sets an environment variable and, for many types, rewriting the java invocation so that variable
 * is passed to the JVM. isCompatible drives the flow: a transition whose source is the preview
 * page fixes the selected script, the derived profiling script and any convenience scripts, then
 * fills the preview. A transition from session settings to the preview reads the start script,
 * runs modifyScript, writes the profiling copy, rewrites convenience scripts and registers a
 * session. The file fields set in the first step are read in the second, so it must run first.
 */
package com.zendeno.frontend.integration.wizard2;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.MessageDialogs;
import com.app.ui.YesNoOption;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.integration.appserver.AppServerIntegration;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.integration.wizard.DocumentStyles;
import com.zendeno.frontend.integration.wizard.FileChooserPage;
import com.zendeno.frontend.integration.wizard.StartScriptPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.text.DefaultStyledDocument;

public class StandardIntegration extends AppServerIntegration {
    private static final String TOMCAT_OPTS_ENV = "TOMCAT_OPTS";
    private static final String CATALINA_OPTS_ENV = "CATALINA_OPTS";

    private static final String JAVA_OPTS_ENV = "JAVA_OPTS";
    private static final String JAVA_OPTIONS_ENV = "JAVA_OPTIONS";
    private static final String JAVA_OPTIONS_ENV_2 = "JAVA_OPTIONS";
    private static final String JAVA_OPTIONS_ENV_3 = "JAVA_OPTIONS";
    private static final String ZENDENO_OPTIONS_ENV = "ZENDENO_OPTIONS";
    private static final String ZENDENO_OPTIONS_ENV_2 = "ZENDENO_OPTIONS";
    private static final String ZENDENO_OPTIONS_ENV_3 = "ZENDENO_OPTIONS";
    private static final String ZENDENO_OPTIONS_ENV_4 = "ZENDENO_OPTIONS";
    private static final String JAVA_OPTIONS_ENV_4 = "JAVA_OPTIONS";
    private static final String JAVA_OPTS_ENV_2 = "JAVA_OPTS";
    private static final String ZENDENO_OPTS_ENV = "ZENDENO_OPTS";
    private static final String JVMOPTS_ENV = "JVMOPTS";
    private static final String JAVA_EXECUTABLE_ARGS_ENV = "JAVA_EXECUTABLE_ARGS";
    private static final String JAVA_OPTS_ENV_3 = "JAVA_OPTS";

    private StartScriptPage startScriptEditor;
    private File startScriptFile;
    private File profilingScriptFile;
    /**
     * Appended directly after the quoted script path in buildStartCommand; only modifyScript
     * changes it, for two types, and the new value persists for later commands.
     */
    private String extraStartArgs = "";
    /**
     * Stays null until findConvenienceScripts runs for type 3, which is the only type that fills
     * it; a null list makes both the preview note and modifyConvenienceScripts do nothing.
     */
    private List<File> convenienceScriptFiles;
    /**
     * Holds the "<server> on <host>" label until a session is created; it is then replaced by that
     * session's name.
     */
    private String startScriptSummary;

    public StandardIntegration(String typeName) {
        super(typeName);
    }

    public StandardIntegration(String typeName, String variableName, String argumentName) {
        super(typeName, variableName, argumentName);
    }

    public void initialize(WizardDialog context) {
        super.initialize(context);
        // Created only after super.initialize, because it needs the context; for most types
        // getFileResolver returns null, and only types 54 and 59 get a transformer.
        startScriptEditor = new StartScriptPage(context, this, getScriptName());
        startScriptEditor.setFileTransformer(getFileResolver());
        // This array fixes the page order, with the start-script page third after remote and
        // installation.
        items = new IntegrationItem[] {remote, installation, startScriptEditor, jvm, port, startupMode, configSettings, previewPage,
                sessionSettings};
    }

    public boolean isCompatible(String source, String target) {
        if (source.equals(previewPage.getName()) && !target.equals(sessionSettings.getName())) {
            startScriptSummary = getServerName() + " on " + getHost();
            findConvenienceScripts();
            showPreview();
        } else if (source.equals(sessionSettings.getName()) && target.equals(previewPage.getName())) {
            // readLines can yield null; a null list is handled like a failed edit, so the user is
            // sent back to the start-script page and the transition is refused.
            List lines = readLines(startScriptFile);
            if (lines == null || !modifyScript(lines)) {
                startScriptEditor.invalidateSelection();
                context.selectPhase(startScriptEditor.getName());
                return false;
            }
            // The edited lines go to the derived profiling file, so the selected start script
            // itself is not written here.
            writeScript(lines, profilingScriptFile);
            makeExecutable(profilingScriptFile);
            modifyConvenienceScripts();
            // The session's command comes from the profiling script, so writeScript must finish
            // before the session is created.
            SessionConfig2 sessionConfig2 = createSession(startScriptSummary, buildStartCommand(), getFallbackCommand());
            startScriptSummary = sessionConfig2.getName();
            sessionSettings.setSession(sessionConfig2);
        }
        return super.isCompatible(source, target);
    }

    private String buildStartCommand() {
        // Example: a profiling script at /srv/bin/p.sh with extraStartArgs " start -fg" gives
        // "/srv/bin/p.sh" in quotes followed by " start -fg".
        return "\"" + profilingScriptFile.getPath() + "\"" + extraStartArgs;
    }

    private String getFallbackCommand() {
        // The switch holds only a default branch, so every type gets a null fallback command.
        switch (getType()) {
            default:
                return null;
        }
    }

    /**
     * Returns the expected start script name for the current type to label the script page,
     * picking the extension by platform; several entries are patterns or hints rather than exact
     * names, and unlisted types give null. Example: type 3 on Windows gives "run.bat".
     */
    public String getScriptName() {
        boolean isWin = platform.isWindows();

        switch (getType()) {
            case 1: case 2: case 29: case 60:
                return "startup." + (isWin ? "bat" : "sh");
            case 3: case 4: case 28:
                return "run." + (isWin ? "bat" : "sh");
            case 5:
                return "startWeblogic." + (isWin ? "cmd" : "sh");
            case 6: case 7: case 8: case 31: case 47:
            case 50: case 51: case 52: case 53:
                return "start[..]." + (isWin ? "cmd" : "sh");
            case 15: case 23:
                return "startDynamo." + (isWin ? "bat" : "");
            case 20:
                return "jetty." + (isWin ? "bat" : "sh");
            case 35:
                return "jonas" +  (isWin ? ".bat" : "");
            case 36: case 37:
                return "runserver" + (isWin ? ".bat" : ".sh");
            case 44:
                return "[application name]" + (isWin ? ".CMD" : "") + " inside the WOA package directory";
            case 54: case 59:
                return "start[..]." + (isWin ? "cmd" : "sh") + " (in the bin directory of a domain)";
            case 58:
                return "geronimo" +  (isWin ? ".bat" : ".sh");
            default:
                return null;
        }
    }

    /**
     * Only types 54 and 59 get a transformer; it redirects a file picked next to the bin directory
     * to the same-named script inside it.
     */
    private FileChooserPage.FileTransformer getFileResolver() {
        FileChooserPage.FileTransformer result = null;
        switch (getType()) {
            case 54: case 59:
                result = new FileChooserPage.FileTransformer() {
                    public File transform(File f) {
                        // Example: a chosen /d/dom/startX.sh becomes /d/dom/bin/startX.sh.
                        File scriptFile = new File(f.getParentFile(), "bin" + File.separator + f.getName());
                        // When no such script exists under bin, the user's choice is kept
                        // unchanged.
                        if (!scriptFile.exists())
                            return f;

                        String message = "<html>The actual start script in the <b>bin</b> directory of a domain has to be selected.<br><br>Do you want to use that file instead?";
                        // A yes answer swaps in the bin script; any other answer yields null.
                        if (FrontendApplication.showChoice(getContext(), message, YesNoOption.YES, YesNoOption.YES, 3) == YesNoOption.YES)
                            return scriptFile;
                        return null;
                    }
                };
                break;
        }
        return result;
    }

    private void findConvenienceScripts() {
        // These two files are set for every type, so the preview and the later edit step can rely
        // on them.
        startScriptFile = startScriptEditor.getSelectedFile();
        profilingScriptFile = getZendeNoFile(startScriptFile);
        // Only type 3 looks for convenience scripts; they are searched in the profiling script's
        // directory and kept in a fixed order, skipping any that do not exist.
        if (getType() == 3) {
            String suffix = platform.isWindows() ? ".bat" : ".sh";
            File parentDir = profilingScriptFile.getParentFile();
            File tomcatScript = new File(parentDir, "run_with_tomcat" + suffix);
            File catalinaScript = new File(parentDir, "run_with_catalina" + suffix);
            File jettyScript = new File(parentDir, "run_with_jetty" + suffix);
            convenienceScriptFiles = new ArrayList<File>();
            if (tomcatScript.exists())
                convenienceScriptFiles.add(tomcatScript);
            if (catalinaScript.exists())
                convenienceScriptFiles.add(catalinaScript);
            if (jettyScript.exists())
                convenienceScriptFiles.add(jettyScript);
        }
    }

    /**
     * Builds the preview text by appending styled pieces in order, so the call order below is the
     * order the user reads; it needs findConvenienceScripts to have set both script files.
     */
    private void showPreview() {
        DefaultStyledDocument document = new DefaultStyledDocument();
        appendDescription(document);
        appendText(document, "\nStart script: ", DocumentStyles.PLAIN_STYLE);
        appendText(document, startScriptFile.toString(), DocumentStyles.BOLD_STYLE);
        appendText(document, "\n\nA start script to be used for profiling will be created in the same directory. The name of this script will be ", DocumentStyles.PLAIN_STYLE);
        appendText(document, profilingScriptFile.getName(), DocumentStyles.BOLD_STYLE);
        appendTomcatNote(document);
        appendText(document, "\n\nAttention: ", DocumentStyles.BOLD_STYLE);
        appendText(document, "If necessary, please remove debugging arguments and any -XX arguments from the java invocation in the profiling start script.", DocumentStyles.PLAIN_STYLE);
        appendConvenienceNote(document);
        appendSessionNote(document, startScriptSummary);
        previewPage.setDocument(document);
    }

    /**
     * Names the variable that modifyScript sets for the same types, so the warning matches what
     * the generated script changes: 1, 29 and 60 use CATALINA_OPTS, 2 uses TOMCAT_OPTS, and 4 and
     * 28 use JAVA_OPTS.
     */
    private void appendTomcatNote(DefaultStyledDocument document) {
        String envVariable = null;
        switch (getType()) {
            case 1:
            case 29:
            case 60:
                envVariable = CATALINA_OPTS_ENV;
                break;
            case 2:
                envVariable = TOMCAT_OPTS_ENV;
                break;
            case 4:
            case 28:
                envVariable = JAVA_OPTS_ENV;
                break;
        }

        // Other types get no variable and therefore no warning.
        if (envVariable != null) {
            appendText(document, "\n\nAttention: ", DocumentStyles.BOLD_STYLE);
            appendText(document, "If you have modified the variable ", DocumentStyles.PLAIN_STYLE);
            appendText(document, envVariable, DocumentStyles.BOLD_STYLE);
            appendText(document, ", please make sure that it does not collide with ZendeNo's modifications which are clearly indicated in the generated script.", DocumentStyles.PLAIN_STYLE);
        }

    }

    /**
     * Lists the names of the profiling copies, not of the originals. Example: two scripts give
     * "The corresponding convenience scripts A, B will be generated."
     */
    private void appendConvenienceNote(DefaultStyledDocument document) {
        if (convenienceScriptFiles != null && convenienceScriptFiles.size() > 0) {
            appendText(document, "\n\nThe corresponding convenience script" + (convenienceScriptFiles.size() > 1 ? "s " : " "), DocumentStyles.PLAIN_STYLE);
            int i = 0;
            for (File file : convenienceScriptFiles) {
                if (i > 0)
                    appendText(document, ", ", DocumentStyles.PLAIN_STYLE);
                appendText(document, getZendeNoFile(file).getName(), DocumentStyles.BOLD_STYLE);
                i++;
            }
            appendText(document, " will be generated.", DocumentStyles.PLAIN_STYLE);
        }
    }

    /**
     * Edits the lines in place for the current type and returns false when an anchor line is
     * missing or a required rewrite of the java call matched nothing; each failed rewrite shows an
     * invalid-script error first.
     */
    private boolean modifyScript(List<String> lines) {
        boolean isWin = platform.isWindows();
        // An all-blank file only triggers a warning; editing continues and will normally fail at
        // the anchor search.
        if (allBlank(lines))
            FrontendUtil.showMessage(context, "The file " + startScriptFile.toString() + " is empty.", 0);

        switch (getType()) {
            case 1: case 29: case 60:
                // Outside Windows the block goes before the exec line so the variable is set
                // before launch; on Windows it follows the label.
                if (!insertOptions(lines, CATALINA_OPTS_ENV, isWin ? ":doneSetArgs" : "exec ", !isWin))
                    return false;
                String command1;
                String command2;
                if (isWin) {
                    command1 = "call (.*) start";
                    command2 = "call $1 run";
                } else {
                    command1 = "exec (.*) start";
                    command2 = "exec $1 run";
                }
                // The patterns are regular expressions whose $1 keeps the captured command, so
                // "exec X start" becomes "exec X run"; the result is ignored, so no match is not
                // an error here.
                replaceInLines(lines, command1, command2, false);
                break;
            case 2:
                if (!insertOptions(lines, TOMCAT_OPTS_ENV, isWin ? ":start" : "BASEDIR=", false))
                    return false;
                if (isWin) {
                    command1 = "call (.*) start";
                    command2 = "call $1 run";
                } else {
                    command1 = "BASEDIR(.*) start";
                    command2 = "BASEDIR$1 run";
                }
                replaceInLines(lines, command1, command2, false);
                break;
            case 3:
                if (!insertOptions(lines, JAVA_OPTS_ENV_2, isWin ? "set JAXP" : "JAXP=\"", false))
                    return false;
                if (isWin) {
                    command1 = "^java %JAXP%";
                    command2 = "java %JAVA_OPTS% %JAXP%";
                } else {
                    command1 = "^java \\$HOTSPOT";
                    command2 = "java \\$JAVA_OPTS \\$HOTSPOT";
                }
                if (!replaceInLinesExceptVersion(lines, command1, command2, false)) {
                    showInvalidScriptError(startScriptFile);
                    return false;
                }
                if (!isWin)
                    prefixMatchingLines(lines, "HOTSPOT=", true);
                break;
            case 4: case 28:
                if (!insertOptions(lines, JAVA_OPTS_ENV, isWin ? "set JAVA_OPTS=" : "JAVA_OPTS=", false))
                    return false;
                break;
            case 5:
                if (!insertOptions(lines, JAVA_OPTIONS_ENV, isWin ? ":runWebLogicJava" : "  # Java 2", false))
                    return false;
                // Each backslash pair written in the Java source becomes one escaped backslash in
                // the regex, so this matches a single literal backslash in the script path.
                if (isWin && !replaceInLinesExceptVersion(lines, "^%JAVA_HOME%\\\\bin\\\\java ",
                        "%JAVA_HOME%\\\\bin\\\\java %JAVA_OPTIONS% ", false)) {
                    showInvalidScriptError(startScriptFile);
                    return false;
                }
                break;
            case 6:
                // Outside Windows the anchor is the java line itself, and before=true places the
                // block just above it.
                if (!insertOptions(lines, JAVA_OPTIONS_ENV, isWin ? ":runWebLogic" : "  java $JAVA_OPTIONS", !isWin))
                    return false;
                if (isWin && !replaceInLinesExceptVersion(lines, "^\"?%JAVA_HOME%\\\\bin\\\\java\"? -hotspot",
                        "\"%JAVA_HOME%\\\\bin\\\\java\" %JAVA_OPTIONS% ", false)) {
                    showInvalidScriptError(startScriptFile);
                    return false;
                }
                // Drops -hotspot from the remaining lines; on Windows the java line has already
                // lost it through the rewrite above.
                replaceInLines(lines, "-hotspot", "", true);
                break;
            case 7:
                if (!insertOptions(lines, JAVA_OPTIONS_ENV, isWin ? ":runWebLogic" : "$JAVACMD $JAVA_OPTIONS", !isWin))
                    return false;
                if (isWin && !replaceInLinesExceptVersion(lines, "^\"?%JAVA_HOME%\\\\bin\\\\java\"? -hotspot",
                        "\"%JAVA_HOME%\\\\bin\\\\java\" %JAVA_OPTIONS% ", false)) {
                    showInvalidScriptError(startScriptFile);
                    return false;
                }
                replaceInLines(lines, "-hotspot", "", true);
                break;
            case 8:
                if (isWin)
                    prefixMatchingLines(lines, "set JAVA_VM=", true);
                if (!insertOptions(lines, JAVA_OPTIONS_ENV, isWin ? "call " : "JAVA_VM=", isWin))
                    return false;
                replaceInLines(lines, "-hotspot", "", true);
                break;
            case 15:
                // For this type the java line is rewritten first and the variable block is
                // inserted afterwards at the STATUS= or :firststart anchor.
                if (isWin) {
                    if (!replaceInLinesExceptVersion(lines, "%JAVA_VM% %JAVA_ARGS% %DYN_EXTRA_ARGS%",
                            "%JAVA_VM% %ZENDENO_OPTIONS% %JAVA_ARGS% %DYN_EXTRA_ARGS%", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                } else {
                    if (!replaceInLinesExceptVersion(lines, "\\${JAVA_VM} \\${JAVA_ARGS} \\${DYN_EXTRA_ARGS}",
                            "\\${JAVA_VM} \\${ZENDENO_OPTIONS} \\${JAVA_ARGS} \\${DYN_EXTRA_ARGS}", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                }
                if (!insertOptions(lines, ZENDENO_OPTIONS_ENV, isWin ? ":firststart" : "STATUS=", false))
                    return false;
                break;
            case 20:
                // Only on Windows does the Jetty-style classpath rewrite count as required;
                // elsewhere only the anchor must exist.
                if (isWin && !replaceInLines(lines, "-cp %CP%", "%JAVA_OPTIONS% -cp %CP%", false)) {
                    showInvalidScriptError(startScriptFile);
                    return false;
                }
                if (!insertOptions(lines, JAVA_OPTIONS_ENV_2, isWin ? ":jetty_port_set" : "JAVA_OPTIONS=", false))
                    return false;
                break;
            case 23:
                if (isWin) {
                    if (!replaceInLinesExceptVersion(lines, "%JAVA_VM% %JAVA_ARGS% %SECURITY_ARGS% %DYN_EXTRA_ARGS%",
                            "%JAVA_VM% %ZENDENO_OPTIONS% %JAVA_ARGS% %SECURITY_ARGS% %DYN_EXTRA_ARGS%", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                } else {
                    if (!replaceInLinesExceptVersion(lines, "\\${JAVA_VM} \\${JAVA_ARGS} \\${SECURITY_ARGS} \\${DYN_EXTRA_ARGS}",
                            "\\${JAVA_VM} \\${ZENDENO_OPTIONS} \\${JAVA_ARGS} \\${SECURITY_ARGS} \\${DYN_EXTRA_ARGS}", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                }
                if (!insertOptions(lines, ZENDENO_OPTIONS_ENV_2, isWin ? ":firststart" : "STATUS=", false))
                    return false;
                break;
            case 31:
                // The three rewrites put the java path in quotes and turn ${JAVA_HOME} into
                // $JAVA_HOME; they must precede insertOptions and the final rewrite, whose anchors
                // and patterns expect the quoted $JAVA_HOME form.
                addSunVendorLines(lines);
                replaceInLinesExceptVersion(lines, "^%JAVA_HOME%\\\\bin\\\\java", "\"%JAVA_HOME%\\\\bin\\\\java\"", true);
                replaceInLinesExceptVersion(lines, "^\\$JAVA_HOME\\/bin\\/java", "\"\\$JAVA_HOME\\/bin\\/java\"", true);
                replaceInLinesExceptVersion(lines, "^\\${JAVA_HOME}\\/bin\\/java", "\"\\$JAVA_HOME\\/bin\\/java\"", true);
                if (!insertOptions(lines, ZENDENO_OPTIONS_ENV_3, isWin ? "\"%JAVA_HOME%\\bin\\java\"" : "\"$JAVA_HOME/bin/java\"", true))
                    return false;
                if (isWin) {
                    if (!replaceInLinesExceptVersion(lines, "\"%JAVA_HOME%\\\\bin\\\\java\" %JAVA_VM%",
                            "\"%JAVA_HOME%\\\\bin\\\\java\" %ZENDENO_OPTIONS% %JAVA_VM%", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                } else {
                    if (!replaceInLinesExceptVersion(lines, "\"\\$JAVA_HOME\\/bin\\/java\" \\${JAVA_VM}",
                            "\"\\$JAVA_HOME\\/bin\\/java\" \\${ZENDENO_OPTIONS} \\${JAVA_VM}", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                }
                break;
            case 35:
                // This value is what buildStartCommand appends after the script path for this
                // type.
                extraStartArgs = " start -fg";
                if (!insertOptions(lines, JAVA_OPTS_ENV, isWin ? "setlocal" : "CLASSPATH=", false))
                    return false;
                break;
            case 36:
                if (isWin) {
                    if (!replaceInLinesExceptVersion(lines, "java\\.exe", "java.exe %ZENDENO_OPTS%", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                } else {
                    if (!replaceInLinesExceptVersion(lines, "java", "java \\${ZENDENO_OPTS}", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                }
                if (!insertOptions(lines, ZENDENO_OPTS_ENV, isWin ? "java.exe" : "java", true))
                    return false;
                break;
            case 37:
                if (isWin) {
                    // The \s+ accepts several blanks before -server, and the rewrite leaves one
                    // blank, so the anchor "java -server" below still finds the line.
                    if (!replaceInLinesExceptVersion(lines, "java\\s+-server", "java -server %ZENDENO_OPTS%", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                } else {
                    if (!replaceInLinesExceptVersion(lines, "java\\s+-server", "java -server \\${ZENDENO_OPTS}", false)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                }
                if (!insertOptions(lines, ZENDENO_OPTS_ENV, isWin ? "java -server" : "java -server", true))
                    return false;
                break;
            case 44:
                // The variable name differs by platform as well as the anchor.
                if (!insertOptions(lines, isWin ? JVMOPTS_ENV : JAVA_EXECUTABLE_ARGS_ENV,
                        isWin ? "echo %JAVAEXE%" : "echo ${JAVA_EXECUTABLE}", true))
                    return false;
                break;
            case 47: case 54: case 59:
                // The vendor lines go in before the options block, and the java rewrite runs last.
                addSunVendorLines(lines);
                if (!insertOptions(lines, ZENDENO_OPTIONS_ENV_4, isWin ? "@REM START WEBLOGIC" : "# START WEBLOGIC", false))
                    return false;
                if (isWin) {
                    if (!replaceInLinesExceptVersion(lines, "%JAVA_HOME%\\\\bin\\\\java %JAVA_VM%",
                            "%JAVA_HOME%\\\\bin\\\\java %ZENDENO_OPTIONS% %JAVA_VM%", true)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                } else {
                    if (!replaceInLinesExceptVersion(lines, "\\${JAVA_HOME}\\/bin\\/java \\${JAVA_VM}",
                            "\\${JAVA_HOME}\\/bin\\/java \\${ZENDENO_OPTIONS} \\${JAVA_VM}", true)) {
                        showInvalidScriptError(startScriptFile);
                        return false;
                    }
                }
                break;
            case 50: case 51: case 52: case 53:
                addSunVendorLines(lines);
                if (!insertOptions(lines, JAVA_OPTIONS_ENV_4, isWin ? "@REM START WEBLOGIC" : "# START WEBLOGIC", false))
                    return false;
                break;
            case 58:
                // Sets the argument that buildStartCommand appends directly after the quoted
                // script path.
                extraStartArgs = "run";
                if (!insertOptions(lines, JAVA_OPTS_ENV_3, isWin ? ":doneSetArgs" : "if [ \"$1\" = \"debug\" ] ; then", !isWin))
                    return false;
                break;
            default:
                // Any type with no case here stops the edit with an exception instead of producing
                // a partial script.
                throw new RuntimeException("Unknown application server " + getType());
        }
        return true;
    }

    /**
     * When the JDK vendor string starts with the checked prefix, adds a vendor assignment framed
     * by header and footer lines just after the first SETLOCAL or shebang line.
     */
    private void addSunVendorLines(List<String> lines) {
        if (getJvm().getJdkInfo().getVendor().startsWith("Sun")) {
            boolean isWin = platform.isWindows();
            int scirptEndMarker = findLineIndex(lines, isWin ? "SETLOCAL" : "#!/bin/sh");
            // The overriding findLineIndex has already offered its fallback, so -1 here means the
            // user declined it; the vendor block is then skipped without failing the edit.
            if (scirptEndMarker == -1)
                return;
            prefixMatchingLines(lines, isWin ? "SET JAVA_VENDOR=" : "JAVA_VENDOR=", false);
            // The block goes after the marker line, not before it.
            scirptEndMarker++;
            // All three inserts use the same index, so each one lands above the previous: footer,
            // then assignment, then header, giving header, assignment, footer in the file.
            lines.addAll(scirptEndMarker, getFooterLines(null));
            if (isWin)
                lines.add(scirptEndMarker, "SET JAVA_VENDOR=Sun");
            else
                lines.add(scirptEndMarker, "JAVA_VENDOR=Sun");
            lines.addAll(scirptEndMarker, getHeaderLines(null));
        }
    }

    /**
     * Inserts header, optional JAVA_VM lines, the variable's lines and footer at the anchor;
     * returns false only if no anchor index is found. Example: anchor at index 5 with before=false
     * puts the header at 6; with before=true it sits at 5 and the anchor moves down.
     */
    private boolean insertOptions(List<String> lines, String variableName, String command, boolean before) {
        int commandIndex = findLineIndex(lines, command);
        if (commandIndex == -1)
            return false;
        if (!before)
            commandIndex++;
        // As in addSunVendorLines, later inserts at the same index push earlier ones down, so the
        // footer is added first and the header last.
        lines.addAll(commandIndex, getFooterLines(null));
        insertLines(lines, commandIndex, variableName);

        switch (getType()) {
            case 31:
            case 47:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 59:
                // For these types the block also sets JAVA_VM to empty, and outside Windows
                // exports it, just below the header.
                List<String> javaVm = new ArrayList<String>();
                if (platform.isWindows())
                    javaVm.add("set JAVA_VM=");
                else {
                    javaVm.add("JAVA_VM=");
                    javaVm.add("export JAVA_VM");
                }
                lines.addAll(commandIndex, javaVm);
                break;
            default:
                break;
        }
        lines.addAll(commandIndex, getHeaderLines(null));
        return true;
    }

    /**
     * Falls back when the parent search finds nothing: it asks the user and, on answer 0, uses the
     * first non-empty line not starting with the platform comment prefix. Example: "# c", "",
     * "echo x" gives 2; with no such line it uses the last index, which is -1 for an empty list.
     */
    protected int findLineIndex(List list, String ignore) {
        int commandIndex = super.findLineIndex(list, ignore);
        if (commandIndex == -1) {
            String message = "The file " + startScriptFile.toString() + " does not seem to be\n";
            message += "a " + getServerName() + " start script.\n";
            message += "Should a fallback modification be attempted?";
            int choice = FrontendUtil.askOption2(context, message, MessageDialogs.YES_NO_OPTIONS, 2);
            if (choice == 0) {
                // fall back to the first non-empty line that is not a comment
                String comment = platform.getCommentPrefix();
                ListIterator it = list.listIterator();
                while (it.hasNext()) {
                    String line = (String) it.next();
                    // startsWith is applied without trimming, so an indented comment can be chosen
                    // as the fallback line.
                    if (line.startsWith(comment))
                        continue;
                    if (line.trim().length() > 0) {
                        commandIndex = it.previousIndex();
                        break;
                    }
                }
                if (commandIndex == -1)
                    commandIndex = list.size() - 1;                
            }
        }
        return commandIndex;
    }

    /**
     * Type 3 only: each convenience script that mentions the start script's name gets a profiling
     * copy naming the profiling script instead, and unreadable scripts are skipped.
     */
    protected void modifyConvenienceScripts() {
        if (convenienceScriptFiles == null)
            return;

        for (File scriptFile : convenienceScriptFiles) {
            switch (getType()) {
                case 3:
                    File profilingScripFile = getZendeNoFile(scriptFile);
                    List<String> lines = readLines(scriptFile);
                    if (lines == null)
                        continue;
                    boolean replaced = replaceInLines(lines, startScriptFile.getName(), profilingScriptFile.getName(), false);
                    // Nothing is written for a script that contains no mention of the start
                    // script's name.
                    if (replaced) {
                        writeScript(lines, profilingScripFile);
                        makeExecutable(profilingScripFile);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
