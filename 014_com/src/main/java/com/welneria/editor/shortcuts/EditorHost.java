/*
 * Gives shortcut code access to the host's editor settings and its ShortcutManager.
 */
package com.welneria.editor.shortcuts;

import com.welneria.editor.settings.EditorSettings;

public interface EditorHost {
    public void setSettings(EditorSettings settings);

    public EditorSettings getSettings();

    public ShortcutManager getShortcutManager();
}
