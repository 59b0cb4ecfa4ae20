/*
 * Creates a profiling copy of an application server start script. The user picks the script on the
 * editor page, and for type 99 a resolver may redirect the choice. On the summary step,
 * locateStartScript fixes the input and copy paths and createProfilingScript previews them. On the
 * session step the script is read, modifyScript inserts option lines at a type-specific anchor,
 * and the copy is written and prepared. A session configuration is then built from the copy's
 * command and an optional stop command. getServerType drives every choice, so the switches in
 * getStartScriptName, addVariableNotice, modifyScript, getRunArgument and getJvmArgs need matching
 * cases.
 */
package com.zendeno.frontend.e.a.serverconfig;

import com.welneria.framework.gui.MessageOption;
import com.welneria.framework.util.StringUtils;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.setup.ServerWizard;
import com.zendeno.frontend.appserver.setup.WizardContext;
import com.zendeno.frontend.appserver.setup.WizardPage;
import com.zendeno.frontend.e.a.wizard.StartScriptEditor;
import com.zendeno.frontend.e.a.wizard.SummaryStep;
import com.zendeno.frontend.appserver.setup.wizard.script.AlternateScriptResolver;
import com.zendeno.model.SessionConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

public class StartScriptWizard extends ServerWizard {
    /**
     * Variable that receives the options for type 30.
     */
    private static final String CATALINA_OPTS_VAR = "CATALINA_OPTS";
    private static final String JAVA_OPTS_VAR = "JAVA_OPTS";
    /**
     * Variable used only for type 99, which splices it into the java command line.
     */
    private static final String ZENDENO_OPTIONS_VAR = "ZENDENO_OPTIONS";
    private static final String JAVA_OPTS_ALT = "JAVA_OPTS";
    private static final String JAVA_OPTS_ALT2 = "JAVA_OPTS";
    private static final String JAVA_OPTS_ALT3 = "JAVA_OPTS";

    private StartScriptEditor scriptEditor;
    /**
     * Input script chosen on the editor page.
     */
    private File startScript;
    /**
     * Copy that receives the modified lines and is started by the session.
     */
    private File profilingScript;
    /**
     * Appended after the quoted script path; only type 92 sets it, inside modifyScript, so
     * modifyScript must run before getScriptCommand.
     */
    private String extraArgs = "";
    /**
     * Holds the "server on host" label for the summary, then the session configuration's name.
     */
    private String profilingCommand;

    public StartScriptWizard(String mainTitle) {
        super(mainTitle);
    }

    @Override
    public void init(WizardContext context) {
        super.init(context);
        // The expected script name is shown to the user; the resolver, non-null only for type 99,
        // may substitute another file.
        scriptEditor = new StartScriptEditor(context, this, getStartScriptName());
        scriptEditor.setResolver(createScriptLocator());
        pages = new WizardPage[] {
                startPage,
                introPage,
                createStep(sourcePage),
                scriptEditor,
                createStep(optionsPage),
                summaryPage,
                sessionPage
        };
    }

    @Override
    public boolean onValueChanged(String id, String newPageName) {
        if (id.equals(summaryPage.getName()) && !newPageName.equals(sessionPage.getName())) {
            // Must run before createProfilingScript, which reads startScript and profilingScript.
            profilingCommand = getServerName() + " on " + getHostName();
            locateStartScript();
            createProfilingScript();
        } else if (id.equals(sessionPage.getName()) && newPageName.equals(summaryPage.getName())) {
            // Reads the original script, edits the lines in memory and writes them to
            // profilingScript.
            List<String> lines = readLines(startScript);
            if (lines != null && modifyScript(lines)) {
                writeLines(lines, profilingScript);
                prepareScript(profilingScript);
            } else {
                scriptEditor.reset();
                wizardFrame.setStatus(scriptEditor.getName());
                return false;
            }

            // Passes the quoted profiling script plus extraArgs as the start command and, for type
            // 86, the derived stop script.
            SessionConfig sessionConfig = createConfig(profilingCommand, getScriptCommand(), getRunArgument());
            profilingCommand = sessionConfig.getName();
            sessionPage.setConfig(sessionConfig);
        }
        return super.onValueChanged(id, newPageName);
    }

