/*
 * Offline start script page that writes a script from the session's agent arguments. Only the
 * first agent argument changes: it gets the offline marker, the session id and the absolute
 * location of the current profiler config file. It makes no converted session and adds an offline
 * options panel to the page list.
 */
package com.zendeno.frontend.startscript;

import com.zendeno.frontend.ProcessLauncher;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.frontend.integration.setup.ConsoleSummaryPage;
import com.zendeno.frontend.wizard.integration.setup.OfflinePanel;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import javax.swing.text.DefaultStyledDocument;

public class OfflineStartScriptPage extends AbstractStartScriptPage {
    private OfflinePanel offlinePanel;

    public OfflineStartScriptPage(String name) {
        super(name);
    }

    @Override
    public void setSession(WizardContext context) {
        super.setSession(context);
        this.offlinePanel = new OfflinePanel(context);
        // Page order: session, offline options, output directory, summary, final page.
        this.subItems = new WizardPage[] { this.sessionPanel, this.offlinePanel, this.outputDirChooser, this.documentStyles, this.startScriptSetup };
    }

    @Override
    protected void applyAgentOptions(String[] parts, ProcessLauncher.JvmLookup jvmLookup) {
        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            if (part.startsWith("-Xrunjprofiler") || part.startsWith("-agentpath")) {
                // Only the first agent argument is extended, and the config path is absolute, so
                // the script relies on that file staying where it is on this machine.
                parts[i] = part + ",offline,id=" + this.session2.getKey() + ",config=" + ProfilerConfig.getInstance().getConfigFile();
                break;
            }
        }
    }

    @Override
    protected void describeLocalConfig(DefaultStyledDocument buf) {
        appendStyled(buf, "\n\nFor offline profiling, a start script named ", ConsoleSummaryPage.normalStyle);
        appendStyled(buf, this.scriptFile.getName(), ConsoleSummaryPage.boldStyle);
        appendStyled(buf, " will be created in the output directory. Use this start script to start offline profiling.", ConsoleSummaryPage.normalStyle);
    }

    @Override
    protected String getSessionTypeName() {
        return "application to offline";
    }

    @Override
    protected String buildInstallPath() {
        return "start_session_offline_";
    }

    @Override
    protected SessionConfig prepareSession(SessionConfig selectedSession) {
        // Returns null, so the final page receives no converted session.
        return null;
    }
}
