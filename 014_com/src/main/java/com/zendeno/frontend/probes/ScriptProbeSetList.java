/*
 * Saved-items page for script probe sets. It supplies the editor dialog, the chooser, the cell
 * renderer and how items are created and copied. Saved groups are read from and written to the
 * settings store of the ProfilerConfig singleton. createItem returns an empty
 * NamedScriptProbeGroup, while copyItem casts the item to ScriptProbe and uses its copy method.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.selection.SelectionDialog;
import com.welneria.framework.gui.quicksearch.QuickSearchRenderer;
import com.zendeno.frontend.configwizard.ConfigDialog;
import com.zendeno.frontend.configwizard.SavedItemsPage;
import com.zendeno.settings.PathListSupport;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.probe.config.NamedScriptProbeGroup;
import com.zendeno.probe.config.ScriptProbe;

import java.util.List;

public class ScriptProbeSetList extends SavedItemsPage
{

	public ScriptProbeSetList(ScriptProbesPanel scriptProbesPage)
	{
		super(scriptProbesPage);
	}

	@Override
	protected String getItemType()
	{
		return "script probe set";
	}

	@Override
	protected ConfigDialog<ScriptProbe> createEditor()
	{
		return new ScriptProbeEditor(this);
	}

	@Override
	protected SelectionDialog<NamedScriptProbeGroup> createChooser()
	{
		return new ScriptProbeSetController(getConfig().getMainWindow().getDialogOwner());
	}

	@Override
	protected List<NamedScriptProbeGroup> getItems()
	{
		return ProfilerConfig.getInstance().getSettingsStore().getScriptProbeGroups();
	}

	@Override
	protected void setItems(List items)
	{
		// The raw list is passed to the settings store unchanged.
		ProfilerConfig.getInstance().getSettingsStore().setScriptProbeGroups(items);
	}

	protected ScriptProbe copyProbe(ScriptProbe item, boolean table)
	{
		// The boolean flag is not used; every copy goes through ScriptProbe.copy.
		return item.copy();
	}

	protected NamedScriptProbeGroup ensureEditor()
	{
		return new NamedScriptProbeGroup();
	}

	@Override
	protected QuickSearchRenderer createRenderer()
	{
		return new ProbeSetCellRenderer();
	}

	@Override
	public String getItemLabel(boolean cap)
	{
		return cap ? "script probes" : "script probe";
	}

	@Override
	protected PathListSupport createItem()
	{
		return ensureEditor();
	}

	@Override
	protected PathListSupport copyItem(PathListSupport item, boolean t)
	{
		// The cast assumes the item is a ScriptProbe.
		return copyProbe((ScriptProbe) item, t);
	}
}
