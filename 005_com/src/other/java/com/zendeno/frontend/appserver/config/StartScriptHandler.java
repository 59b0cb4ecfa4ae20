/*
 * Builds a profiling copy of a server start script, choosing the script name, anchor line and
 * options variable by numeric integration type. setProject adds a script panel whose validator may
 * swap the chosen file for another one. Leaving textStyles fixes the start and profiling script
 * files and shows the notice. Leaving sessionHelper for textStyles reads the start script, inserts
 * the option block at the anchor, writes and marks the profiling script executable, and stores a
 * session that runs it. Type 86 also passes a stop script path to the session.
 */
package com.zendeno.frontend.appserver.config;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.listener.ListUtil;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.AppServerIntegration;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.integration.wizard.FileChooserPage;
import com.zendeno.frontend.integration.wizard.ScriptPanel;
import com.zendeno.frontend.integration.wizard.SummaryPage;
import com.zendeno.settings.SessionConfig2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.text.DefaultStyledDocument;

/**
 * Integrates servers by copying their start script into a separate profiling script with ZendeNo
 * options inserted at a server-specific anchor line.
 */
public class StartScriptHandler extends AppServerIntegration {
    private static final String CATALINA_OPTS_VAR = "CATALINA_OPTS";
    private static final String JAVA_OPTS_1 = "JAVA_OPTS";
    private static final String ZENDENO_OPTIONS_VAR = "ZENDENO_OPTIONS";
    private static final String JAVA_OPTS_2 = "JAVA_OPTS";
    private static final String JAVA_OPTS_3 = "JAVA_OPTS";
    private static final String JAVA_OPTS_4 = "JAVA_OPTS";

    /**
     * This is the panel where the user picks the start script; for type 99 its validator may
     * replace the chosen file.
     */
    private ScriptPanel variablePanel;

    /**
     * prepareFiles sets these when leaving textStyles and they are read again when leaving
     * sessionHelper, so that transition must come first.
     */
    private File startScriptFile, profilingScriptFile;
    /**
     * extraArgs stays empty except for type 92, where patchScript sets it; it is appended to the
     * profiling script command.
     */
    private String extraArgs = "", description;


    public StartScriptHandler(String integrationID) {
        super(integrationID);
    }


    @Override
    public void setProject(IntegrationWizard project) {
        super.setProject(project);

        // The panel receives the expected script name for the current type, which for type 99 is a
        // description rather than a file name.
        variablePanel = new ScriptPanel(project, this, getStartScriptName());
        variablePanel.setValidator(getScriptResolver());

        components = new ConfigFileUtil[] { launchSettings, scriptSettings, filterStartScript(startScript),
                                            variablePanel, filterPortSettings(portSettings), textStyles, sessionHelper };
    }

    @Override
    public boolean accepts(String sourcePanel, String destinationPanel) {
        if (sourcePanel.equals(textStyles.getName()) && !destinationPanel.equals(sessionHelper.getName())) {
            description = getServerName() + " on " + getHostForSession();

            prepareFiles();
            showScriptNotice();
        }
        else if (sourcePanel.equals(sessionHelper.getName()) && destinationPanel.equals(textStyles.getName())) {
            LinkedList<String> list = readScriptLines(startScriptFile);
            // A missing file or a failed patch sends the user back to the script panel with the
            // path cleared and refuses the move.
            if (list == null || !patchScript(list)) {
                variablePanel.clearPath();
                project.goToPhase(variablePanel.getName());
                return false;
            }

            // The patched lines go to the separate profiling script; this class only reads the
            // original start script.
            writeScript(list, profilingScriptFile);
            makeExecutable(profilingScriptFile);

            // patchScript must run first because it may set extraArgs, which getScriptCommand
            // appends.
            SessionConfig2 scp = buildSession(description, getScriptCommand(), getStartupPathArgument());
            description = scp.getDescription();
            sessionHelper.setSession(scp);
        }
        return super.accepts(sourcePanel, destinationPanel);
    }