    private String getScriptCommand() {
        // E.g. a profiling script /opt/s/bin/p.sh with extraArgs " start -fg" gives
        // "/opt/s/bin/p.sh" start -fg, quotes included.
        return "\"" + profilingScript.getPath() + "\"" + extraArgs;
    }

    private String getRunArgument() {
        switch (getServerType()) {
            case 86:
                // The full path is passed to StringUtils.replaceAll to turn "startup" into
                // "shutdown", and the result is quoted; paths without "startup", and all other
                // types, give null.
                String name = startScript.getPath();
                if (name.contains("startup"))
                    return "\"" + StringUtils.replaceAll(name, "startup", "shutdown") + "\"";
                else
                    return null;
            default: return null;
        }
    }

    public String getStartScriptName() {
        boolean windows = platform.isWindows();

        String name;
        switch (getServerType()) {
            case 30:
            case 86:
                name = "startup." + (windows ? "bat" : "sh");
                break;

            case 28:
            case 75:
            case 79:
                name = "run." + (windows ? "bat" : "sh");
                break;

            case 81:
            case 96:
                name = "standalone." + (windows ? "bat" : "sh");
                break;

            case 92:
                name = "jonas" + (windows ? ".bat" : "");
                break;

            case 99:
                // For type 99 this is a descriptive hint with a placeholder and a note, not a file
                // name that can exist.
                name = "start[..]." + (windows ? "cmd" : "sh") + " (in the bin directory of a domain)";
                break;

            default:
                // Unlisted types get no name; modifyScript throws for the same types.
                name = null;
        }
        return name;
    }

    private AlternateScriptResolver createScriptLocator() {
        // Stays null for every type except 99, so no substitution happens for the others.
        AlternateScriptResolver scriptResolver = null;
        switch (getServerType()) {
            case 99:
                // the start script of a domain lives in its bin directory
                scriptResolver = (file, console) -> {
                    boolean ok = true;
                    // E.g. choosing /d/dom/startX.sh checks for /d/dom/bin/startX.sh.
                    File alternative = new File(file.getParentFile(), "bin" + File.separator + file.getName());
                    if (alternative.exists()) {
                        // In console mode the question is asked as text with yes as the default;
                        // cancelling counts as no.
                        if (console != null) {
                            console.println();
                            console.println("The actual start script in the bin directory of a domain has to be selected.");
                            try {
                                boolean yes = console.askYesNo(FrontendMessages.getMessage("use.that.file.instead.label"), true);
                                if (!yes)
                                    ok = false;
                            } catch (UserCanceledException e) {
                                ok = false;
                            }
                        } else {
                            // Without a console, a dialog asks the same question with YES as the
                            // default option.
                            ok = Resources.showOptionDialog(getParentWindow(),
                                    FrontendMessages.getMessage("confirm.alternate.start.script.location.alert"),
                                    FrontendMessages.getText("confirm.alternate.start.script.location.message",
                                            "The actual start script in the \"bin\" directory of a domain has to be selected.\n\n" +
                                                    "Do you want to use that file instead?"),
                                    MessageOption.YES, MessageOption.YES, JOptionPane.QUESTION_MESSAGE).confirm();
                        }
                        // Declining gives null instead of a file; when no bin alternative exists,
                        // the chosen file is used as it is.
                        if (!ok)
                            return null;
                        else
                            return alternative;
                    }
                    return file;
                };
                break;
        }
        return scriptResolver;
    }

    private void locateStartScript() {
        startScript = scriptEditor.getFile();
        // createProfilingFile derives the copy's path from the chosen script.
        profilingScript = createProfilingFile(startScript);
    }

    private void createProfilingScript() {
        DefaultStyledDocument document = new DefaultStyledDocument();
        addIntro(document);
        addLabel(document, FrontendMessages.getMessage("appserver.start.script.label"), 1);
        addText(document, startScript.toString(), SummaryStep.boldAttributes);
        addNotice(document,
                FrontendMessages.buildHtml("appserver.modify.start.script.handler.notice",
                        "<p>A start script to be used for profiling will be created in the same directory." +
                        " The name of this script will be <b>{0,comment:file name}</b></p>").
                format(profilingScript.getName()));
        // Shown only for types whose options go through CATALINA_OPTS or JAVA_OPTS; types 92 and
        // 99 get no warning.
        addVariableNotice(document);
        addNotice(document, FrontendMessages.getHtml("appserver.modify.start.script.handler.debugging.notice",
                "<p><b>Attention: </b>If necessary, please remove debugging arguments and any " +
                "-XX arguments from the java invocation in the profiling start script.</p>"));
        // The block shows the "server on host" label set in onValueChanged.
        addCodeBlock(document, profilingCommand);
        summaryPage.showDocument(document);
    }

