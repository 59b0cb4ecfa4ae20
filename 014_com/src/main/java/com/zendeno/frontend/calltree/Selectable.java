/*
 * Defines an object whose selected flag can be read and set.
 */
package com.zendeno.frontend.calltree;

public interface Selectable
{
	boolean isSelected();
	void setSelected(boolean selected);
}
