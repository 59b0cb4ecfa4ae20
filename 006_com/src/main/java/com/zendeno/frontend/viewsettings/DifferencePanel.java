package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.session.views.DifferenceOptions;
import com.zendeno.session.views.sorting.DeltaOrder;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Titled panel for choosing the difference sort order and whether zero differences are shown.
 */
public class DifferencePanel extends JPanel
{
	private RadioButtonGroup differenceCombo = new RadioButtonGroup(DeltaOrder.values());
	private JCheckBox zeroDifferenceBox = new JCheckBox("Show zero difference values");
	
	public DifferencePanel(String name)
	{
		setBorder(BorderFactory.createTitledBorder(name));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		differenceCombo.addTo(this);
		add(Box.createVerticalStrut(5));
		add(zeroDifferenceBox);
	}
	
	public void load(DifferenceOptions options)
	{
		differenceCombo.setSelected(options.getDifferenceOrder());
		zeroDifferenceBox.setSelected(options.isShowZeroDifference());
	}
	
	public boolean hasChanged(DifferenceOptions options)
	{
		// This compares by reference, which works for enum constants. It returns true if either
		// control differs from the options.
		return differenceCombo.getSelected() != options.getDifferenceOrder()
				|| zeroDifferenceBox.isSelected() != options.isShowZeroDifference();
	}
	
	public void save(DifferenceOptions options)
	{
		options.setDifferenceOrder((DeltaOrder) differenceCombo.getSelected());
		options.setShowZeroDifference(zeroDifferenceBox.isSelected());
	}
}
