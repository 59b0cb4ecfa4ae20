/*
 * Binds the settings action to an EditorHost: currentValue reads the host's EditorSettings, and
 * applyValue writes the chosen settings back to it, under the key "editor".
 */
package com.welneria.editor;

import com.welneria.editor.shortcuts.EditorHost;
import com.welneria.framework.gui.SettingsAction;
import com.welneria.framework.util.EditorSettings;

import java.awt.event.ActionListener;

public class EditorPanelAction extends SettingsAction implements ActionListener {

    /**
     * The host is fixed at construction, and both reads and writes go to it.
     */
    private EditorHost target;

    public EditorPanelAction(EditorHost target) {
        this.target = target;
    }

    @Override
    protected void applyValue(EditorSettings model) {
        target.setSettings(model);
    }

    @Override
    protected EditorSettings currentValue() {
        return target.getSettings();
    }

    @Override
    protected String getKey() {
        return "editor";
    }
}
