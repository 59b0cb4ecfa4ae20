/*
 * Builds the wizard page where the user picks the start script of the profiled application, with
 * typed paths allowed. The file filter takes script extensions from the remote platform when one
 * is set, and otherwise from the local platform detector. Below the base chooser, the panel shows
 * the usual script path in bold when it is known. It then shows a note that a new script is
 * generated beside the chosen one, with a remote-computer note added for remote platforms. The
 * console description also gets the usual path.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.MultiLineLabel;
import com.install4j.api.screens.Console;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.AppServerIntegration;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.platform.HostPlatform;
import com.zendeno.platform.PlatformDetector;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class StartScriptPanel extends ScriptFileChooser {
    private final static String CLASS_NAME = StartScriptPanel.class.getName();

    private AppServerIntegration profiledApp;
    private String usualScriptPath;

    public StartScriptPanel(WizardContext context, AppServerIntegration profiledApp, String usualScriptPath) {
        super(context, CLASS_NAME);
        this.profiledApp = profiledApp;
        this.usualScriptPath = usualScriptPath;
        // Both fields are set before buildUi, which may call the getters and createPanel that read
        // them.
        buildUi();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("locate.start.script.label");
    }

    @Override
    protected String getInvalidFileAlert() {
        return FrontendMessages.getMessage("select.valid.start.script.alert");
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("locate.start.script.label");
    }

    @Override
    protected String getLocateBelowLabel() {
        return FrontendMessages.getMessage("locate.start.script.for.0.below", new Object[]{profiledApp.getName()});
    }

    @Override
    protected String getLocateLabel() {
        return FrontendMessages.getMessage("locate.start.script.for.0", new Object[]{profiledApp.getName()});
    }

    @Override
    protected String getChooseLabel() {
        // Unlike the other prompts, this uses the generic choose message with only the application
        // name.
        return FrontendMessages.getMessage("choose.0", new Object[]{profiledApp.getName()});
    }

    @Override
    protected String getEnterLabel() {
        return FrontendMessages.getMessage("enter.start.script.for.0", new Object[]{profiledApp.getName()});
    }

    @Override
    protected boolean isTypingAllowed() {
        return true;
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = super.createPanel();

        // A null usual path leaves the row out entirely.
        if (usualScriptPath != null) {
            panel.add(new JLabel(FrontendMessages.getMessage("usual.start.script.label")));
            JLabel nameLabel = new JLabel(usualScriptPath);
            nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
            panel.add(nameLabel, "gapleft 15");
        }

        // The remote note is appended directly to the generated-script text, and only when a
        // remote platform is set.
        panel.add(new MultiLineLabel(FrontendMessages.getText("integration.generated.start.script", "The chosen startup script will not be modified. A new startup script for profiling will be " +
                "generated in the same directory.") + (getContext().getRemotePlatform() != null ?
                FrontendMessages.getText("integration.remote.start.script", "The start script has to be from the remote computer, you either have to mount a writable drive " +
                        "to the remote computer or copy it to your local computer so that you can enter it in the above text field.") : "")), "growx");

        return panel;
    }

    @Override
    protected MultiFileFilter getFileFilter() {
        HostPlatform jvm = getContext().getRemotePlatform();
        // The local case asks PlatformDetector and the remote case asks the chosen HostPlatform,
        // so the filter matches the machine the script comes from.
        return new MultiFileFilter(jvm == null ? PlatformDetector.getScriptExtensions() : jvm.getScriptExtensions(),
                FrontendMessages.getMessage("file.type.startup.scripts"));
    }

    @Override
    protected void describeConsole(Console console) {
        super.describeConsole(console);
        // Prints the usual path after the base description, and only when one is known.
        if (usualScriptPath != null) {
            console.println();
            console.println(FrontendMessages.getMessage("usual.start.script.console", new Object[]{usualScriptPath}));
        }
    }
}
