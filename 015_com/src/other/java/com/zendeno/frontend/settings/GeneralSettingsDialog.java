/*
 * Tabbed "General Settings" dialog that holds one settings page per tab. getInstance returns one
 * dialog per parent window. finishSetup adds the JDK, session defaults, snapshots, IDE
 * integration, updates and miscellaneous pages in that order. Closing the dialog triggers an
 * asynchronous save of the configuration.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.SettingsPage;
import com.welneria.framework.gui.TabbedSettingsDialog;
import com.zendeno.config.ConfigManager;

import java.awt.Window;
import java.util.WeakHashMap;

public class GeneralSettingsDialog extends TabbedSettingsDialog {

    public static final String TAB_JDK = "JDK and JREs";
    public static final String TAB_SESSION_DEFAULTS = "Session Defaults";
    public static final String TAB_SNAPSHOTS = "Snapshots";
    public static final String TAB_IDE_INTEGRATIONS = "IDE Integrations";
    public static final String TAB_UPDATES = "Updates";
    public static final String TAB_MISCELLANEOUS = "Miscellaneous";
    public static final String IDE_TAB_KEY = "ide";
    
    private static final int WIDTH = 630;

    /**
     * The map holds its keys weakly, so the parent windows themselves are not kept reachable by
     * this cache.
     */
    private static WeakHashMap<Window, GeneralSettingsDialog> instances = new WeakHashMap<>();
    
    public static GeneralSettingsDialog getInstance(Window parentWindow) {
        // The first request for a window runs the private constructor with that window, and later
        // requests get the same dialog.
        return instances.computeIfAbsent(parentWindow, GeneralSettingsDialog::new);
    }

    private IdeIntegrationPanel ideIntegrationPanel;

    private GeneralSettingsDialog(Window parentWindow) {
        super(parentWindow);
        setupDialog();
    }

    @Override
    protected SettingsPage findPage(String key) {
        // The IDE page is looked up through its own field rather than the base lookup by key.
        if (IDE_TAB_KEY.equals(key)) {
            return ideIntegrationPanel;
        }
        else {
            return super.findPage(key);
        }
    }

    @Override
    protected String getDialogTitle() {
        return "General Settings";
    }

    @Override
    protected void finishSetup() {
        super.finishSetup();
        addPage(TAB_JDK, new JdkPanel(this));
        addPage(TAB_SESSION_DEFAULTS, new SessionDefaultsPanel(this));
        addPage(TAB_SNAPSHOTS, new HeapAnalysisPanel(this));
        // The reference is kept so that findPage can return this page for IDE_TAB_KEY.
        addPage(TAB_IDE_INTEGRATIONS, ideIntegrationPanel = new IdeIntegrationPanel(this));
        addPage(TAB_UPDATES, new UpdatePanel(this));
        addPage(TAB_MISCELLANEOUS, new DisplaySettingsPanel(this));
    }

    @Override
    protected int getDefaultWidth() {
        return WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return -550;
    }

    @Override
    protected void onClosed() {
        super.onClosed();
        // The save runs on every close and does not depend on whether changes were made.
        ConfigManager.getInstance().saveAsync();
    }
}
