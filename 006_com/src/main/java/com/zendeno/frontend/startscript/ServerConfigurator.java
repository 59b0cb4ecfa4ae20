package com.zendeno.frontend.startscript;

import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.console.StartScriptPage;
import com.zendeno.frontend.integration.console.SummaryStep;
import com.zendeno.session.Session;

import java.io.File;

import javax.swing.text.DefaultStyledDocument;

/**
 * Integration type that changes a server's config file and also writes a profiling copy of the
 * server's start script. The user locates the config file and then the start script on a
 * {@link StartScriptPage}; the created session runs the start script copy.
 */
public abstract class ServerConfigurator extends ConfigScriptBase {

    /**
     * The page on which the start script is located; it follows the config file page.
     */
    protected StartScriptPage changedStep;
    /**
     * The start script chosen by the user.
     */
    protected File startScript;
    /**
     * The profiling copy of the start script, in the same directory.
     */
    protected File profilingFile;

    protected ServerConfigurator(String name, String vendor, String version) {
        super(name, vendor, version);
    }

    /**
     * The usual file name of the start script.
     */
    protected abstract String getStartScriptName();

    /**
     * Writes the profiling copy of the start script to {@link #profilingFile}.
     */
    protected abstract boolean writeConfiguration();

    /**
     * Changes the loaded config and writes it.
     */
    protected abstract boolean applyConfiguration();

    /**
     * The command that starts the server for profiling.
     */
    protected abstract String getStartArgs();

    /**
     * The command that stops the server, or null if none is known.
     */
    protected abstract String getStopArgs();

    /**
     * The file that is written for the chosen config file; by default a profiling copy beside it.
     */
    protected File resolveFile(File file) {
        return deriveOutputFile(file);
    }

    @Override
    public void setWizard(WizardContext w) {
        super.setWizard(w);
        changedStep = new StartScriptPage(w, this, getStartScriptName());
    }

    @Override
    public boolean accepts(String currentId, String nextId) {
        if (currentId.equals(documentStyles.getName()) && !nextId.equals(commandStep.getName())) {
            startScript = changedStep.getSelectedFile();
            profilingFile = withZendenoSuffix(startScript);
            scriptTitle = getName() + " on " + getHostForConfig();
            updateSummary();
        } else if (currentId.equals(commandStep.getName()) && nextId.equals(documentStyles.getName())) {
            // The config file is backed up before it is changed.
            prepareConfigFile();
            if (!applyConfiguration() || !writeConfiguration()) {
                resetElement();
                return false;
            }
            Session settings = createSettings(scriptTitle, getStartArgs(), getStopArgs());
            scriptTitle = settings.getName();
            commandStep.setSessionConfig(settings);
        }
        return super.accepts(currentId, nextId);
    }

    @Override
    protected void appendStartScriptInfo(DefaultStyledDocument doc) {
        appendText(doc, "\nStart script: ", SummaryStep.PLAIN_STYLE);
        appendText(doc, startScript.toString(), SummaryStep.BOLD_STYLE);
    }

    @Override
    protected void appendStartInstructions(DefaultStyledDocument doc) {
        appendText(doc, "\n\nA start script named ", SummaryStep.PLAIN_STYLE);
        appendText(doc, profilingFile.getName(), SummaryStep.BOLD_STYLE);
        appendText(doc, " will be created in the same directory as the original file. Use " +
                "this start script for " + getName() + " when profiling.", SummaryStep.PLAIN_STYLE);
        appendWarning(doc);
    }

    /**
     * Hook for a warning after the start instructions. Does nothing by default.
     */
    protected void appendWarning(DefaultStyledDocument doc) {
    }
}
