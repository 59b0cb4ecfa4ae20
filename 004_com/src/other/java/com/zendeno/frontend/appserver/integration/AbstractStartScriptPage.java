/*
 * Shared base for wizards that turn a chosen session into a generated start script. initialize
 * creates the session chooser and output directory steps, and subclasses then set steps and supply
 * prepareSession, getBinPath, the summary notice and the header name. accepts drives the flow:
 * leaving the script editor for any step except profiling options stores the session and
 * directory, derives the script file and a default description, and rebuilds the summary. Moving
 * from profiling options back to the editor builds the subclass session, writes the script and
 * hands that session to profilingOptions. The protected fields carry the state between these
 * steps.
 */
package com.zendeno.frontend.appserver.integration;

import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.jvm.Jre;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.SessionUtils;
import com.zendeno.frontend.settings.FrontendException;
import com.zendeno.frontend.appserver.AppServerIntegration;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.wizard.DirectoryLocatorPanel;
import com.zendeno.frontend.appserver.wizard.LocalSessionPage;
import com.zendeno.frontend.appserver.wizard.SummaryWizardPage;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

public abstract class AbstractStartScriptPage extends AppServerIntegration {
    public static final Icon transformIcon = FrontendUtil.loadImage("transform_16.png");

    protected DirectoryLocatorPanel outputDirChooser;
    protected LocalSessionPage sessionChooser;
    protected File outputDir;
    /**
     * Derived in accepts as outputDir plus getBinPath(), the session id and .bat or .sh.
     */
    protected File startScript;
    protected String commandLine;
    /**
     * Set in accepts from sessionChooser; writeStartScript and the subclass patchJvmArgs read it.
     */
    protected SessionConfig session;
    /**
     * Holds whatever prepareSession returned; it is null for subclasses whose prepareSession
     * returns null.
     */
    protected SessionConfig remoteSession;

    public AbstractStartScriptPage(String name) {
        super(name);
    }

    @Override
    public Icon getIcon() {
        return transformIcon;
    }

    @Override
    public void initialize(WizardContext context) {
        super.initialize(context);
        outputDirChooser = new DirectoryLocatorPanel(context, FrontendMessages.getMessage(
                "output.directory.for.generated.start.script")) {
            @Override
            public String getIndexLabel() {
                return FrontendMessages.getMessage("locate.output.directory.index.label");
            }

            @Override
            protected String getDialogTitle() {
                return FrontendMessages.getMessage("locate.output.directory.title");
            }

            @Override
            protected String getInvalidSelectionMessage() {
                return FrontendMessages.getMessage("select.valid.output.directory.alert");
            }
        };
        sessionChooser = new LocalSessionPage(context);
        context.refresh();
    }

    @Override
    public boolean accepts(String origin, String target) {
        if (origin.equals(scriptEditor.getName()) && !target.equals(profilingOptions.getName())) {
            session = sessionChooser.getSelectedSession();
            outputDir = outputDirChooser.getSelectedFile();

            // Example: bin path "start_session_" and session id 12 on Windows give
            // <outputDir>/start_session_12.bat.
            String scriptSuffix = platform.isWindows() ? ".bat" : ".sh";
            startScript = new File(outputDir, getBinPath() + session.getId() + scriptSuffix);
            commandLine = "Remote session for \"" + session.getName() + "\"";

            writeSummary();
        } else if (origin.equals(profilingOptions.getName()) && target.equals(scriptEditor.getName())) {
            // prepareSession runs before writeStartScript so that a subclass's patchJvmArgs can
            // read remoteSession.
            remoteSession = prepareSession(session);
            writeStartScript(startScript);
            profilingOptions.setSession(remoteSession);
        }

        // Every path ends here, so the base class still makes the accept decision after the side
        // effects above.
        return super.accepts(origin, target);
    }

    protected abstract SessionConfig prepareSession(SessionConfig session);

    protected abstract String getBinPath();

