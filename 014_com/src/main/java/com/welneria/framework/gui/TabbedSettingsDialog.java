package com.welneria.framework.gui;

import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Settings dialog that shows its {@link SettingsPanel}s as tabs. Subclasses add the tabs in
 * {@link #buildLayout()} after calling the super method. Showing the dialog reloads every tab;
 * OK saves every tab in order, stays open on the first tab that refuses, and then calls
 * {@link #onApply()}.
 */
public abstract class TabbedSettingsDialog extends AbstractDialog {

    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final Map<String, SettingsPanel> tabs = new LinkedHashMap<String, SettingsPanel>();

    protected TabbedSettingsDialog(Window owner) {
        super(owner);
    }

    @Override
    protected JComponent createContent() {
        return tabbedPane;
    }

    /**
     * Adds a tab; its name is also the key that {@link #findTab(String)} looks it up with.
     */
    protected void addTab(String name, SettingsPanel panel) {
        tabs.put(name, panel);
        tabbedPane.addTab(name, panel);
    }

    /**
     * The tab for a key, or null. Subclasses may map extra keys to tabs.
     */
    protected SettingsPanel findTab(String key) {
        return tabs.get(key);
    }

    /**
     * Selects the tab for the key; an unknown or null key leaves the selection as it is.
     */
    public void selectPage(String key) {
        SettingsPanel tab = key != null ? findTab(key) : null;
        if (tab != null) {
            tabbedPane.setSelectedComponent(tab);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            for (SettingsPanel tab : tabs.values()) {
                tab.reload();
            }
        }
        super.setVisible(visible);
    }

    @Override
    protected void confirm() {
        for (SettingsPanel tab : tabs.values()) {
            if (!tab.saveSettings()) {
                tabbedPane.setSelectedComponent(tab);
                return;
            }
        }
        onApply();
        super.confirm();
    }

    /**
     * Runs after all tabs were saved with OK, before the dialog closes.
     */
    protected void onApply() {
    }
}
