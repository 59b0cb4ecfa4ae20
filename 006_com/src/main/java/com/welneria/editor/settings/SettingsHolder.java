/*
 * Gives access to the editor settings and to their text provider.
 */
package com.welneria.editor.settings;

public interface SettingsHolder {
	public EditorSettings getEditorSettings();
	public TextProvider getTextProvider();
}