    protected abstract void countTrailingNewlines(DefaultStyledDocument document);

    protected abstract String getSessionTypeName();

    @Override
    public String getDisplayName() {
        return FrontendMessages.getMessage("appwizard.application");
    }

    protected void writeStartScript(File outputFile) {
        List<String> lines = new LinkedList<String>();

        // The offline flag is forced to true only while the JVM parameters are built, and finally
        // restores it, so the user's session keeps its value even when building fails.
        boolean previousOfflineValue = session.isOffline();

        try {
            session.setOffline(true);
            Jre jre = SessionUtils.getJre(session);
            SessionUtils.StartCommandOptions options = new SessionUtils.StartCommandOptions(jre);

            // A NumberFormatException from non-numeric port text is not a FrontendException, so it
            // leaves this method; the finally block still restores the offline flag.
            String[] jvmArgs = SessionUtils.getVmParameters(Integer.parseInt(portSettings.getPortText()), session,
                    jre);
            patchJvmArgs(jvmArgs, options);
            // The command is added first; the path assignment and header are both inserted at
            // index 0 later, so the final order is header, path assignment, command.
            lines.add(ArgumentSplitter.join(jvmArgs));
            // A path assignment is written only when the session has path entries, and
            // getOptionsString supplies its value, which subclasses may replace.
            if (session.getPathEntries().size() > 0) {
                String pathVariable = platform.getPathVariable();
                lines.addAll(0, createPathAssignment(pathVariable, getOptionsString(options),
                        platform.getClassPathSeparator()));

            }

            List<String> headerLines = getGeneratedHeaderLines();
            lines.addAll(0, headerLines);

            saveScript(lines, outputFile);
            makeExecutable(outputFile);
        } catch (FrontendException e) {
            // On a configuration error the user sees the message and the wizard is cancelled;
            // every step after the failing call, including saving the script, is skipped.
            DialogUtil.showMessage(context, FrontendMessages.getMessage("error.creating.start.script.alert"),
                    FrontendMessages.buildText("error.creating.start.script.conversion.message",
                            "There was an error with the session configuration:\n{0}\n" +
                                    "Please correct this problem first.").
                            format(e.getMessage()),
                    JOptionPane.ERROR_MESSAGE);
            context.cancel();
        } finally {
            // reset the session to its original state
            session.setOffline(previousOfflineValue);
        }
    }

    protected String getOptionsString(SessionUtils.StartCommandOptions options) throws FrontendException {
        return SessionUtils.getPathValue(session, options);
    }

    /**
     * Hook for subclasses to edit the array in place; the array is joined into the script right
     * after this call.
     */
    protected void patchJvmArgs(String[] jvmArgs, SessionUtils.StartCommandOptions options) {
        // do nothing by default
    }

    /**
     * The summary lists base settings, the session name and output directory in bold, and the
     * subclass notice from countTrailingNewlines, then ends with two newlines.
     */
    private void writeSummary() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeSettings(doc);
        appendSpacedText(doc, FrontendMessages.getMessage("appserver.application.session.label") , 1);
        appendText(doc, session.getName(), SummaryWizardPage.BOLD_STYLE);
        appendSpacedText(doc, FrontendMessages.getMessage("appserver.output.directory.label"), 1);
        appendText(doc, outputDir.getPath(), SummaryWizardPage.BOLD_STYLE);
        countTrailingNewlines(doc);
        appendText(doc, "\n\n", SummaryWizardPage.PLAIN_STYLE);
        scriptEditor.setDocument(doc);
    }

    @Override
    protected List<String> getGeneratedHeaderLines() {
        // Each header line starts with the platform's script comment marker plus a space, and the
        // third line is a lone space that separates the header from the lines below it.
        String commentString = platform.getScriptCommentPrefix() + " ";

        return Arrays.asList(new String[] {
                commentString + "This file was generated by the " + getSessionTypeName() + " session converter ",
                commentString + "wizard of " + "ZendeNo",
                " " });
    }
}
