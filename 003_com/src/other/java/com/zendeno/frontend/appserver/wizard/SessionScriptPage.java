/*
 * Shared base for the wizard pages that convert an existing session into a generated start script.
 * initScreens creates the session chooser and output directory steps and removes the wizard's JVM
 * page. onScreenChange collects the choices on entering the summary; on moving from summary to
 * finish it creates the target session and then writes the script. Subclasses supply the target
 * session, file prefix, notice text and converter name. They may also override the command line,
 * agent directory and agent path hooks that writeStartScript calls.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.IconResource;
import com.welneria.framework.util.CommandLineUtil;
import com.zendeno.config.AgentConfig;
import com.zendeno.config.platform.AgentPlatform;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.StartCommandBuilder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.IntegrationConfig;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.integration.DirectoryStep;
import com.zendeno.frontend.integration.RemoteSessionPage;
import com.zendeno.frontend.integration.SummaryStep;
import com.zendeno.frontend.session.SessionConfigException;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.DefaultStyledDocument;

public abstract class SessionScriptPage extends IntegrationConfig {
    private static final IconResource SVG_ICON = DialogUtil.loadIcon("transform.svg");

    /**
     * Choices and results shared with subclasses: session, outputDir, startScriptFile and
     * sessionTitle are set on entering the summary, and remoteConfigured is set only on finishing.
     */
    protected AgentConfig session;
    protected DirectoryStep outputDirPage;
    protected RemoteSessionPage remoteSession;
    protected File outputDir;
    protected File startScriptFile;
    protected String sessionTitle;
    protected AgentConfig remoteConfigured;

    public SessionScriptPage(String title) {
        super(title);
    }

    @Override
    public IconResource getIcon() {
        return SVG_ICON;
    }

    @Override
    public void initScreens(SetupWizard wizard) {
        super.initScreens(wizard);
        outputDirPage = new DirectoryStep(wizard, FrontendMessages.getMessage("output.directory.for.generated.start.script")) {
            @Override
            public String getScreenName() {
                return FrontendMessages.getMessage("locate.output.directory.index.label");
            }

            @Override
            protected String getTitle() {
                return FrontendMessages.getMessage("locate.output.directory.title");
            }

            @Override
            protected String getInvalidDirectoryMessage() {
                return FrontendMessages.getMessage("select.valid.output.directory.alert");
            }
        };
        remoteSession = new RemoteSessionPage(wizard);
        // Clearing the JVM page makes SetupWizard skip it when adding screens and makes hasJvmPage
        // return false.
        wizard.clearJvmPage();
    }

    @Override
    public boolean onScreenChange(String newPageName, String currentPageName) {
        // Coming back from the finish screen does not recompute the summary, so the file chosen
        // earlier is kept.
        if (newPageName.equals(summaryScreen.getName()) && !currentPageName.equals(finishScreen.getName())) {
            session = remoteSession.getSession();
            outputDir = outputDirPage.getDirectory();

            String scriptExt = scriptPlatform.isWindows() ? ".bat" : ".sh";
            // For prefix start_session_, session id 12 and a Windows script platform, the file is
            // start_session_12.bat in the output directory.
            startScriptFile = new File(outputDir, getScriptPrefix() + session.getId() + scriptExt);
            sessionTitle = "Remote session for \"" + session.getName() + "\"";
            updateSummary();
        }
        else if (newPageName.equals(finishScreen.getName()) && currentPageName.equals(summaryScreen.getName())) {
            // The target session is created before the script is written because subclasses such
            // as RemoteScriptPage read its id while adjusting the command line.
            remoteConfigured = createTargetSession(session);
            writeStartScript(startScriptFile);
            finishScreen.setResultSession(remoteConfigured);
        }
        return super.onScreenChange(newPageName, currentPageName);
    }

    protected abstract AgentConfig createTargetSession(AgentConfig session);

    protected abstract String getScriptPrefix();

    protected abstract void appendScriptNotice(DefaultStyledDocument doc);

    protected abstract String getConverterName();

    @Override
    public String getCategory() {
        return FrontendMessages.getMessage("appwizard.application");
    }

    protected void writeStartScript(File file) {
        List<String> lines = new LinkedList<String>();
        // The modified flag is forced on while the command line is built and restored in finally,
        // so the session's own flag is unchanged whether or not building fails.
        boolean configModified = session.isModified();
        try {
            session.setModified(true);

            AgentPlatform type = StartCommandBuilder.getPlatform(session);
            int webPort = Integer.parseInt(portScreen.getPortText());
            StartCommandBuilder.ScriptContext ctx = new StartCommandBuilder.ScriptContext(type, session, webPort, getAgentDirectory(file));
            String[] commandLine = StartCommandBuilder.buildCommandLine(ctx);
            adjustCommandLine(commandLine, ctx);
            lines.add(CommandLineUtil.join(commandLine));

            // The insertions at index 0 order the file as header lines, then classpath setup, then
            // the single command line.
            if (!session.getClassPath().isEmpty()) {
                String cpFile = scriptPlatform.getClasspathVariable();
                lines.addAll(0, createClasspathSetup(cpFile, getAgentPath(ctx), scriptPlatform.getPathSeparator()));
            }
            lines.addAll(0, getHeaderLines());

            writeLines(lines, file);

            makeExecutable(file);
        }
        catch (SessionConfigException e) {
            // A configuration problem is shown to the user and ends the wizard; the finally block
            // still restores the flag.
            DialogUtil.showMessage(wizard, FrontendMessages.getMessage("error.creating.start.script.alert"),
                                    FrontendMessages.buildText("error.creating.start.script.conversion.message",
                                            "There was an error with the session configuration:\n{0}\nPlease correct this problem first.").format(e.getMessage()), 0);
            wizard.abort();
        }
        finally {
            session.setModified(configModified);
        }
    }

    /**
     * Hooks for subclasses: by default the agent directory is null, the agent path comes from the
     * builder, and the command line is left unchanged.
     */
    protected File getAgentDirectory(File scriptFile) {
        return null;
    }

    protected String getAgentPath(StartCommandBuilder.ScriptContext ctx) throws SessionConfigException {
        return StartCommandBuilder.getAgentPath(session, ctx);
    }

    protected void adjustCommandLine(String[] commandLine, StartCommandBuilder.ScriptContext ctx) {
    }

    private void updateSummary() {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        initDocument(doc);

        appendText(doc, FrontendMessages.getMessage("appserver.application.session.label"), 1);
        appendText(doc, session.getName(), SummaryStep.boldStyle);

        appendText(doc, FrontendMessages.getMessage("appserver.output.directory.label"), 1);
        appendText(doc, outputDir.getPath(), SummaryStep.boldStyle);

        appendScriptNotice(doc);

        appendText(doc, "\n\n", SummaryStep.normalStyle);

        summaryScreen.setDocument(doc);
    }

    @Override
    protected List<String> getHeaderLines() {
        // The header is two comment lines naming the converter, followed by a line holding one
        // space.
        String commentPrefix = scriptPlatform.getCommentPrefix() + " ";
        return Arrays.asList(
                commentPrefix + "This file was generated by the " + getConverterName() + " session converter ",
                commentPrefix + "wizard of ZendeNo",
                " ");
    }

}
