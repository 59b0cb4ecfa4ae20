/*
 * Wizard page for choosing a StartupMode, with one radio button per enum constant, each paired
 * with an HTML description that starts with a bold difficulty tag. initComponents creates the
 * buttons and placeholder descriptions. refresh then rewrites the heading and all three
 * descriptions from the wizard's current state, namely whether the JVM is OpenJ9 and whether a
 * sidebar exists, before delegating to the superclass. On the console, OpenJ9 JVMs choose between
 * WAIT and NOWAIT, while other JVMs see only a note and a continue question.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.ssh.ui.Messages;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.agent.Messages2;
import com.zendeno.frontend.agent.wizard.ClientOptions;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.frontend.agent.wizard.StartupMode;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class StartupModePage extends ClientOptions {
    private static final String pageName = StartupModePage.class.getName();

    /**
     * Radio group over every StartupMode value; its getSelected supplies getSelectedMode.
     */
    private EnumRadioButtonGroup<StartupMode> modeCombo;
    private MessageLabel headingLabel;
    private HtmlLabel waitButton;
    private HtmlLabel nowaitButton;
    private HtmlLabel offlineButton;

    public StartupModePage(IntegrationWizard wizard) {
        super(wizard, pageName);
        init();
    }

    @Override
    public String getIndexLabel() {
        return Messages2.getString("choose.startup.mode.index.label");
    }

    @Override
    protected String getHeading() {
        return Messages2.getString("wait.for.gui.question.label");
    }

    public StartupMode getSelectedMode() {
        return modeCombo.getSelected();
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        modeCombo = new EnumRadioButtonGroup<>(StartupMode.values());

        // The heading starts empty and the descriptions are built with both flags false; refresh
        // replaces all of them once the wizard's state is known.
        headingLabel = new MessageLabel("");
        waitButton = new HtmlLabel(describeMode(StartupMode.WAIT, false, false));
        nowaitButton = new HtmlLabel(describeMode(StartupMode.NOWAIT, false, false));
        offlineButton = new HtmlLabel(describeMode(StartupMode.OFFLINE, false, false));
    }

    @Override
    public void refresh() {
        headingLabel.setText(getHeadingText());
        boolean openJ9Jvm = getWizard().isOpenJ9Jvm();
        // A non-null sidebar counts as a remote integration; this flag changes only the NOWAIT
        // text, and only for non-OpenJ9 JVMs.
        boolean remote = getWizard().createSidebar() != null;
        waitButton.setText(describeMode(StartupMode.WAIT, openJ9Jvm, remote));
        nowaitButton.setText(describeMode(StartupMode.NOWAIT, openJ9Jvm, remote));
        offlineButton.setText(describeMode(StartupMode.OFFLINE, openJ9Jvm, remote));

        super.refresh();
    }

    private String getHeadingText() {
        return Messages2.getText("integration.startup.mode",
                "Please choose whether you would like your profiled JVM to wait for a connection from the " +
                "ZendeNo GUI frontend before starting up:");
    }

    @Override
    public JPanel buildPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]unrel[][]unrel[][]"));

        panel.add(headingLabel, "growx");

        // In the single-column wrap layout, each radio button and its description take consecutive
        // rows, and the row constraints put an unrelated gap between pairs. Each description is
        // indented by the inherited gap value.
        String constraints = "growx, gapleft " + gap;
        panel.add(modeCombo.getButton(StartupMode.WAIT));
        panel.add(waitButton, constraints);
        panel.add(modeCombo.getButton(StartupMode.NOWAIT));
        panel.add(nowaitButton, constraints);
        panel.add(modeCombo.getButton(StartupMode.OFFLINE));
        panel.add(offlineButton, constraints);

        return panel;
    }

    private String describeMode(StartupMode mode, boolean isOpenJ9Jvm, boolean remote) {
        // WAIT and OFFLINE text ignores both flags. NOWAIT has three outcomes. An OpenJ9 JVM gets
        // the easy tag and the updatable text whatever remote is. Otherwise, remote gets the
        // more-work tag with copy-and-sync instructions, and local gets the less-flexible tag.
        // Both of those non-OpenJ9 texts end with the note that settings come from the wizard's
        // session.
        switch (mode) {
            case WAIT:
                return formatLabel(Messages2.getString("difficulty.easy")) + Messages2.getString("integration.startup.wait",
                        "Profiling settings are transmitted directly by the ZendeNo GUI at startup. " +
                        "With this option you can profile the startup phase of your application."
                );
            case NOWAIT:
                if (isOpenJ9Jvm) {
                    return formatLabel(Messages2.getString("difficulty.easy")) + Messages2.getString("integration.startup.nowait.updatable",
                            "Profiling settings are transmitted directly by the ZendeNo GUI once you connect."
                    );
                }
                String extraText = Messages2.getString("integration.profiling.settings.from.session",
                        "Profiling settings are taken from the session that is created by this wizard. " +
                        "You cannot connect with other remote sessions."
                        );
                if (remote) {
                    return formatLabel(Messages2.getString("difficulty.more.work")) + Messages2.getString("integration.startup.nowait.remote",
                            "The local ZendeNo config file has to be copied " +
                            "to the remote computer and synchronized whenever you change the profiling settings."
                    ) + " " + extraText;
                } else {
                    return formatLabel(Messages2.getString("difficulty.less.flexible")) + Messages2.getString("integration.startup.nowait.local",
                            "The local ZendeNo config is read at startup."
                    ) + " " + extraText;
                }
            case OFFLINE:
                return formatLabel(Messages.getString("difficulty.advanced.label")) + Messages2.getString("integration.startup.offline",
                        "You have to configure triggers that record data and save snapshots that can be opened with " +
                        "the ZendeNo GUI later on."
                );
        }
        // Reached only for a StartupMode constant that has no case above; the exception message is
        // that constant's name.
        throw new RuntimeException(mode.name());
    }

    /**
     * A label L becomes "<b>[L]</b> ", with the trailing space separating it from the description
     * appended after it.
     */
    private String formatLabel(String difficultyLabel) {
        return "<b>[" + difficultyLabel + "]</b> ";
    }

    @Override
    public boolean runInConsole(Console console) throws UserCanceledException {
        console.println();
        // OpenJ9 JVMs are offered only WAIT and NOWAIT, so OFFLINE cannot be picked on the
        // console. The answer is stored in modeCombo, so getSelectedMode returns it just as in the
        // GUI.
        if (getWizard().isOpenJ9Jvm()) {
            // the option index maps directly to the enum ordinal
            int idx = console.askOption(getHeadingText(), new String[]{StartupMode.WAIT.toString(), StartupMode.NOWAIT.toString()}, null, 0, false, true);
            StartupMode mode = StartupMode.values()[idx];
            modeCombo.setSelected(mode);
            return true;
        } else {
            // For other JVMs the selection is left as modeCombo already holds it. The method
            // returns the user's answer to the continue question, which defaults to true.
            console.more(Messages2.getText("startup.modes.console",
                    "Note on startup modes:\n\n" +
                            "For the selected profiling interface, the profiling settings have to be known to the profiling agent " +
                            "at startup time of the JVM. The profiled JVM will wait for a connection from the ZendeNo GUI. For " +
                            "immediate startup or offline profiling, the config file has to be synchronized with the desktop computer " +
                            "where the ZendeNo GUI is running. If you require those startup modes, please use the integration wizard in " +
                            "the ZendeNo GUI on the desktop machine instead.")
            );

            return console.askOkCancel(Messages2.getString("continue.question.console"), true);
        }
    }
}
