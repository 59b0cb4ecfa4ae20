/*
 * Session panel that lists the current session's script probe sets. The constructor creates the
 * ScriptProbeSetList, places it under a caption and registers the help topic. loadProbes copies
 * the probes from the session's ScriptProbeWriter into the list. applyChanges writes the edited
 * list back and always reports success.
 */
package com.zendeno.frontend.probes;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.probe.config.ScriptProbeWriter;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ScriptProbesPanel extends SessionAwarePanel
{

	public static final String SCRIPT_PROBES_TOPIC = "zendeno.customProbes.scriptProbes";

	private ScriptProbeSetList scriptProbeList;

	public ScriptProbesPanel(ProbeSettingsPage config)
	{
		super(config);
		// The list must exist before findSessionDialog adds it to the layout.
		createList();
		findSessionDialog();
		initDefaults();
	}

	private void createList()
	{
		scriptProbeList = new ScriptProbeSetList(this);
	}

	private void findSessionDialog()
	{
		// The caption row takes its preferred height, and the list row grows to fill the remaining
		// space.
		setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));
		add(new JLabel("Script probes defined for the current session:"), "wrap");
		add(scriptProbeList);
		IconLoader iconLoader = IconLoader.getInstance();
		iconLoader.registerHelp(this, SCRIPT_PROBES_TOPIC);
	}

	private void initDefaults()
	{
	}

	@Override
	protected boolean applyChanges()
	{
		ScriptProbeWriter writer = getPage().getSessionConf().getScriptProbeConfig();
		writer.setProbes(scriptProbeList.getEditedItems());
		// Always reports success; no validation happens here.
		return true;
	}

	@Override
	protected void loadProbes()
	{
		super.loadProbes();
		ScriptProbeWriter config = getPage().getSessionConf().getScriptProbeConfig();
		scriptProbeList.setEditedItems(config.getProbes());
	}
}