    private String getScriptCommand() {
        // Example: a profiling script path P gives "\"P\" start -fg" for type 92, and just the
        // quoted path for other types.
        return "\"" + profilingScriptFile.getPath() + "\"" + extraArgs;
    }

    private String getStartupPathArgument() {
        switch (getIntegrationType()) {
            case 86:
                String startupPath = startScriptFile.getPath();
                // Only type 86 supplies a stop script, derived by replacing "startup" in the start
                // script path, e.g. "/srv/tc/bin/startup.sh" gives "\"/srv/tc/bin/shutdown.sh\"";
                // a path without "startup" yields null.
                if (startupPath.contains("startup")) {
                    return "\"" + ListUtil.replaceText(startupPath, "startup", "shutdown") + "\"";
                }
                break;
        }
        return null;
    }

    public String getStartScriptName() {
        boolean windows = platform.isWindows();
        switch (getIntegrationType()) {
            case 28:
            case 75:
            case 79:
                return "run." + (windows ? "bat" : "sh");
            case 30:
            case 86:
                return "startup." + (windows ? "bat" : "sh");
            case 81:
            case 96:
                return "standalone." + (windows ? "bat" : "sh");
            case 92: return "jonas" + (windows ? ".bat" : "");
            case 99:
                // Type 99 returns a description for display rather than a literal file name; types
                // not listed here give null.
                return "start[..]." + (windows ? "cmd" : "sh") + " (in the bin directory of a domain)";
        }
        return null;
    }

    private FileChooserPage.FileValidator getScriptResolver() {
        switch (getIntegrationType()) {
            case 99:
                return (selectedFile, frontend) -> {
                    // Looks for a file of the same name in a bin directory next to the chosen
                    // file, e.g. for ".../domain/start.sh" it checks ".../domain/bin/start.sh".
                    File actual = new File(selectedFile.getParentFile(), "bin" + File.separator + selectedFile.getName());
                    if (actual.exists()) {
                        boolean choiceMade;
                        // A non-null frontend means the question is asked on the console, where
                        // cancelling counts as no; otherwise a confirmation dialog with yes as the
                        // default is shown.
                        if (frontend != null) {
                            frontend.println();
                            frontend.println("The actual start script in the bin directory of a domain has to be selected.");
                            try {
                                choiceMade = frontend.askYesNo(FrontendMessages.getMessage("use.that.file.instead.label"), true);
                            } catch (UserCanceledException ex) {
                                choiceMade = false;
                            }
                        }
                        else {
                            choiceMade = Dialogs.showConfirm(getProject(), FrontendMessages.getMessage("confirm.alternate.start.script.location.alert"),
                                    FrontendMessages.getText("confirm.alternate.start.script.location.message", "The actual start script in the \"bin\" directory of a domain has to be selected.\n\n" +
                                            "Do you want to use that file instead?"),
                                    ConfirmChoice3.YES, ConfirmChoice3.YES, 3).isAffirmative();
                        }
                        if (choiceMade) {
                            return actual;
                        }
                        // Declining returns null, while a missing bin copy keeps the user's file
                        // as chosen.
                        return null;
                    }
                    return selectedFile;
                };
        }
        // Types other than 99 get no validator.
        return null;
    }

    private void prepareFiles() {
        startScriptFile = variablePanel.getSelectedFile();
        profilingScriptFile = toZendenoConfigFile(startScriptFile);
    }

    private void showScriptNotice() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeSettings(doc);

        appendIndented(doc, FrontendMessages.getMessage("appserver.start.script.label"), 1);
        appendStyled(doc, startScriptFile.toString(), SummaryPage.boldStyle);

        appendMarkup(doc, FrontendMessages.buildHtml("appserver.modify.start.script.handler.notice", "<p>A start script to be used for profiling will be created in the same directory. " +
                "The name of this script will be <b>{0,comment:file name}</b></p>").format(profilingScriptFile.getName()));

        // Only the types listed in appendVariableNotice get the variable warning.
        appendVariableNotice(doc);

