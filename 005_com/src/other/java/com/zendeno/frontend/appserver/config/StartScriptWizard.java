/*
 * Base for wizards that turn a session into a start script. setProject creates the session and
 * output directory pages, which subclasses place in their components list after calling it.
 * accepts drives two steps. Moving from textStyles to any page but sessionHelper reads the chosen
 * session and directory, names the script and shows a summary. Moving from sessionHelper to
 * textStyles calls prepareSession, writes the script and hands the prepared session to
 * sessionHelper. writeScript gets the launch arguments from ProcessLauncher2 and calls the hooks
 * patchJvmArgs, getWorkDirectory and getLibraryPath, which subclasses override.
 */
package com.zendeno.frontend.appserver.config;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ProcessLauncher2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.AppServerIntegration;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.integration.wizard.LocalSessionPage;
import com.zendeno.frontend.integration.wizard.OutputDirectoryChooserPage;
import com.zendeno.frontend.integration.wizard.SummaryPage;
import com.zendeno.frontend.panels.FrontendException;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings3.Jre;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.text.DefaultStyledDocument;

public abstract class StartScriptWizard extends AppServerIntegration {
    public static final Icon transformIcon = DialogUtil.loadIcon("transform_16.png");

    protected OutputDirectoryChooserPage outputDirChooser;
    protected LocalSessionPage sessionChooser;
    protected File outputDirectory;
    protected File scriptFile;
    protected String sessionTitle;
    protected SessionConfig2 session;
    /**
     * Holds the result of prepareSession. It is set before writeScript runs, so hooks called from
     * writeScript can read it.
     */
    protected SessionConfig2 preparedSession;

    public StartScriptWizard(String key) {
        super(key);
    }

    @Override
    public Icon getIcon() {
        return transformIcon;
    }

    @Override
    public void setProject(IntegrationWizard wizard) {
        super.setProject(wizard);
        outputDirChooser = new OutputDirectoryChooserPage(wizard, FrontendMessages.getMessage("output.directory.for.generated.start.script")) {
            @Override
            public String getIndexLabel() {
                return FrontendMessages.getMessage("locate.output.directory.index.label");
            }

            @Override
            protected String getTitle() {
                return FrontendMessages.getMessage("locate.output.directory.title");
            }

            @Override
            protected String getAlertMessage() {
                return FrontendMessages.getMessage("select.valid.output.directory.alert");
            }
        };
        sessionChooser = new LocalSessionPage(wizard);
        wizard.clearJvmPage();
    }

    @Override
    public boolean accepts(String from, String to) {
        if (from.equals(textStyles.getName()) && !to.equals(sessionHelper.getName())) {
            session = sessionChooser.getSelectedSession();
            outputDirectory = outputDirChooser.getDirectory();
            String string = serverType.isWindows() ? ".bat" : ".sh";
            // Prefix start_session_ and key abc on Linux give <output dir>/start_session_abc.sh.
            scriptFile = new File(outputDirectory, getScriptPrefix() + session.getKey() + string);
            sessionTitle = "Remote session for \"" + session.getName() + "\"";
            writeHeader();
        } else if (from.equals(sessionHelper.getName()) && to.equals(textStyles.getName())) {
            // prepareSession runs before writeScript so that subclasses such as ConvertToRemote
            // can use preparedSession inside patchJvmArgs.
            preparedSession = prepareSession(session);
            writeScript(scriptFile);
            sessionHelper.setSession(preparedSession);
        }
        return super.accepts(from, to);
    }

    protected abstract SessionConfig2 prepareSession(SessionConfig2 session);

    protected abstract String getScriptPrefix();

    protected abstract void countTrailingNewlines(DefaultStyledDocument document);

    protected abstract String getSessionTypeName();

    @Override
    public String getDisplayName() {
        return FrontendMessages.getMessage("appwizard.application");
    }

    protected void writeScript(File scriptFile) {
        List list = new LinkedList();
        // The previous lock state is saved so that finally can restore it whatever happens. The
        // session stays locked while its launch arguments are built.
        boolean locked = session.isLocked();
        try {
            session.setLocked(true);
            Jre jvm = ProcessLauncher2.getJvmConfig(session);
            // The port is read as text from the port page and parsed here.
            int localPort = Integer.parseInt(portSettings.getPort());
            ProcessLauncher2.LaunchConfig launchConfig = new ProcessLauncher2.LaunchConfig(jvm, session, localPort, getWorkDirectory(scriptFile));
            String[] args = ProcessLauncher2.getLaunchArguments(launchConfig);
            // Subclasses append to or replace entries of args in place. The joined result becomes
            // the script's launch line.
            patchJvmArgs(args, launchConfig);
            list.add(ListUtil.quoteAndJoin(args));
            String sysVariable;
            // Library path lines are added only for sessions with prefix commands, and they go
            // before the launch line. The header is then put in front, so the script reads header,
            // environment lines, launch line.
            if (session.getPrefixCommands().size() > 0) {
                sysVariable = serverType.libPathVariable();
                List envLines = buildEnvLines(sysVariable, getLibraryPath(launchConfig), serverType.pathSeparator());
                list.addAll(0, envLines);
            }
            list.addAll(0, getGeneratedHeader());
            writeScript(list, scriptFile);
            makeExecutable(scriptFile);
        } catch (FrontendException ex) {
            // On a session configuration error, the user sees the exception text in a message and
            // the wizard project is closed.
            DialogUtil.showMessage(project, FrontendMessages.getMessage("error.creating.start.script.alert"),
                    FrontendMessages.buildText("error.creating.start.script.conversion.message", "There was an error with the " +
                            "session configuration:\n" + "{0}\nPlease correct this problem first.").format(ex
                            .getMessage()), JOptionPane.ERROR_MESSAGE);
            project.close();
        } finally {
            session.setLocked(locked);
        }
    }

    protected File getWorkDirectory(File scriptFile) {
        // The default null is passed straight to LaunchConfig; ConvertToRedistributed returns its
        // redist directory instead.
        return null;
    }

    protected String getLibraryPath(ProcessLauncher2.LaunchConfig launchConfig) throws FrontendException {
        return ProcessLauncher2.buildLibraryPath(session, launchConfig);
    }

    protected void patchJvmArgs(String[] args, ProcessLauncher2.LaunchConfig launchConfig) {
    }

    private void writeHeader() {
        DefaultStyledDocument document = new DefaultStyledDocument();
        describeSettings(document);
        appendIndented(document, FrontendMessages.getMessage("appserver.application.session.label"), 1);
        appendStyled(document, session.getName(), SummaryPage.boldStyle);
        appendIndented(document, FrontendMessages.getMessage("appserver.output.directory.label"), 1);
        appendStyled(document, outputDirectory.getPath(), SummaryPage.boldStyle);
        // The subclass's countTrailingNewlines hook adds its notice between the settings summary
        // and the closing blank lines.
        countTrailingNewlines(document);
        appendStyled(document, "\n\n", SummaryPage.plainStyle);
        textStyles.showDocument(document);
    }

    @Override
    protected List<String> getGeneratedHeader() {
        // With a comment marker of #, this gives "# This file was generated by the application to
        // remote session converter ", "# wizard of ZendeNo" and a line holding one space.
        String prefix = serverType.commentMarker() + " ";
        return Arrays.asList(prefix + "This file was generated by the " + getSessionTypeName() + " session converter ",
                prefix + "wizard of ZendeNo", " ");
    }

}
