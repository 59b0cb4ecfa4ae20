/*
 * Shows one page of allocation call tree options and binds it to one of two session views. With
 * forAllocations true, it edits the heap walker allocations view. Otherwise it edits the
 * allocations monitor and also shows the cumulate option. onReset copies the view into the
 * controls, and isComplete copies the controls back and accepts. The owning dialog decides when
 * each is called. Both methods look the view up again through the owner's host frame on every
 * call.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.PathMode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.Session;
import com.zendeno.session.view.MonitorTrackView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AllocationCallTreePanel extends PagePanel
{
	/**
	 * Kept alongside super(owner) because getSettings needs its getSettingsHost to reach the
	 * session.
	 */
	private ViewSettingsDialogBase owner;
	/**
	 * Chooses the target view in getSettings and hides the View Mode row in buildLayout.
	 */
	private boolean forAllocations;
	
	private JCheckBox cumulateBox;
	private JCheckBox percentageBarBox;
	private JCheckBox signatureBox;
	private JCheckBox fullyQualifiedBox;
	private RadioButtonGroup percentageCombo;
	private RadioButtonGroup sizeScaleCombo;

	public AllocationCallTreePanel(ViewSettingsDialogBase owner, boolean forAllocations)
	{
		super(owner);
		this.owner = owner;
		this.forAllocations = forAllocations;
		// Controls must exist before buildLayout adds them to panels.
		buildControls();
		buildLayout();
	}

	@Override
	public boolean isComplete()
	{
		MonitorTrackView trackView = getSettings();
		// cumulateBox is written even when its row is hidden; once onReset has run, it holds the
		// loaded value, so the heap walker view gets its own cumulate flag back unchanged.
		trackView.setCumulate(cumulateBox.isSelected());
		trackView.setShowPercentage(percentageBarBox.isSelected());
		trackView.setFullyQualified(fullyQualifiedBox.isSelected());
		trackView.setShowSignature(signatureBox.isSelected());
		trackView.setPercentageMode((PathMode) percentageCombo.getSelected());
		trackView.setSizeScale((MemoryUnit) sizeScaleCombo.getSelected());

		// Always true, so this page never blocks the dialog from closing.
		return true;
	}

	@Override
	protected void onReset()
	{
		MonitorTrackView trackView = getSettings();
		cumulateBox.setSelected(trackView.isCumulate());
		percentageBarBox.setSelected(trackView.isShowPercentage());
		fullyQualifiedBox.setSelected(trackView.isFullyQualified());
		signatureBox.setSelected(trackView.isShowSignature());
		percentageCombo.setSelected(trackView.getPercentageMode());
		sizeScaleCombo.setSelected(trackView.getSizeScale());
	}

	private void buildControls()
	{
		cumulateBox = new JCheckBox("Cumulate allocations");
		percentageBarBox = new JCheckBox("Show percentage bar");
		fullyQualifiedBox = new JCheckBox("Always show fully qualified names");
		signatureBox = new JCheckBox("Always show signature");
		percentageCombo = new RadioButtonGroup(PathMode.values());
		sizeScaleCombo = new RadioButtonGroup(MemoryUnit.values());
	}
	
	private void buildLayout()
	{
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Only the monitor variant shows the cumulate box; for the heap walker variant the size
		// scale becomes the first row, at gridy 0.
		if (!forAllocations)
		{
			add(createViewModePanel(), c);
			c.gridy++;
		}
		add(createSizeScalePanel(), c);
		c.gridy++;
		add(createDescriptionPanel(), c);
		c.gridy++;
		add(createPercentagePanel(), c);

		c.gridy++;
		// The final empty panel absorbs leftover height so the sections sit at the top.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(new JPanel(), c);
	}

	private JPanel createSizeScalePanel()
	{
		JPanel panel = createPanel("Size Scale", BoxLayout.X_AXIS);
		sizeScaleCombo.addAllTo(panel);
		return panel;
	}
	
	private JPanel createViewModePanel()
	{
		JPanel p = createPanel("View Mode");
		p.add(cumulateBox);
		return p;
	}
	
	private JPanel createDescriptionPanel()
	{
		JPanel p = createPanel("Allocation Description");
		p.add(percentageBarBox);
		p.add(fullyQualifiedBox);
		p.add(signatureBox);
		return p;
	}
	
	private JPanel createPercentagePanel()
	{
		JPanel panel = createPanel("Percentage Calculation", BoxLayout.X_AXIS);
		percentageCombo.addAllTo(panel);
		return panel;
	}
	
	/**
	 * Both overloads delegate to the page returned by getPage: one makes a plain titled tab panel,
	 * the other a box panel laid out along the given axis.
	 */
	private JPanel createPanel(String name)
	{
		return (getPage().createTabPanel(name));
	}

	private JPanel createPanel(String name, int orientation)
	{
		return (getPage().createBoxPanel(name, orientation));
	}
	
	private MonitorTrackView getSettings()
	{
		Session sessionConfig = ((FrontendFrame) owner.getSettingsHost()).getSession2();
		if (forAllocations)
		{
			return sessionConfig.getHeapWalkerAllocationsView();
		}
		else
		{
			return sessionConfig.getAllocationsMonitor();
		}
	}
}
