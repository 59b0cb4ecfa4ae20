/*
 * Selection dialog over named script probe groups. It supplies item labels, the probe icon and the
 * help key to the SelectionDialog base.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.selection.DialogAction;
import com.welneria.framework.selection.SelectionDialog;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.j.icons.ProbeIcons;
import com.zendeno.settings.ConfigCategory;
import com.zendeno.probe.config.NamedScriptProbeGroup;

import javax.swing.Icon;

public class ScriptProbeSetController extends SelectionDialog<NamedScriptProbeGroup>
{

	public ScriptProbeSetController(StackedDialog parent)
	{
		super(parent);
	}

	@Override
	protected String getItemLabel(boolean plural)
	{
		return plural ? "script probe sets" : "script probe set";
	}

	@Override
	protected Icon getIcon()
	{
		return ProbeIcons.getIcon(ConfigCategory.PROBES);
	}

	@Override
	protected String getHelpKey()
	{
		return "zendeno.customProbes.scriptProbes";
	}

	@Override
	protected String setModalListener(DialogAction action)
	{
		// Only the OPEN action is relabelled "Add"; every other action keeps the base label.
		if (action == DialogAction.OPEN)
			return "Add";
		return super.setModalListener(action);
	}

}
