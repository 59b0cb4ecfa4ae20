/*
 * Declares a setting whose value is read and written as an Enum.
 */
package com.welneria.editor.settings;

public interface EnumSetting {
	public Enum getValue();
	public void setValue(Enum value);
}
