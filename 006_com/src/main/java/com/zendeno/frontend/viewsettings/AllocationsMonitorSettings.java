/*
 * Wraps an AllocationCallTreePanel in monitor mode (forAllocations false) as the dialog's only
 * page and forwards to it. Loading goes to the panel's onReset, and applying goes to its
 * isComplete, whose result becomes the apply result. The panel is created in createButtons and
 * then fills the single content area in layoutContent.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.view.ViewBase;

import java.awt.BorderLayout;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class AllocationsMonitorSettings extends ViewSettingsDialogBase
{
	private AllocationCallTreePanel allocationsPanel;
	
	private static final String settingsKey = "zendeno.views.memory.allocationsMonitor.settings";
	
	public AllocationsMonitorSettings(FrontendFrame frontend)
	{
		super(frontend);
		setTabsShown(false);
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
		// Returns the same allocations monitor view that the wrapped panel edits in monitor mode.
		return ((FrontendFrame) getSettingsHost()).getSession2().getAllocationsMonitor();
	}

	@Override
	protected void loadFromModel()
	{
		allocationsPanel.onReset();
	}

	@Override
	protected boolean applyChanges()
	{
		return allocationsPanel.isComplete();
	}
	
	@Override
	protected void createButtons()
	{
		super.createButtons();
		allocationsPanel = new AllocationCallTreePanel(this, false);
	}

	@Override
	protected void layoutContent()
	{
		super.layoutContent();
		setTitle("Allocation Call Tree Settings");
		JPanel p = getSinglePanel();
		p.setLayout(new BorderLayout());
		// BorderLayout.CENTER lets the panel take the whole content area.
		p.add(allocationsPanel, BorderLayout.CENTER);
	}	
}
