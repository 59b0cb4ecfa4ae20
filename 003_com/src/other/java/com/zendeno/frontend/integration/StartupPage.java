/*
 * Wizard screen for choosing how the profiled JVM starts: wait for the GUI, start without waiting,
 * or offline. Each mode has a radio button from one shared group and an HTML description with a
 * bold tag. The wording of a description depends on whether the JVM is local and whether a remote
 * machine is set. Descriptions are first built with both flags false and rebuilt from the wizard
 * state in refreshLabels. In console mode a local JVM chooses between wait and no-wait only;
 * otherwise a note is shown and the user is asked whether to continue.
 */
package com.zendeno.frontend.integration;

import com.welneria.common.ui.UiMessages;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.StartupMode;
import com.zendeno.frontend.wizard.WizardScreen;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class StartupPage extends WizardScreen {
    private static final String className = StartupPage.class.getName();
    /**
     * Despite its name, this is a radio button group with one button per StartupMode constant; its
     * selection is what getSelectedMode returns.
     */
    private RadioButtonGroup<StartupMode> modeCombo;
    private MultiLineLabel modeHint;
    private HtmlLabel waitButton;
    private HtmlLabel noWaitButton;
    private HtmlLabel offlineButton;

    public StartupPage(SetupWizard wizard) {
        super(wizard, className);
        setupScreen();
    }

    @Override
    public String getScreenName() {
        return FrontendMessages.getMessage("choose.startup.mode.index.label");
    }

    @Override
    protected String getQuestion() {
        return FrontendMessages.getMessage("wait.for.gui.question.label");
    }

    public StartupMode getSelectedMode() {
        return modeCombo.getSelected();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        modeCombo = new RadioButtonGroup<StartupMode>(StartupMode.values());
        // Starts empty; refreshLabels fills in the intro text.
        modeHint = new MultiLineLabel("");

        // Built with both flags false, so the no-wait text shows the less flexible case until
        // refreshLabels runs.
        waitButton = new HtmlLabel(describeMode(StartupMode.WAIT, false, false));
        noWaitButton = new HtmlLabel(describeMode(StartupMode.NOWAIT, false, false));
        offlineButton = new HtmlLabel(describeMode(StartupMode.OFFLINE, false, false));
    }

    @Override
    public void refreshLabels() {
        modeHint.setText(getIntroText());
        // Read from the wizard on every refresh, so the descriptions follow the location state at
        // that moment.
        boolean local = getWizard().isLocalJvm();
        boolean remote = getWizard().getRemoteServer() != null;
        waitButton.setText(describeMode(StartupMode.WAIT, local, remote));
        noWaitButton.setText(describeMode(StartupMode.NOWAIT, local, remote));
        offlineButton.setText(describeMode(StartupMode.OFFLINE, local, remote));
        super.refreshLabels();
    }

    private String getIntroText() {
        return FrontendMessages.getText("integration.startup.mode", "Please choose whether you would like your profiled JVM to wait for a connection from the ZendeNo GUI frontend before starting up:");
    }

    @Override
    public JPanel buildPanel() {
        // A paragraph gap follows the intro and an unrelated gap separates each pair of radio and
        // description.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]unrel[][]unrel[][]"));
        panel.add(modeHint, "growx");
        String gapStr = "growx, gapleft " + indent;
        panel.add(modeCombo.getRadioButton(StartupMode.WAIT));
        panel.add(waitButton, gapStr);
        panel.add(modeCombo.getRadioButton(StartupMode.NOWAIT));
        panel.add(noWaitButton, gapStr);
        panel.add(modeCombo.getRadioButton(StartupMode.OFFLINE));
        panel.add(offlineButton, gapStr);
        return panel;
    }

    /**
     * Only NOWAIT depends on the flags. A local JVM gets the easy text. Otherwise the text says
     * settings come from the session that the wizard creates, tagged more work when a remote
     * machine is set and less flexible when none is. Local takes precedence, so local true with
     * remote true still gives the easy text.
     */
    private String describeMode(StartupMode mode, boolean local, boolean remote) {
        switch (mode) {
            case WAIT:
                return formatTitle(FrontendMessages.getMessage("difficulty.easy")) + FrontendMessages.getText("integration.startup.wait",
                        "Profiling settings are transmitted directly by the ZendeNo GUI at startup. With this option you can profile the startup phase of your application.");
            case NOWAIT:
                if (local) {
                    return formatTitle(FrontendMessages.getMessage("difficulty.easy")) + FrontendMessages.getText("integration.startup.nowait.updatable",
                            "Profiling settings are transmitted directly by the ZendeNo GUI once you connect.");
                } else {
                    String hintStr = FrontendMessages.getText("integration.profiling.settings.from.session",
                                "Profiling settings are taken from the session that is created by this wizard. You cannot connect with other remote sessions.");
                    if (remote) {
                        return formatTitle(FrontendMessages.getMessage("difficulty.more.work")) + FrontendMessages.getText("integration.startup.nowait.remote",
                                "The local ZendeNo config file has to be copied to the remote computer and synchronized whenever you change the profiling settings.") +
                                " " + hintStr;
                    } else {
                        return formatTitle(FrontendMessages.getMessage("difficulty.less.flexible")) + FrontendMessages.getText("integration.startup.nowait.local",
                                "The local ZendeNo config is read at startup.") + " " + hintStr;
                    }
                }
            case OFFLINE:
                return formatTitle(UiMessages.get("difficulty.advanced.label")) + FrontendMessages.getText("integration.startup.offline",
                        "You have to configure triggers that record data and save snapshots that can be opened with the ZendeNo GUI later on.");
            default:
                // Reached only by a StartupMode constant with no case above; the exception message
                // is that constant's name.
                throw new RuntimeException(mode.name());
        }
    }

    private String formatTitle(String text) {
        // Wraps the tag in bold brackets and adds a trailing space, so "Easy" becomes
        // "<b>[Easy]</b> " in front of the description.
        return "<b>[" + text + "]</b> ";
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println();
        if (getWizard().isLocalJvm()) {
            int idx = console.askOption(getIntroText(),
                            new String[]{StartupMode.WAIT.toString(), StartupMode.NOWAIT.toString()}, null, 0, false, true);
            // The answer index, 0 or 1, is looked up in StartupMode.values(), so WAIT and NOWAIT
            // must be the first two constants in that order for the choice to map back correctly.
            StartupMode mode = StartupMode.values()[idx];
            modeCombo.setSelected(mode);
        } else {
            console.more(FrontendMessages.getText("startup.modes.console",
                    "Note on startup modes:\n\n" +
                    "For the selected profiling interface, the profiling settings have to be known to the profiling agent at the startup time of the JVM. " +
                    "The profiled JVM will wait for a connection from the ZendeNo GUI. " +
                    "For immediate startup or offline profiling, the config file has to be synchronized with the desktop computer where the ZendeNo GUI is running. " +
                    "If you require those startup modes, please use the integration wizard in the ZendeNo GUI on the desktop machine instead."));
            // No mode is picked on this path; the method returns the user's ok or cancel answer
            // instead of true.
            return console.askOkCancel(FrontendMessages.getMessage("continue.question.console"), true);
        }
        return true;
    }
}
