/*
 * Shows the heap walker options as a tabbed dialog of seven page panels, each registered under a
 * ViewKind. showTab looks up a page by that key. The dialog itself moves no values: loadFromModel
 * does nothing and applyChanges always accepts. The pages hold their own controls;
 * AllocationCallTreePanel, for one, loads in onReset and stores in isComplete. createButtons must
 * build the pages before layoutContent registers them as tabs.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.view.ThroughputView;

import java.util.EnumMap;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class HeapWalkerSettings extends ViewSettingsDialogBase
{
	private static final String settingsKey = "zendeno.views.heapwalker.viewSettings";
	
	private SelectionStepsSettings generalPanel;
	private AllocationSettingsPage classesPanel;
	private AllocationCallTreePanel allocationsPanel;
	private ReferenceTreeSettings biggestObjectsPanel;
	private InstanceViewSettings referencesPanel;
	private ObjectSetsPanel timePanel;
	private ReferenceWarningSettings graphPanel;
	/**
	 * Raw EnumMap filled only by registerTab; showTab casts its values back to JPanel, which holds
	 * because each one is a PagePanel.
	 */
	private EnumMap panelsByTab = new EnumMap(ViewKind.class);

	public HeapWalkerSettings(FrontendFrame frontend)
	{
		super(frontend);
		setTabsShown(true);
		buildDialog();
	}

	@Override
	protected String getHelpKey()
	{
		return settingsKey;
	}

	@Override
	public ViewBase onShown()
	{
		return ((FrontendFrame) getSettingsHost()).getSession2().getHeapWalkerAllocationsView();
	}

	public void showTab(ViewKind kind)
	{
		// Looks up the page registered for kind; a kind never passed to registerTab yields null
		// here.
		wrapWithToolBar((JPanel) panelsByTab.get(kind));
		setSuppressSelect(true);
	}
	
	@Override
	protected void loadFromModel()
	{
		// do nothing
	}

	@Override
	protected boolean applyChanges()
	{
		return true;
	}

	@Override
	protected void createButtons()
	{
		super.createButtons();
		generalPanel = new SelectionStepsSettings(this);
		classesPanel = new AllocationSettingsPage(this);
		allocationsPanel = new AllocationCallTreePanel(this, true);
		biggestObjectsPanel = new ReferenceTreeSettings(this);
		referencesPanel = new InstanceViewSettings(this);
		graphPanel = new ReferenceWarningSettings(this);
		timePanel = new ObjectSetsPanel(this);
	}

	@Override
	protected void layoutContent()
	{
		super.layoutContent();
		setTitle("Heap Walker View Settings");

		// Tab order follows these calls; each page is also keyed by its ViewKind so showTab can
		// find it.
		registerTab("General", generalPanel, ViewKind.GENERAL);
		registerTab("Classes", classesPanel, ViewKind.CLASSES);
		registerTab("Allocations", allocationsPanel, ViewKind.ALLOCATIONS);
		registerTab("Biggest Objects", biggestObjectsPanel, ViewKind.BIGGEST_OBJECTS);
		registerTab("References", referencesPanel, ViewKind.REFERENCES);
		registerTab("Time", timePanel, ViewKind.CHRONO);
		registerTab("Graph",graphPanel, ViewKind.GRAPH);
	}

	private void registerTab(String name, PagePanel panel, ViewKind kind)
	{
		addTab(name, panel);
		panelsByTab.put(kind, panel);
	}
	
	final JSpinner createLimitSpinner()
	{
		// Spinner value starts at 0 with range 0 to ThroughputView.MAX_LIMIT and step 100;
		// package-private so pages of this dialog can share the same limit control.
		return new JSpinner(new SpinnerNumberModel(Integer.valueOf(0), Integer.valueOf(0), ThroughputView.MAX_LIMIT, Integer.valueOf(100)));
	}
}
