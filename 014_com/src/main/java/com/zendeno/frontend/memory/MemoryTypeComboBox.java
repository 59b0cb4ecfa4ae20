/*
 * Lists every ObjectScope constant in a combo box, reads and sets the selection as an ObjectScope,
 * and adds itself to a panel as a growing split row under a component group built from the title
 * key.
 */
package com.zendeno.frontend.memory;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.ComponentGroup;
import com.zendeno.core.recording.ObjectScope;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class MemoryTypeComboBox extends JComboBox<ObjectScope>
{
	private static final String titleKey = "zendeno.memory";
	
	public MemoryTypeComboBox()
	{
		super(ObjectScope.values());
	}
	
	public ObjectScope getSelectedType()
	{
		return (ObjectScope) getSelectedItem();
	}

	public void setSelectedType(ObjectScope type)
	{
		setSelectedItem(type);
	}

	public void addTo(JPanel panel)
	{
		ComponentFactory.addSplitRow(this, "growx", panel, ComponentGroup.create("liveness types", titleKey));
	}
}
