/*
 * Base for wizards that turn a local session into a start script. setWizard creates the session
 * and output directory pages, which subclasses place in subTypes. When the source is the summary
 * page and the target is not the command step, accepts reads both selections, derives the script
 * file from resolveAgentPath, session id and extension, and shows a summary that
 * describeLocalConfigCopy completes. When the command step moves to the summary page, accepts
 * obtains the launch session from resolveBinDir, writes the script and passes that session to the
 * command step. Subclasses change the generated command through applyAgentOptions and
 * buildAgentArgs.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.JvmLauncher;
import com.zendeno.frontend.ProfilingSetup;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.console.FileLocatorPage;
import com.zendeno.frontend.integration.console.LocalSessionStep;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.session.Session;
import com.zendeno.export.JreInstall;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public abstract class SessionScriptPage extends IntegrationType {
    protected static final String javaOptsVar = "JAVA_OPTS";

    public static final Icon transformIcon = FrontendUtil.loadImage("transform_16.png");

    protected FileLocatorPage outputDirChooser;
    protected LocalSessionStep sessionChooser;

    protected File outputDir;
    protected File startScript;
    protected String scriptTitle;
    /**
     * The session chosen on the session page, whose settings are turned into the script.
     */
    protected Session session;
    /**
     * The session handed to the command step after generation; null for subclasses whose
     * resolveBinDir returns null.
     */
    protected Session launchSession;

    public SessionScriptPage(String id) {
        super(id);
    }

    @Override
    public Icon getIcon() {
        return transformIcon;
    }

    /**
     * The local session this conversion starts from, as chosen on the session page.
     */
    public Session getSelectedSession() {
        return sessionChooser.getSelectedSession();
    }

    @Override
    public void setWizard(WizardContext wizardContext) {
        super.setWizard(wizardContext);
        outputDirChooser = new FileLocatorPage(wizardContext, "the output directory for the generated start script", "output directory");
        sessionChooser = new LocalSessionStep(wizardContext);
    }

    @Override
    public boolean accepts(String sourceId, String targetId) {
        if (sourceId.equals(documentStyles.getName()) && !targetId.equals(commandStep.getName())) {
            session = sessionChooser.getSelectedSession();
            outputDir = outputDirChooser.getSelectedFile();
            String ext = platform.isWindows() ? ".bat" : ".sh";
            // Example: session id 3 on Unix with prefix "start_session_" gives
            // <outputDir>/start_session_3.sh.
            startScript = new File(outputDir, resolveAgentPath() + session.getId() + ext);
            // Reset on each pass through the summary page; RemoteSessionPage later replaces it
            // with the stored session name.
            scriptTitle = "Remote session for \"" + session.getName() + "\"";
            showSummary();
        } else if (sourceId.equals(commandStep.getName()) && targetId.equals(documentStyles.getName())) {
            // Called before generateScript because subclasses may read startScript and scriptTitle
            // here, both set in the branch above.
            launchSession = resolveBinDir();
            generateScript(startScript);
            commandStep.setSessionConfig(launchSession);
        }
        return super.accepts(sourceId, targetId);
    }

    protected abstract Session resolveBinDir();

    protected abstract String resolveAgentPath();

    protected abstract void describeLocalConfigCopy(DefaultStyledDocument doc);

    protected abstract String targetDescription();

    @Override
    public String getServerName() {
        return "application";
    }

    /**
     * Generates the script that will be launched
     * @param startScriptFile the script file that will be launched
     */
    protected void generateScript(File startScriptFile) {
        List lines = new LinkedList();
        boolean wasNativeConsole = session.isNativeConsole();
        try {
            // Native console is forced on only while the command is built. The finally block
            // restores the user's setting even when a ConfigurationException is thrown.
            session.setNativeConsole(true);
            JreInstall settingsForSessionInJvm = JvmLauncher.resolveJvm(session);
            ProfilingSetup profilingSteup = new ProfilingSetup(settingsForSessionInJvm);
            // The agent port is read from portStep's text on each generation.
            String[] launchCommand = JvmLauncher.buildCommandArgs(Integer.parseInt(portStep.getPortText()), session, settingsForSessionInJvm);
            // Subclasses edit the argument array in place before it is quoted into the single
            // command line.
            applyAgentOptions(launchCommand, profilingSteup);
            lines.add(StringUtils.quoteAll(launchCommand));
            List libraryPath = session.getLibraryPath();
            // The library path variable line is added only when the agent library or the session's
            // library path is non-empty, and it is placed before the command.
            if (profilingSteup.getProfiling().getLibrary().length() > 0 || libraryPath.size() > 0) {
                lines.addAll(0, buildEnvLines(platform.getLibraryPathVariable(), buildAgentArgs(profilingSteup), platform.getPathSeparator()));
            }
            // Final order is header, optional library path line, then the command.
            lines.addAll(0, getGeneratedHeader());
            writeLines(lines, startScriptFile);
            makeExecutable(startScriptFile);
        } catch (ConfigurationException e) {
            // On a configuration error nothing is written and the wizard is shown again for
            // correction.
            FrontendUtil.showMessage(wizard,
                    "There was an error with the session configuration:\n" + e.getMessage() + "\n" +
                    "Please correct this problem first.", 0);
            wizard.show();
        } finally {
            session.setNativeConsole(wasNativeConsole);
        }
    }

    /**
     * @param setup the profiling settings
     * @return the path entry for the library path variable of the start script
     * @throws ConfigurationException if the session configuration is invalid
     */
    protected String buildAgentArgs(ProfilingSetup setup) throws ConfigurationException {
        return JvmLauncher.buildClassPath(session, setup);
    }    

    /**
     * Applies agent options suitable for the start scripts (e.g. loading the config file)
     * @param launchCommand the launch command
     * @param profilingSetup the current profiling settings which might contain other agent options
     */
    protected void applyAgentOptions(String[] launchCommand, ProfilingSetup profilingSetup) {
    }

    private void showSummary() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        describeIntegration(doc);
        appendText(doc, "\nApplication session: ", SummaryStep.PLAIN_STYLE);
        appendText(doc, session.getName(), SummaryStep.BOLD_STYLE);
        appendText(doc, "\nOutput directory: ", SummaryStep.PLAIN_STYLE);
        appendText(doc, outputDir.getPath(), SummaryStep.BOLD_STYLE);

        describeLocalConfigCopy(doc);

        documentStyles.showDocument(doc);
    }

    @Override
    protected List getGeneratedHeader() {
        String s = platform.getCommentPrefix() + " ";
        // The third line is a single space that separates the header from the script body.
        return Arrays.asList(new String[] {
                s + "This file was generated by the " + targetDescription() + " session converter ",
                s + "wizard of ZendeNo",
                " "
        });
    }
}
