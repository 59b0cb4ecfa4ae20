/*
 * Lets the user pick how the profiled server starts relative to the ZendeNo GUI: wait for it,
 * start without waiting, or run offline. initialize creates a radio group over every StartupMode
 * value and one description label per mode, updateLabels rewrites those descriptions from the
 * wizard context, and createContent lays them out under a prompt. The chosen mode is read back
 * through getStartupMode. In console mode only remote sessions get a choice; other sessions see an
 * explanatory note and a continue prompt.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.WrappingTextLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.StartupMode;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class StartupModeStep extends WizardPage {
    private static final String CLASS_NAME = StartupModeStep.class.getName();

    /**
     * Holds the selection that getStartupMode casts back to StartupMode; its buttons are looked up
     * per mode when the panel is built.
     */
    private RadioButtonGroup modeChooser;
    private WrappingTextLabel infoLabel;
    private DetailLabel waitOption;
    private DetailLabel noWaitOption;
    private DetailLabel offlineOption;

    public StartupModeStep(WizardContext ctx) {
        super(ctx, CLASS_NAME);
        setupGui();
    }

    @Override
    public String getTitle() {
        return "Choose startup mode";
    }

    protected String getDescription() {
        return "Choose whether to wait for the ZendeNo GUI";
    }

    public StartupMode getStartupMode() {
        return (StartupMode) modeChooser.getSelected();
    }

    @Override
    protected void initialize() {
        super.initialize();
        modeChooser = new RadioButtonGroup(StartupMode.values());
        infoLabel = new WrappingTextLabel("");
        // Descriptions start from the local, no-config-file wording; updateLabels replaces them
        // once the context is known.
        waitOption = new DetailLabel(getModeDescription(StartupMode.WAIT, false, false));
        noWaitOption = new DetailLabel(getModeDescription(StartupMode.NOWAIT, false, false));
        offlineOption = new DetailLabel(getModeDescription(StartupMode.OFFLINE, false, false));
    }

    @Override
    public void updateLabels() {
        infoLabel.setText(getPromptText());
        // Both flags only change the NOWAIT wording in getModeDescription; the other modes ignore
        // them.
        boolean isRemote = getContext().isRemoteSession();
        boolean hasConfigFile = getContext().getConfigFile() != null;
        waitOption.setText(getModeDescription(StartupMode.WAIT, isRemote, hasConfigFile));
        noWaitOption.setText(getModeDescription(StartupMode.NOWAIT, isRemote, hasConfigFile));
        offlineOption.setText(getModeDescription(StartupMode.OFFLINE, isRemote, hasConfigFile));
        super.updateLabels();
    }

    private String getPromptText() {
        return "Please choose whether you would like your " +
                getContext().getIntegrationType().getServerName() +
                " to wait for a connection from the ZendeNo GUI frontend before starting up:";
    }

    @Override
    public JPanel createContent() {
        // Rows are the prompt, then a paragraph gap, then three button-and-description pairs
        // separated by unrelated gaps.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]unrel[][]unrel[][]"));
        panel.add(infoLabel, "growx");
        panel.add(modeChooser.getButton(StartupMode.WAIT));
        // Indenting by the inherited radioWidth sets each description in from its button.
        panel.add(waitOption, "gapleft " + radioWidth);
        panel.add(modeChooser.getButton(StartupMode.NOWAIT));
        panel.add(noWaitOption, "gapleft " + radioWidth);
        panel.add(modeChooser.getButton(StartupMode.OFFLINE));
        panel.add(offlineOption, "gapleft " + radioWidth);
        return panel;
    }

    private String getModeDescription(StartupMode mode, boolean isRemote, boolean hasConfigFile) {
        switch (mode) {
            case WAIT:
                return "<html><b>[Easy]</b> Profiling settings are transmitted directly by " +
                        "the ZendeNo GUI at startup. With this option you can profile the " +
                        "startup phase of your application.";
            case NOWAIT:
                // Remote sessions get their settings from the GUI on connect; otherwise the text
                // depends on whether the context has a config file, e.g. hasConfigFile true gives
                // the [More work] text about copying and synchronizing that file.
                if (isRemote) {
                    return "<html><b>[Easy]</b> Profiling settings are transmitted directly by " +
                            "the ZendeNo GUI once you connect.";
                } else {
                    String notes = " Profiling settings are taken from the session that is created by this wizard. "
                            + "You cannot connect with other remote sessions.";
                    return hasConfigFile
                    ? "<html><b>[More work]</b> The local ZendeNo config file has to be copied to "
                            + "the remote computer and synchronized whenever you change the profiling settings."
                                    + notes
                                    : "<html><b>[Less flexible]</b> The local ZendeNo config is read at startup."
                                        + notes;
                }
            case OFFLINE:
                return "<html><b>[Advanced]</b> You have to configure triggers that record " +
                "data and save snapshots that can be opened with the ZendeNo GUI later on.";
            default:
                // Reached only if StartupMode gains a constant with no case here; the message is
                // the mode's name.
                throw new RuntimeException(mode.name());
        }
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println();
        if (getContext().isRemoteSession()) {
            // Only WAIT and NOWAIT are offered, and the returned index goes straight into
            // StartupMode.values(), so those two must be the first two enum constants in that
            // order; picking the second option gives index 1.
            int option = console.askOption(getPromptText(),
                    new String[] { StartupMode.WAIT.toString(), StartupMode.NOWAIT.toString() }, null, 0, false, true);
            StartupMode mode = StartupMode.values()[option];
            modeChooser.setSelected(mode);
            return true;
        } else {
            console.println("Note on startup modes:");
            console.println();
            console.println("With the old profiling interface JVMPI, the profiling settings have");
            console.println("to be known to the profiling agent at startup time of the JVM.");
            console.println("The profiled JVM will wait for a connection from the ZendeNo GUI.");
            console.println("For immediate startup or offline profiling, the config file has to be");
            console.println("synchronized with the desktop computer where the ZendeNo GUI is running.");
            console.println("If you require those startup modes, please use the integration wizard in the");
            console.println("ZendeNo GUI on the desktop machine instead.");
            console.println();
            return console.askOkCancel("Continue?", true);
        }
    }
}
