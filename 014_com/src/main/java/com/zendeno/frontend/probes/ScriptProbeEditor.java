/*
 * Multi-phase dialog for creating or editing a ScriptProbe, built from four ScriptPage tabs: info,
 * enable, editor and source. setProbe (or setItem) starts an edit. It resets the phases, creates a
 * new probe when given null, registers the dialog as a change listener, fills the combo model with
 * the probe's method entry scripts and refreshes every tab. Hiding the dialog removes the listener
 * and clears the selected MethodEntryScript.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.configwizard.ConfigDialog;
import com.zendeno.frontend.config.probes.editor.EditorPage;
import com.zendeno.frontend.config.probes.editor.EnablePage;
import com.zendeno.frontend.config.probes.editor.InfoPage;
import com.zendeno.frontend.config.probes.editor.ScriptPage;
import com.zendeno.frontend.config.probes.editor.SourcePage;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.PathListSupport;
import com.zendeno.probe.config.MethodEntryScript;
import com.zendeno.probe.config.ScriptProbe;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class ScriptProbeEditor extends ConfigDialog
{

	/**
	 * Filled in buildPhases; the list order is the order in which the phases are added.
	 */
	private List<ScriptPage> editorTabs;

	private ScriptProbe currentProbe;

	/**
	 * Created in createOverlay; setProbe and reloadProbeSets need it to exist.
	 */
	private DefaultComboBoxModel<MethodEntryScript> probeSetModel;

	private MethodEntryScript selectedProbeSet;

	public ScriptProbeEditor(ScriptProbeSetList setsPage)
	{
		super(setsPage.getConfig());
		initialize();
	}

	public ScriptProbeEditor(SessionFrame config)
	{
		super(config);
		initialize();
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		initTabs();
	}

	@Override
	protected String createSidebar()
	{
		return ScriptProbesPanel.SCRIPT_PROBES_TOPIC;
	}

	public DefaultComboBoxModel<MethodEntryScript> initSettings()
	{
		return probeSetModel;
	}

	@Override
	protected void createOverlay()
	{
		super.createOverlay();
		probeSetModel = new DefaultComboBoxModel<>();
	}

	public ScriptProbe getCurrentProbe()
	{
		return currentProbe;
	}

	public void setProbe(ScriptProbe probe)
	{
		currentProbe = probe;
		resetPhases();
		// Every edit restarts at the info phase.
		setCurrentPhase(InfoPage.PHASE_NAME);
		if (probe == null)
		{
			setDialogTitle("Create Script Probe");
			// Null means create, so currentProbe is never null after this point.
			currentProbe = new ScriptProbe();
		} else
			setDialogTitle("Modify Script Probe");
		// Removed again in setVisible(false).
		currentProbe.addChangeListener(this);
		reloadProbeSets();
		// DefaultComboBoxModel.getElementAt returns null for index 0 when the probe has no method
		// scripts, so the selection is then null.
		probeSetModel.setSelectedItem(probeSetModel.getElementAt(0));
		refreshTabs();
		setFinished(false);
		setEditable(false);
	}

	public void refreshTabs()
	{
		for (ScriptPage tab : editorTabs)
		{
			tab.refresh();
		}
	}

	@Override
	public void onPhaseChanged(String arg)
	{
		// Only tabs whose name equals the phase name are activated; the rest are left as they are.
		for (ScriptPage tab : editorTabs)
		{
			if (tab.getName().equals(arg))
				tab.activate();
		}
	}

	@Override
	public synchronized void cancel()
	{
		// The question is asked only when something changed. Answering No returns and keeps the
		// dialog open.
		if (isChanged())
			if (IconLoader.showOptionDialog(this, "Confirm cancel",
					"Discard all changes to this script probe?", YesNo.YES, YesNo.NO,
					3) == YesNo.NO)
				return;
		// On macOS, when there are changes, it waits 300 ms before closing. An interrupt just ends
		// the wait.
		if (isChanged() && PlatformUtils.current.isMacOs())
			try
			{
				Thread.sleep(300);
			} catch (InterruptedException e)
			{
				// ignore
			}
		setFinished(true);
		super.cancel();
	}

	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);
		if (!b)
		{
			// Matches the addChangeListener call in setProbe.
			if (currentProbe != null)
				currentProbe.removeChangeListener(this);
			selectedProbeSet = null;
		}
	}

	@Override
	protected void buildPhases()
	{
		editorTabs = new ArrayList<>();
		editorTabs.add(new InfoPage(this));
		editorTabs.add(new EnablePage(this));
		editorTabs.add(new EditorPage(this));
		editorTabs.add(new SourcePage(this));
		for (ScriptPage tab : editorTabs)
		{
			// Nested tabs are added under their parent phase; the others are added as top-level
			// phases.
			if (tab.isNested())
				addNestedPhase(tab.getParentName(), tab.getName(),
						tab.getPhaseTitle());
			else
				addPhase(tab.getName(), tab.getPhaseTitle());
			addPhasePanel(tab, tab.getName());
		}
		// Runs after every tab has been added as a phase panel.
		initTabs();
	}

	@Override
	protected boolean hasBackButton()
	{
		return true;
	}

	private void initTabs()
	{
		for (ScriptPage tab : editorTabs)
			initPhase(tab);
	}

	public void reloadProbeSets()
	{
		// Clears the model before refilling it, so repeated calls do not duplicate entries.
		probeSetModel.removeAllElements();
		for (MethodEntryScript methodEntryScript : currentProbe.getMethods())
			probeSetModel.addElement(methodEntryScript);
	}


	public void setProbeSet(MethodEntryScript set)
	{
		selectedProbeSet = set;
	}

	public MethodEntryScript getProbeSet()
	{
		return selectedProbeSet;
	}

	@Override
	protected String getFirstPhase()
	{
		// It starts at the enable page only when a method script is selected and the probe already
		// has a non-empty name.
		if (selectedProbeSet == null || getCurrentProbe().getName().isEmpty())
			return super.getFirstPhase();
		return EnablePage.PHASE_NAME;
	}

	@Override
	public PathListSupport showOverlay()
	{
		return getCurrentProbe();
	}

	@Override
	public void setItem(PathListSupport item)
	{
		// The cast assumes the item is a ScriptProbe.
		setProbe((ScriptProbe) item);
	}
}
