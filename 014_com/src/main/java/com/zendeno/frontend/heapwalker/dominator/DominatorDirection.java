/*
 * Tree direction choices; toString returns the label shown in the direction combo box, and each
 * constant carries an icon taken from DominatorNodeRenderer's static fields.
 */
package com.zendeno.frontend.heapwalker.dominator;

import javax.swing.Icon;

public enum DominatorDirection
{
	OBJECTS_TO_ROOTS("Objects to GC roots", "objects to GC roots", DominatorNodeRenderer.incomingIcon2),
	ROOTS_TO_OBJECTS("GC roots to objects", "GC roots to objects", DominatorNodeRenderer.outgoingIcon2),
	;
	
	private String label;
	private String description;
	private Icon icon;

	private DominatorDirection(String label, String description, Icon icon)
	{
		this.label = label;
		this.description = description;
		this.icon = icon;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	@Override
	public String toString()
	{
		return label;
	}

	public Icon getIcon()
	{
		return icon;
	}

	/**
	 * Changes the icon on the enum constant itself, so every user of that constant sees the new
	 * icon.
	 */
	public void setIcon(Icon icon)
	{
		this.icon = icon;
	}
}