        appendMarkup(doc, FrontendMessages.getText("appserver.modify.start.script.handler.debugging.notice", "<p><b>Attention: </b>If necessary, please remove debugging arguments and any -XX arguments " +
                "from the java invocation in the profiling start script.</p>"));
        showNotice(doc, description);
        textStyles.showDocument(doc);
    }

    private void appendVariableNotice(DefaultStyledDocument doc) {
        String varName = null;
        switch (getIntegrationType()) {
            case 28:
            case 75:
            case 79:
            case 81:
            case 96:
                varName = JAVA_OPTS_1;
                break;
            case 30:
                varName = CATALINA_OPTS_VAR;
                break;
            case 86:
                varName = JAVA_OPTS_3;
                break;
        }

        if (varName != null) {
            appendMarkup(doc, FrontendMessages.buildHtml("appserver.modify.start.script.variable.notice", "<p><b>Attention:</b> If you have modified the variable <b>{0,comment:variable name}</b>, " +
                    "please make sure that it does not collide with ZendeNo's modifications which are clearly indicated in the generated script.</p>"
                ).format(varName)
            );
        }
    }

    private boolean patchScript(List<String> list) {
        boolean windows = platform.isWindows();
        if (isBlank(list)) {
            Dialogs.showMessage(project, INVALID_START_SCRIPT_ALERT,
                    FrontendMessages.getMessage("file.0.is.empty.alert", new Object[] {startScriptFile.toString()}), 0);
        }

        // Each case names the variable to set and an anchor line; with after false the options go
        // below the anchor, with true above it. Any failed insertion aborts the whole patch.
        switch (getIntegrationType()) {
            case 28:
                if (!insertOptions(list, JAVA_OPTS_2, windows ? "set JAVA_OPTS=" : JAVA_OPTS_3 + "=", false)) {
                    return false;
                }
                break;
            case 30:
                // On Unix the block goes above the "exec " line; on Windows it goes below
                // ":doneSetArgs".
                if (!insertOptions(list, CATALINA_OPTS_VAR, windows ? ":doneSetArgs" : "exec ", !windows)) {
                    return false;
                }
                // The middle of the call or exec line is kept through $1 while the trailing
                // "start" becomes "run"; the result is not checked, so a script without such a
                // line still passes.
                replaceInLines(list,
                        windows ? "call (.*) start" : "exec (.*) start",
                        windows ? "call $1 run" : "exec $1 run", false);
                break;
            case 75:
            case 79:
                if (!insertOptions(list, JAVA_OPTS_1, windows ? "if \"x%JAVA_HOME%\"" : "JAVA_OPTS=", true)) {
                    return false;
                }
                break;
            case 81:
            case 96:
                if (!insertOptions(list, JAVA_OPTS_1, windows ? "if \"x%JAVA_HOME%\"" : "export JBOSS_HOME", true)) {
                    return false;
                }
                break;
            case 86:
                if (!insertOptions(list, JAVA_OPTS_1, windows ? "SET EXECUTABLE=" : "EXECUTABLE=", false)) {
                    return false;
                }
                break;
            case 92:
                // getScriptCommand appends these arguments to the profiling script path.
                extraArgs = " start -fg";
                if (!insertOptions(list, JAVA_OPTS_4, windows ? "setlocal" : "CLASSPATH=", false)) {
                    return false;
                }
                break;
            case 99:
                // The options go into ZENDENO_OPTIONS rather than JAVA_OPTS, so the java
                // invocation is edited below to reference that variable.
                if (!insertOptions(list, ZENDENO_OPTIONS_VAR, windows ? "@REM START WEBLOGIC" : "# START WEBLOGIC", false)) {
                    return false;
                }
                if (windows) {
                    // Type 99 also needs ZENDENO_OPTIONS placed into the java invocation; if
                    // that line is missing the patch fails.
                    if (!replaceInLinesDefault(list, "%JAVA_HOME%\\\\bin\\\\java %JAVA_VM%", "%JAVA_HOME%\\\\bin\\\\java %ZENDENO_OPTIONS% %JAVA_VM%")) {
                        showScriptReadError(startScriptFile);
                        return false;
                    }
                } else {
                    // The Unix pattern escapes $ and / so they match literally; the replacement
                    // escapes $ so the variable reference is inserted as text instead of being
                    // read as a group reference.
                    if (!replaceInLinesDefault(list, "\\${JAVA_HOME}\\/bin\\/java \\${JAVA_VM}", "\\${JAVA_HOME}\\/bin\\/java \\${ZENDENO_OPTIONS} \\${JAVA_VM}")) {
                        showScriptReadError(startScriptFile);
                        return false;
                    }
                }
                break;
            default:
                // Types without a case here are rejected with an unchecked exception.
                throw new RuntimeException("Unknown application server " + getIntegrationType());
        }
        return true;
    }

    private boolean insertOptions(List<String> list, String javaOpts, String beforeAfterAnchor, boolean after) {
        // indexOfLine may fall back to a position the user confirmed, so -1 means there is neither
        // an anchor nor an accepted fallback.
        int pos = indexOfLine(list, beforeAfterAnchor);

        if (pos == -1) {
            return false;
        }

        if (!after) {
            // With after false the insertion point moves below the anchor line; with after true
            // the block takes the anchor's index and pushes the anchor down.
            pos++;
        }
        // Every block is added at the same index, so later additions appear above earlier ones;
        // the final order is the header, the type 99 JAVA_VM lines, the option lines, then the
        // end-of-modifications lines.
        list.addAll(pos, getEndModificationsLines());
        insertLines(list, pos, javaOpts);
        switch (getIntegrationType()) {
            case 99:
                List<String> addedLines = new ArrayList<String>();
                if (platform.isWindows()) {
                    // Type 99 also sets JAVA_VM to empty, exporting it on Unix, ahead of the
                    // option lines.
                    addedLines.add("set JAVA_VM=");
                } else {
                    addedLines.add("JAVA_VM=");
                    addedLines.add("export JAVA_VM");
                }
                list.addAll(pos, addedLines);
                break;
        }
        list.addAll(pos, getAddedLinesHeader());
        return true;
    }

    @Override
    protected String buildStartCommand() {
        String res = super.buildStartCommand();
        if (getIntegrationType() == 79) {
            // Type 79 additionally gets MBean server system properties appended after the common
            // options.
            return res + " -Djboss.platform.mbeanserver -Djavax.management.builder.initial=org.jboss.system.server.jmx.MBeanServerBuilderImpl";
        }
        return res;
    }

    @Override
    protected int indexOfLine(List list, String anchor) {
        int pos = super.indexOfLine(list, anchor);
        // When the anchor is missing, the user is asked whether to fall back; declining returns -1
        // and the patch fails.
        if (pos == -1) {
            if (Dialogs.showConfirm(project,
                          FrontendMessages.getMessage("automatic.modification.failed.alert"),
                          FrontendMessages.buildText("automatic.modification.failed.message",
                                                  "The file {0,comment:file path} does not seem to be\n" +
                                                  "a {1,comment:app server name} start script.\n" +
                                                  "Should a fallback modification be attempted?").format(startScriptFile.toString(), getServerName()),
                          ConfirmChoice3.YES, ConfirmChoice3.NO, 2).isAffirmative()
            ) {
                // fall back to the first line that is neither a comment nor blank
                String commentStart = platform.getCommentPrefix();
                // Walks the lines and takes the first one that neither starts with the comment
                // prefix nor is blank; previousIndex after next gives that line's index. E.g. a
                // comment line, a blank line, then "X=1" gives 2.
                ListIterator iterator = list.listIterator();
                while (iterator.hasNext()) {
                    String line = (String) iterator.next();

                    if (!line.startsWith(commentStart) && line.trim().length() > 0) {
                        pos = iterator.previousIndex();
                        break;
                    }
                }
                if (pos == -1) {
                    // A script containing only comments and blank lines falls back to its last
                    // index; an empty list gives -1.
                    pos = list.size() - 1;
                }
                return pos;
            }
            return pos;
        }
        return pos;
    }
}
