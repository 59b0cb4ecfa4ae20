/*
 * Config dialog titled "JEE & Probes" that hosts the probe settings pages. In probe mode
 * (sessionMode.isProbes()) it is tabbed with built-in, script and custom probe pages. Otherwise
 * only the built-in page is shown, placed directly in the content panel. getPage maps the key
 * "builtIn" to the built-in page and leaves other ids to the base class.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.DialogPage;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.session.AbstractConfigDialog;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.ConfigCategory;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class ProbeSettingsPage extends AbstractConfigDialog
{

	public static final String BUILT_IN_KEY = "builtIn";
	public static final String BUILT_IN_TITLE = "Built-In Probes";
	public static final String SCRIPT_TITLE = "Script Probes";
	public static final String CUSTOM_TITLE = "Custom Probes";

	private ProbesPanel builtInPage;
	private ScriptProbesPanel scriptProbesPage;
	private CustomProbesPanel customProbesPage;
	private ConfigCategory sessionMode;

	public ProbeSettingsPage(StackedDialog parent, ProfilerWindow profilerWindow,
			ConfigCategory sessionMode)
	{
		super(parent, profilerWindow);
		this.sessionMode = sessionMode;
		// buildLayout reads sessionMode, so it is assigned before the dialog is built.
		setTabbed(sessionMode.isProbes());
		initDialog();
	}

	public ConfigCategory getSessionMode()
	{
		return sessionMode;
	}

	public ProbesPanel getBuiltInPage()
	{
		return builtInPage;
	}

	@Override
	protected String getHelpKey()
	{
		return "zendeno.probes";
	}

	@Override
	protected String getTitle()
	{
		return "JEE & Probes";
	}

	@Override
	protected void buildLayout()
	{
		super.buildLayout();
		builtInPage = new ProbesPanel(this);
		addPage(BUILT_IN_TITLE, builtInPage);
		// scriptProbesPage and customProbesPage stay null when the session is not in probe mode.
		if (sessionMode.isProbes())
		{
			scriptProbesPage = new ScriptProbesPanel(this);
			addPage(SCRIPT_TITLE, scriptProbesPage);
			customProbesPage = new CustomProbesPanel(this);
			addPage(CUSTOM_TITLE, customProbesPage);
		} else
		{
			JPanel panel = getContentPanel();
			panel.setLayout(new BorderLayout());
			panel.add(builtInPage, BorderLayout.CENTER);
		}
		// Gives the main component a fixed Swing name so it can be found by name.
		getMainComponent().setName("probeSettings");
	}

	@Override
	protected DialogPage getPage(String id)
	{
		if (BUILT_IN_KEY.equals(id))
			return builtInPage;
		return super.getPage(id);
	}
}
