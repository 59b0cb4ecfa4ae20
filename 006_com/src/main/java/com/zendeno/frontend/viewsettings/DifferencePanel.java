/*
 * Holds a titled, self-contained panel for difference options: a radio group of
 * DifferenceDisplayType values and a show-zero-values checkbox. The owner calls load to fill it
 * from a DifferenceOptions, hasChanged to compare, and save to write back. The panel keeps no
 * reference to the options between calls.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.view.DifferenceOptions;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DifferencePanel extends JPanel
{
	/**
	 * Built from the enum's values, so getSelected returns one of its constants and the cast in
	 * save holds.
	 */
	private RadioButtonGroup differenceCombo = new RadioButtonGroup(DifferenceDisplayType.values());
	private JCheckBox zeroDifferenceBox = new JCheckBox("Show zero difference values");
	
	public DifferencePanel(String name)
	{
		setBorder(BorderFactory.createTitledBorder(name));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		differenceCombo.addAllTo(this);
		add(Box.createVerticalStrut(5));
		add(zeroDifferenceBox);
	}
	
	public void load(DifferenceOptions options)
	{
		differenceCombo.setSelected(options.getDifferenceDisplayType());
		zeroDifferenceBox.setSelected(options.isShowZeroValues());
	}
	
	public boolean hasChanged(DifferenceOptions options)
	{
		// Reference comparison is enough for the enum constants; true as soon as either the
		// display type or the zero-values flag differs from the options passed in.
		return differenceCombo.getSelected() != options.getDifferenceDisplayType()
				|| zeroDifferenceBox.isSelected() != options.isShowZeroValues();
	}
	
	public void save(DifferenceOptions options)
	{
		options.setDifferenceDisplayType((DifferenceDisplayType) differenceCombo.getSelected());
		options.setShowZeroValues(zeroDifferenceBox.isSelected());
	}
}