    private void addVariableNotice(DefaultStyledDocument document) {
        String variableName;
        switch (getServerType()) {
            case 30:
                variableName = CATALINA_OPTS_VAR;
                break;

            case 28:
            case 75:
            case 79:
            case 81:
            case 96:
            case 86:
                variableName = JAVA_OPTS_VAR;
                break;

            default:
                variableName = null;
        }
        if (variableName != null)
            addNotice(document,
                    FrontendMessages.buildHtml("appserver.modify.start.script.variable.notice",
                            "<p><b>Attention:</b> If you have modified the variable <b>{0,comment:variable name}</b>, " +
                            "please make sure that it does not collide with ZendeNo's " +
                            "modifications, which are clearly indicated in the generated script.</p>").
                    format(variableName));
    }

    private boolean modifyScript(List<String> lines) {
        boolean ok = true;
        boolean windows = platform.isWindows();

        // An empty script only triggers the error message; processing still continues into the
        // switch.
        if (isEmpty(lines))
            Resources.showMessage(wizardFrame, errorTitle,
                    FrontendMessages.getMessage("file.0.is.empty.alert", new Object[] {startScript.toString()}),
                    JOptionPane.ERROR_MESSAGE);

        switch (getServerType()) {
            case 30: {
                // For type 30 on Windows the lines go after the ":doneSetArgs" label; elsewhere
                // they go before the first "exec " line.
                ok = insertOptions(lines, CATALINA_OPTS_VAR, windows ? ":doneSetArgs" : "exec ", !windows);
                if (!ok)
                    break;
                String fromPattern;
                String toPattern;
                if (windows) {
                    fromPattern = "call (.*) start";
                    toPattern = "call $1 run";
                } else {
                    fromPattern = "exec (.*) start";
                    toPattern = "exec $1 run";
                }
                // Changes the final start to run: the regex keeps the text between the keyword and
                // "start" through $1, e.g. "exec x.sh start" becomes "exec x.sh run"; the result
                // is not checked.
                replaceMatching(lines, fromPattern, toPattern, false);
                break;
            }

            case 28:
                // With after false, the options land right after the first JAVA_OPTS assignment
                // line.
                ok = insertOptions(lines, JAVA_OPTS_VAR, windows ? "set JAVA_OPTS=" : "JAVA_OPTS=", false);
                break;

            case 86:
                // The options go right after the EXECUTABLE assignment line.
                ok = insertOptions(lines, JAVA_OPTS_VAR, windows ? "SET EXECUTABLE=" : "EXECUTABLE=", false);
                if (!ok)
                    break;
                break;

            case 81:
            case 96:
                // With after true, the options are inserted before the matched line.
                ok = insertOptions(lines, JAVA_OPTS_VAR, windows ? "if \"x%JAVA_HOME%\"" : "export JBOSS_HOME", true);
                break;

            case 92:
                ok = insertOptions(lines, JAVA_OPTS_VAR, windows ? "setlocal" : "CLASSPATH=", false);
                // Stored for getScriptCommand, which appends it to the script path.
                extraArgs = " start -fg";
                break;

            case 75:
            case 79:
                // On Windows the anchor is the same as for types 81 and 96; elsewhere the options
                // go before the JAVA_OPTS= line.
                ok = insertOptions(lines, JAVA_OPTS_VAR, windows ? "if \"x%JAVA_HOME%\"" : "JAVA_OPTS=", true);
                break;

            case 99:
                // Type 99 passes its options through ZENDENO_OPTIONS. The java invocation is
                // rewritten to include that variable before JAVA_VM. The patterns are regexes,
                // which is why backslashes, slashes and the dollar brace are escaped.
                ok = insertOptions(lines, ZENDENO_OPTIONS_VAR, windows ? "@REM START WEBLOGIC" : "# START WEBLOGIC", false);
                if (!ok)
                    break;
                if (windows)
                    ok = replaceText(lines,
                            "%JAVA_HOME%\\\\bin\\\\java %JAVA_VM%",
                            "%JAVA_HOME%\\\\bin\\\\java %ZENDENO_OPTIONS% %JAVA_VM%");
                else
                    ok = replaceText(lines,
                            "\\${JAVA_HOME}\\/bin\\/java \\${JAVA_VM}",
                            "\\${JAVA_HOME}\\/bin\\/java \\${ZENDENO_OPTIONS} \\${JAVA_VM}");
                // If the java invocation is not found, restoreFile is applied to the start script
                // and the step reports failure.
                if (!ok) {
                    restoreFile(startScript);
                    break;
                }
                break;

            // Any type without a case here reaches this exception, so every server type this
            // wizard serves needs an entry.
            default: throw new RuntimeException("Unknown application server " + getServerType());
        }
        return ok;
    }

