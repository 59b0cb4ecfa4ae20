package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JPanel;

/**
 * A page of a settings dialog. The dialog loads the settings into its pages when it opens and
 * saves them when it is confirmed; a page that finds invalid input keeps the dialog open.
 */
public abstract class SettingsPanel extends JPanel {

    private final Window owner;

    protected SettingsPanel(Window owner) {
        this.owner = owner;
        setOpaque(false);
    }

    /**
     * The dialog the page is shown in.
     */
    public Window getOwner() {
        return owner;
    }

    public Window getParentWindow() {
        return owner;
    }

    public Component getParentComponent() {
        return owner != null ? owner : this;
    }

    /**
     * Shows the stored settings.
     */
    public void loadSettings() {
    }

    /**
     * Shows the stored settings again, dropping the changes made on the page.
     */
    public void reload() {
        loadSettings();
    }

    /**
     * Stores the settings shown; false if the input is not valid and the dialog must stay open.
     */
    public boolean saveSettings() {
        return applyChanges();
    }

    public boolean applyChanges() {
        return true;
    }
}
