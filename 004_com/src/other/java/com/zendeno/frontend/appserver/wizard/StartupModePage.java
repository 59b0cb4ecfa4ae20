/*
 * Wizard page for choosing how the profiled JVM starts: waiting for the GUI, starting right away,
 * or offline. An EnumRadioGroup over ConversionWizard supplies the radio buttons, and each is
 * paired with an HTML label whose text depends on whether the context is updatable and whether a
 * remote platform is set. createControls builds the widgets with provisional texts, refresh
 * rewrites them from the current context, and createPanel only places them. In console mode
 * runConsole asks for a mode directly when updatable; otherwise it shows a note and asks whether
 * to continue.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.shared.ui.SharedMessages;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.appserver.ConversionWizard;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class StartupModePage extends WizardPage {
    private static final String CLASS_NAME = StartupModePage.class.getName();

    /**
     * Holds the chosen mode: getSelectedMode reads it, and runConsole sets it.
     */
    private EnumRadioGroup<ConversionWizard> modeBox;
    /**
     * HTML descriptions shown beside the matching buttons of modeBox.
     */
    private HtmlLabel noWaitRadio, offlineRadio, waitRadio;
    private MultiLineLabel promptLabel;

    public StartupModePage(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initPage();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("choose.startup.mode.index.label");
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("wait.for.gui.question.label");
    }

    public ConversionWizard getSelectedMode() {
        return modeBox.getSelected();
    }

    @Override
    protected void createControls() {
        super.createControls();

        modeBox = new EnumRadioGroup<>(ConversionWizard.values());
        // Empty until refresh sets the prompt text.
        promptLabel = new MultiLineLabel("");
        // Built with both flags false, which gives the local NOWAIT text, until refresh replaces
        // all three texts from the context.
        noWaitRadio = new HtmlLabel(describeMode(ConversionWizard.NOWAIT, false, false));
        waitRadio = new HtmlLabel(describeMode(ConversionWizard.WAIT, false, false));
        offlineRadio = new HtmlLabel(describeMode(ConversionWizard.OFFLINE, false, false));
    }

    @Override
    public void refresh() {
        promptLabel.setText(getPrompt());
        boolean updatable = getWizardContext().isUpdatable();
        // A non-null remote platform marks the target as remote, which changes only the NOWAIT
        // text.
        boolean remote = getWizardContext().getRemotePlatform() != null;
        waitRadio.setText(describeMode(ConversionWizard.WAIT, updatable, remote));
        noWaitRadio.setText(describeMode(ConversionWizard.NOWAIT, updatable, remote));
        offlineRadio.setText(describeMode(ConversionWizard.OFFLINE, updatable, remote));
        super.refresh();
    }

    private String getPrompt() {
        return FrontendMessages.getText("integration.startup.mode",
                "Please choose whether you would like your profiled JVM to wait for a connection from the " +
                "ZendeNo GUI frontend before starting up:");
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]unrel[][]unrel[][]"));

        panel.add(promptLabel, "growx");

        // indent is inherited from the base class; each description is shifted right by it and
        // stretched to the column width.
        String constraints = "growx, gapleft " + indent;
        // With "wrap" and one column, every add takes its own row. Button and description
        // alternate in WAIT, NOWAIT, OFFLINE order, matching the seven row constraints after the
        // prompt.
        panel.add(modeBox.getButton(ConversionWizard.WAIT));
        panel.add(waitRadio, constraints);

        panel.add(modeBox.getButton(ConversionWizard.NOWAIT));
        panel.add(noWaitRadio, constraints);

        panel.add(modeBox.getButton(ConversionWizard.OFFLINE));
        panel.add(offlineRadio, constraints);

        return panel;
    }

    /**
     * Builds a bold difficulty tag followed by a localized explanation. For NOWAIT, updatable
     * takes precedence and gives the easy text. Otherwise remote gives the more-work text and
     * local gives the less-flexible text, each followed by the session note. For example,
     * updatable false and remote true yields the more-work tag, the copy-config text, a space, and
     * the session text.
     */
    private String describeMode(ConversionWizard mode, boolean updatable, boolean remote) {
        switch (mode) {
            case WAIT:
                return boldTag(FrontendMessages.getMessage("difficulty.easy")) +
                        FrontendMessages.getText("integration.startup.wait", "Profiling settings are transmitted directly by the ZendeNo GUI at startup. With this option you can profile the startup phase of your application.");
            case NOWAIT:
                if (updatable)
                    return boldTag(FrontendMessages.getMessage("difficulty.easy")) +
                            FrontendMessages.getText("integration.startup.nowait.updatable", "Profiling settings are transmitted directly by the ZendeNo GUI once you connect.");

                String sessionMessage = FrontendMessages.getText("integration.profiling.settings.from.session", "Profiling settings are taken from the session that is created by this wizard. You cannot connect with other remote sessions.");

                if (remote)
                    return boldTag(FrontendMessages.getMessage("difficulty.more.work")) +
                            FrontendMessages.getText("integration.startup.nowait.remote", "The local ZendeNo config file has to be copied to the remote computer and synchronized whenever you change the profiling settings.") + " " + sessionMessage;
                else
                    return boldTag(FrontendMessages.getMessage("difficulty.less.flexible")) +
                            FrontendMessages.getText("integration.startup.nowait.local", "The local ZendeNo config is read at startup.") + " " + sessionMessage;

            case OFFLINE:
                return boldTag(SharedMessages.getMessage("difficulty.advanced.label")) +
                        FrontendMessages.getText("integration.startup.offline", "You have to configure triggers that record data and save snapshots that can be opened with the ZendeNo GUI later on.");
        }
        // Reached only for a constant none of the cases returns for; the message is that
        // constant's name.
        throw new RuntimeException(mode.name());
    }

    private String boldTag(String str) {
        // Bold, bracketed tag with a trailing space so the explanation follows directly.
        return "<b>[" + str + "]</b> ";
    }

    @Override
    public boolean runConsole(Console c) throws UserCanceledException {
        c.println();

        // The chosen index is used directly on ConversionWizard.values(), so WAIT and NOWAIT must
        // stay the first two constants in that order.
        if (getWizardContext().isUpdatable()) {
            String[] options = new String[]{ConversionWizard.WAIT.toString(), ConversionWizard.NOWAIT.toString()};
            int idx = c.askOption(getPrompt(), options, null, 0, false, true);
            ConversionWizard mode = ConversionWizard.values()[idx];
            modeBox.setSelected(mode);
            return true;
        }

        // When not updatable, no mode is asked for and modeBox keeps its selection. The answer to
        // the continue question becomes the return value.
        c.more(FrontendMessages.getText("startup.modes.console", "Note on startup modes:\n\n" +
                "For the selected profiling interface, the profiling settings have to be known to the profiling " +
                "agent at startup time of the JVM. The profiled JVM will wait for a connection from the ZendeNo GUI. For " +
                "immediate startup or offline profiling, the config file has to be synchronized with the desktop " +
                "computer where the ZendeNo GUI is running. If you require those startup modes, please use the " +
                "integration wizard in the ZendeNo GUI on the desktop machine instead."));
        return c.askOkCancel(FrontendMessages.getMessage("continue.question.console"), true);
    }
}