    private boolean insertOptions(List<String> lines, String variable, String windowsMatch,
            boolean after) {
        // -1 means that no anchor was found and no fallback was accepted.
        int i = findInsertIndex(lines, windowsMatch);
        if (i == -1)
            return false;
        // With after false the index moves one line down, so the new lines follow the matched
        // line; with after true they take its index and come before it.
        if (!after)
            i++;
        List<String> leadingOptions = getLeadingOptions();
        // Every addAll uses the same index i, so blocks added later end up above earlier ones: the
        // trailing options come first and, for type 99, the JAVA_VM lines sit between them and the
        // content inserted before.
        lines.addAll(i, leadingOptions);
        insertLine(lines, i, variable);
        switch (getServerType()) {
            // For type 99, JAVA_VM is set to an empty value; outside Windows it is also exported.
            case 99:
                List<String> list = new ArrayList<String>();
                if (platform.isWindows())
                    list.add("set JAVA_VM=");
                else {
                    list.add("JAVA_VM=");
                    list.add("export JAVA_VM");
                }
                lines.addAll(i, list);
                break;
        }
        List<String> trailingOptions = getTrailingOptions();
        lines.addAll(i, trailingOptions);
        return true;
    }

    @Override
    protected String getJvmArgs() {
        // Type 79 appends two system properties naming a platform MBean server and an MBean server
        // builder class; other types keep the base arguments unchanged.
        String jvmArgs = super.getJvmArgs();
        switch (getServerType()) {

        case 79:
            jvmArgs += " -Djboss.platform.mbeanserver -Djavax.management.builder.initial=org.jboss.system.server.jmx.MBeanServerBuilderImpl";
            break;
        }
        return jvmArgs;
    }

    @Override
    protected int findInsertIndex(List lines, String windowsMatch) {
        // The fallback is used only when the anchor search fails and the user agrees; declining
        // keeps -1.
        int i = super.findInsertIndex(lines, windowsMatch);
        if (i == -1 && Resources.showOptionDialog(wizardFrame,
                FrontendMessages.getMessage("automatic.modification.failed.alert"),
                FrontendMessages.buildText("automatic.modification.failed.message",
                        "The file {0,comment:file path} does not seem to be\n" +
                        "a {1,comment:app server name} start script.\nShould a fallback modification be attempted?").
                        format(startScript.toString(), getServerName()),
                MessageOption.YES, MessageOption.NO, JOptionPane.WARNING_MESSAGE).confirm()) {
            // fallback: insert at the first line that is neither empty nor a comment
            String comment = platform.getCommentPrefix();
            ListIterator iterator = lines.listIterator();
            while (iterator.hasNext()) {
                String line = (String) iterator.next();
                // Lines that start with platform.getCommentPrefix() and blank lines are skipped.
                if (!line.startsWith(comment) && !line.trim().isEmpty()) {
                    // After next(), previousIndex is the index of the line just read; e.g. with
                    // prefix "#" and the lines "#!/bin/sh", "# setup", "" and "A=1", it is 3.
                    i = iterator.previousIndex();
                    break;
                }
            }
            // A script of only comments and blank lines falls back to its last line; for an empty
            // list the index stays -1, so insertOptions fails.
            if (i == -1)
                i = lines.size() - 1;
        }
        return i;
    }
}
