/*
 * Wizard page on which the user picks a StartupMode using radio buttons, each followed by an HTML
 * description. createControls builds the widgets with placeholder texts. refreshTexts rewrites the
 * prompt and descriptions from the wizard context, and createPanel lays them out in one column.
 * The console path offers only WAIT and NOWAIT when direct settings are supported; otherwise it
 * prints a note and asks whether to continue. getSelectedMode reads the selection from the radio
 * group.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.integration.StartupMode;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class StartupModePage extends WizardPage
{
    private static final String className = StartupModePage.class.getName();

    private RadioButtonGroup<StartupMode> modes;
    private PlainTextArea promptLabel;

    private HtmlTextPane waitOption, noWaitOption, offlineOption;

    public StartupModePage(WizardContext context)
    {
        super(context, className);
        initialize();
    }

    @Override
    public String getTitle()
    {
        return "Choose startup mode";
    }

    @Override
    protected String getDescription() {
        return "Choose whether to wait for the ZendeNo GUI";
    }

    public StartupMode getSelectedMode()
    {
        return modes.getSelectedValue();
    }

    @Override
    protected void createControls()
    {
        super.createControls();
        // Creates one radio button per StartupMode constant, and each one is fetched later by its
        // value in createPanel.
        modes = new RadioButtonGroup<StartupMode>(StartupMode.values());
        promptLabel = new PlainTextArea("");
        // The initial texts use both flags as false; refreshTexts replaces them once the context
        // is known.
        waitOption = new HtmlTextPane(describeMode(StartupMode.WAIT, false, false));
        noWaitOption = new HtmlTextPane(describeMode(StartupMode.NOWAIT, false, false));
        offlineOption = new HtmlTextPane(describeMode(StartupMode.OFFLINE, false, false));
    }

    @Override
    public void refreshTexts() {
        promptLabel.setText(buildPrompt());
        boolean directSettings = getContext().supportsDirectSettings();
        // A remote connection means a config file would have to be copied to the remote computer,
        // which changes the NOWAIT text.
        boolean needsCopy = getContext().getRemoteConnection() != null;
        waitOption.setText(describeMode(StartupMode.WAIT, directSettings, needsCopy));
        noWaitOption.setText(describeMode(StartupMode.NOWAIT, directSettings, needsCopy));
        offlineOption.setText(describeMode(StartupMode.OFFLINE, directSettings, needsCopy));
        super.refreshTexts();
    }

    private String buildPrompt()
	{
		return "Please choose whether you would like your " + getContext().getIntegration().getDisplayName() + " to wait for a connection " +
				"from the ZendeNo GUI frontend before starting up:";
	}

    @Override
    public JPanel createPanel()
    {
        // One wrapped column with a paragraph gap after the prompt and an unrelated gap between
        // mode groups; each mode is a button row followed by its description row.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]unrel[][]unrel[][]"));

		p.add(promptLabel, "growx");

		// Descriptions are indented by gapLeft so that they sit under their radio buttons.
		String hpCC = "growx, gapleft " + gapLeft;

		p.add(modes.getButton(StartupMode.WAIT));
		p.add(waitOption, hpCC);

		p.add(modes.getButton(StartupMode.NOWAIT));
		p.add(noWaitOption, hpCC);

		p.add(modes.getButton(StartupMode.OFFLINE));
		p.add(offlineOption, hpCC);

		return p;
    }

    /**
     * Only the NOWAIT text depends on the flags. Direct settings give Easy; otherwise a needed
     * copy gives More work, and no copy gives Less flexible. The WAIT and OFFLINE texts are fixed.
     */
    private String describeMode(StartupMode mode, boolean directSettings, boolean needsCopy)
    {
        switch(mode)
        {
            case WAIT:
                return "<html><b>[Easy]</b> Profiling settings are transmitted directly by the ZendeNo GUI " +
                        "at startup. With this option you can profile the startup phase of your application.";
            case NOWAIT:
                if (directSettings) {
                    return "<html><b>[Easy]</b> Profiling settings are transmitted directly by the ZendeNo GUI " +
                            "once you connect.";
                }
                String suffix = " Profiling settings are taken from the session that is created by this wizard. " +
                                "You cannot connect with other remote sessions.";
                if (needsCopy) {
                    return "<html><b>[More work]</b> The local ZendeNo config file has to be copied to the remote computer " +
                            "and synchronized whenever you change the profiling settings." + suffix;
                }
                else {
                    return "<html><b>[Less flexible]</b> The local ZendeNo config is read at startup." + suffix;
                }
            case OFFLINE:
                return "<html><b>[Advanced]</b> You have to configure triggers that record data and save " +
                        "snapshots that can be opened with the ZendeNo GUI later on.";
            default:
                throw new RuntimeException(mode.name());
        }
    }

	@Override
	public boolean runConsoleWizard(Console console) throws UserCanceledException {
		console.println();
		if (getContext().supportsDirectSettings()) {
			int val = console.askOption(buildPrompt(), new String[]{StartupMode.WAIT.toString(), StartupMode.NOWAIT.toString()}, null, 0, false, true);
			// The chosen index is mapped through StartupMode.values(), which relies on WAIT and
			// NOWAIT being its first two constants in that order.
			StartupMode startupMode = StartupMode.values()[val];
			modes.setSelectedValue(startupMode);
		} else {
			// Without direct settings no mode is asked for, so the radio group keeps its current
			// value; the result is the user's OK or Cancel.
			console.println("Note on startup modes:");
			console.println();
			console.println("For the selected profiling interface, the profiling settings have");
			console.println("to be known to the profiling agent at startup time of the JVM.");
			console.println("The profiled JVM will wait for a connection from the ZendeNo GUI.");
			console.println("For immediate startup or offline profiling, the config file has to be");
			console.println("synchronized with the desktop computer where the ZendeNo GUI is running.");
			console.println("If you require those startup modes, please use the integration wizard in the");
			console.println("ZendeNo GUI on the desktop machine instead.");
			console.println();
			return console.askOkCancel("Continue?", true);
		}
		return true;
	}
}
