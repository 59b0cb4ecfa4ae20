/*
 * Provides a file-chooser page for locating the start script of the integrated server. It phrases
 * its texts with the server name from the model and opens a standard open dialog. The filter uses
 * the library names of the remote platform, or the local ones. Under the chooser row it shows the
 * usual script name in bold, when given, and notes that the script is not modified, adding
 * copy-or-mount advice for remote targets.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.platform.Platform;
import com.app.core.PlatformInfo;
import com.app.common.ui.DescriptionFileFilter;
import com.zendeno.frontend.integration.appserver.AppServerIntegration;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.filechooser.FileFilter;

public class StartScriptPage extends FileChooserPage {
    private static final String ID = StartScriptPage.class.getName();

    private static final String USUAL_NAME_NOTE = "Note: the usual name of the start script is ";
    private static final String NOT_MODIFIED_NOTE =
        "\nThe chosen startup script will not be modified. " +
        "A new startup script for profiling will be generated in the same directory.";

    private AppServerIntegration model;
    private String scriptName;

    public StartScriptPage(WizardDialog wizard, AppServerIntegration model, String scriptName) {
        super(wizard, ID);

        this.model = model;
        this.scriptName = scriptName;
        initPage();
    }

    public String getLabel() {
        return "Locate start script";
    }

    /**
     * E.g. true gives "the start script" and false gives "start script".
     */
    protected String describeTarget(boolean definite) {
        return (definite ? "the " : "") + "start script";
    }

    protected String describeTargetFor(boolean definite) {
        // E.g. true gives "the start script for " followed by the model's server name.
        return (definite ? "the " : "") + "start script for " + model.getServerName();
    }

    protected boolean isOpenDialog() {
        return true;
    }

    protected void layoutComponents(GridBagConstraints c) {
        super.layoutComponents(c);

        if (scriptName != null) {
            add(new JLabel(USUAL_NAME_NOTE), c);
            c.gridy++;

            JLabel scriptLabel = new JLabel(scriptName);
            scriptLabel.setFont(scriptLabel.getFont().deriveFont(Font.BOLD));
            // The insets are indented for the name label and restored right after, so later rows
            // keep the original spacing.
            c.insets.top += 5;
            c.insets.left += 15;
            add(scriptLabel, c);

            c.insets.top -= 5;
            c.insets.left -= 15;
            c.gridy++;
        }

        String text = NOT_MODIFIED_NOTE;
        // For a remote target the script must be reachable locally, so the note explains mounting
        // or copying it.
        if (getWizard().getRemote() != null)
            text +=
                "\n\n" +
                "The start script has to be from the remote computer, " +
                "you either have to mount a writable drive to the remote computer or copy it to your local computer " +
                "so that you can enter it in the above text field.";
        addDescription(text, c);
        c.gridy++;
    }

    protected FileFilter createFileFilter() {
        // A local target uses the local platform's names, and a remote one uses the remote
        // platform's names.
        Platform remote = getWizard().getRemote();
        return new DescriptionFileFilter(
                remote == null ? PlatformInfo.getLocalLibraryNames() : remote.getLibraryNames(),
                "Startup scripts");
    }
}
