package com.zendeno.frontend.d.b.combo;

import com.zendeno.session.ProbeType;

import javax.swing.JComboBox;

/**
 * Combo box that offers all {@link ProbeType} values.
 */
public class EnumComboBox extends JComboBox 
{
	/**
	 * Offers every ProbeType value in declaration order; the item list is fixed when the box is
	 * built.
	 */
	public EnumComboBox() 
	{
		super(ProbeType.values());
	}
	
	/**
	 * 
	 * @return the selected probe type
	 */
	public ProbeType getSelectedEnum()
	{
		// Returns null when nothing is selected; the cast cannot fail because the box only holds
		// ProbeType values.
		ProbeType selected = (ProbeType)getSelectedItem();
		return selected;
	}

}
