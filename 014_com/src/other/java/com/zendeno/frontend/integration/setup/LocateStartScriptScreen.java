/*
 * File locator page for an existing start script of a server integration. The file filter takes
 * its script extensions from the remote platform when the wizard reports one through
 * hideOverlay(), and from this computer's platform otherwise. The panel and the console both show
 * the usual script name when a default is known. The panel also explains that the chosen script
 * stays unchanged while a new one is generated beside it, adding a remote hint in the remote case.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.PlainTextArea;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.integration.ServerIntegration;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.platform.Platform;
import com.zendeno.platform.PlatformUtils;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class LocateStartScriptScreen extends FileLocatorPage {
    private static final String className = LocateStartScriptScreen.class.getName();

    private static final String usualNameNote = "Note: the usual name of the start script is ";

    private static final String unmodifiedNote = "The chosen startup script will not be modified. A new startup script for " +
            "profiling will be generated in the same directory.";

    private ServerIntegration scriptModel;

    /**
     * Usual script name to show; null hides that note in both the panel and the console.
     */
    private String defaultScriptName;

    public LocateStartScriptScreen(WizardContext wizard, ServerIntegration scriptModel, String defaultScriptName) {
        super(wizard, className);
        this.scriptModel = scriptModel;
        this.defaultScriptName = defaultScriptName;

        init();
    }

    @Override
    public String getTitle() {
        return "Locate start script";
    }

    @Override
    protected String getKindName(boolean definite) {
        return (definite ? "the " : "") + "start script";
    }

    @Override
    protected String getPromptName(boolean definite) {
        // With an integration named X, definite true gives "the start script for X".
        return (definite ? "the " : "") + "start script for " + scriptModel.getName();
    }

    @Override
    protected boolean mustExist() {
        return true;
    }

    @Override
    public JPanel createPanel() {
        JPanel result = super.createPanel();
        // The bold name is indented after its note; both are skipped when no default is known.
        if (defaultScriptName != null) {
            result.add(new JLabel(usualNameNote));
            JLabel l = new JLabel(defaultScriptName);
            l.setFont(l.getFont().deriveFont(Font.BOLD));
            result.add(l, "gapleft 15");
        }

        // A non-null hideOverlay() marks the remote case and appends the hint that the script must
        // be reachable from this computer.
        result.add(new PlainTextArea(unmodifiedNote + (getWizard().hideOverlay() != null ? "The start script has to be from the remote computer, you either have to mount a writable " +
            "drive to the remote computer or copy it to your local computer so that you can enter it in " +
            "the above text field." : "")), "growx");
        return result;
    }

    @Override
    protected MultiFileFilter getFileFilter() {
        WizardContext wizard = getWizard();
        Platform platform = wizard.hideOverlay();
        // A remote target may use different script extensions than this computer, so the remote
        // platform decides whenever one is set.
        return new MultiFileFilter(platform != null ? platform.getScriptExtensions() :
                                        PlatformUtils.getScriptExtensions(), "Startup scripts");
    }

    @Override
    protected void prepareConsole(Console con) {
        super.prepareConsole(con);

        if (defaultScriptName != null) {
            con.println();
            con.println(usualNameNote + defaultScriptName);
        }
    }
}
