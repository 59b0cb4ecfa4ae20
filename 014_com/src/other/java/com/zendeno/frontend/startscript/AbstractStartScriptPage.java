/*
 * Base wizard step that turns a chosen session into a start script written to a chosen output
 * directory. accepts drives it in two transitions. Entering the summary page, unless stepping back
 * from the final page, reads the session and directory, fixes scriptFile and the title, and fills
 * the summary. Moving from the summary to the final page calls prepareSession, then writeScript,
 * then hands the converted session on. Subclasses supply the file name prefix, summary text,
 * header wording and converted session, and may rewrite agent arguments through applyAgentOptions.
 * The first transition must come before the second, because it sets session2 and scriptFile.
 */
package com.zendeno.frontend.startscript;

import com.welneria.framework.util.StringUtils;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.ProcessLauncher;
import com.zendeno.frontend.integration.ServerIntegration;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;
import com.zendeno.frontend.wizard.integration.setup.OutputDirChooser;
import com.zendeno.frontend.wizard.integration.setup.SessionSetup;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.settings.SessionConfig;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.text.DefaultStyledDocument;

public abstract class AbstractStartScriptPage extends ServerIntegration {
    /**
     * Loaded once at class initialization and returned by getIcon unless a subclass overrides it.
     */
    public static final Icon icon = IconLoader.load("transform_16.png");

    protected OutputDirChooser   outputDirChooser;
    protected SessionSetup sessionPanel;
    protected File               outputDir;
    protected File               scriptFile;
    protected String             sessionTitle;
    /**
     * session2 is the session picked in the summary step; convertedSession is whatever
     * prepareSession returns and may be null.
     */
    protected SessionConfig session2;
    protected SessionConfig      convertedSession;

    public AbstractStartScriptPage(String name)  {
        super(name);
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public void setSession(WizardContext context) {
        super.setSession(context);
        // The chooser and session panel are rebuilt for each context, and subclasses list them in
        // their subItems, so overrides must call this method first.
        outputDirChooser = new OutputDirChooser(context, "the output directory for the generated start script",
                "output directory");
        this.sessionPanel = new SessionSetup(context);
        context.complete();
    }

    @Override
    public boolean accepts(String currentPageName, String previousPageName) {
        if (currentPageName.equals(this.documentStyles.getName()) && !previousPageName.equals(startScriptSetup.getName())) {
            session2 = sessionPanel.getSelectedSession();
            outputDir = outputDirChooser.getSelectedDirectory();
            // Example: session key "abc" with prefix "start_session_" on Windows yields
            // start_session_abc.bat inside outputDir.
            String scriptExt = jvmInstall.isWindows()?".bat":".sh";
            scriptFile = new File(outputDir, buildInstallPath()+session2.getKey()+ scriptExt);
            sessionTitle = "Remote session for \"" + session2.getName()+"\"";
            buildSummary();
        } else if (currentPageName.equals(startScriptSetup.getName()) && previousPageName.equals(documentStyles.getName())) {
            // prepareSession runs before writeScript, so agent-option code that reads
            // convertedSession sees the new value.
            convertedSession = prepareSession(session2);
            writeScript(scriptFile);
            startScriptSetup.applySession(convertedSession);
        }
        return super.accepts(currentPageName, previousPageName);
    }

    protected abstract SessionConfig prepareSession(SessionConfig selectedSession);

    protected abstract String buildInstallPath();

    protected abstract void describeLocalConfig(DefaultStyledDocument buf);

    protected abstract String getSessionTypeName();

    @Override
    public String getServerLabel() {
        return "application";
    }

    protected void writeScript(File scriptFile) {
        List scriptLines = new LinkedList();

        // The native-console flag is forced on only while the arguments are built; the finally
        // block restores the saved value even after an error.
        boolean oldIsLocal = this.session2.isNativeConsole();
        try {
            this.session2.setNativeConsole(true);

            JreInstall jvmConfig = ProcessLauncher.findJvmConfig(this.session2);

            ProcessLauncher.JvmLookup jvmLookup = new ProcessLauncher.JvmLookup(jvmConfig);

            // A non-numeric port throws NumberFormatException, which the ConfigurationException
            // handler below does not catch.
            int port = Integer.parseInt(this.portSetup.getPort());

            String[] parts = ProcessLauncher.buildJvmArgs(port, this.session2, jvmConfig);

            // Subclasses edit the argument array in place before it is quoted into one command
            // line.
            applyAgentOptions(parts, jvmLookup);

            scriptLines.add(StringUtils.quoteAll(parts));
            // Each addAll at index 0 goes in front of what is already there, so the final order is
            // header, environment lines, then the Java command.
            if (this.session2.getLibraryPaths().size() > 0) {
                scriptLines.addAll(0, buildEnvLines(this.jvmInstall.getLibPathVariable(),
                                                    buildCommand(jvmLookup),
                                                    this.jvmInstall.getPathSeparator()));
            }
            scriptLines.addAll(0, getGeneratedHeaderLines());
            updateFile(scriptLines, scriptFile);
            makeExecutable(scriptFile);
        } catch (ConfigurationException ce) {
            IconLoader.showMessage(this.session, "Error creating start script", "There was an error " +
                                                                                         "with the session configuration:\n" + ce.getMessage() + "\n" +
                                                                                         "Please correct this problem first.", 0);
            // On a configuration error the message is shown and the session aborted, and no file
            // is written.
            this.session.abort();
        } finally {
            this.session2.setNativeConsole(oldIsLocal);
        }
    }

    /**
     * Default value for the library-path variable; the offline redistribution page replaces it
     * with a relative directory.
     */
    protected String buildCommand(ProcessLauncher.JvmLookup jvmLookup) throws ConfigurationException {
        return ProcessLauncher.buildLibraryPath(this.session2, jvmLookup);
    }

    protected void applyAgentOptions(String[] parts, ProcessLauncher.JvmLookup jvmLookup) {
    }

    private void buildSummary() {
        DefaultStyledDocument buf = new DefaultStyledDocument();
        describeSettings(buf);
        appendStyled(buf, "\nApplication session: ", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, session2.getName(), ConsoleSummaryPage.boldStyle);
        appendStyled(buf, "\nOutput directory: ", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, outputDir.getPath(), ConsoleSummaryPage.boldStyle);
        describeLocalConfig(buf);
        this.documentStyles.setDocument(buf);
    }

    @Override
    protected List<String> getGeneratedHeaderLines() {
        // Each header line starts with the platform's comment prefix; the third entry is a blank
        // spacer line.
        String prefix = this.jvmInstall.getCommentPrefix() + " ";
        return Arrays.asList(new String[] { prefix + "This file was generated by the " + getSessionTypeName() + " session converter ",
                                            prefix + "wizard of " + "ZendeNo", " " });
    }
}
