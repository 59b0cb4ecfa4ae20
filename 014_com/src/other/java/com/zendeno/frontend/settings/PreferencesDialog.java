/*
 * General settings dialog that holds six settings tabs and keeps one instance per owner window.
 * forWindow creates the dialog for a window on its first request and returns the same instance
 * afterwards. buildLayout adds the tabs, and findTab resolves the "ide" key to the IDE
 * integrations tab. Applying first runs the inherited apply step and then starts an asynchronous
 * save of the ProfilerConfig.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.SettingsPanel;
import com.welneria.framework.gui.TabbedSettingsDialog;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Window;
import java.util.WeakHashMap;

public class PreferencesDialog extends TabbedSettingsDialog {
    public static final String JDK_AND_JRE_TAB = "JDK and JREs";
    public static final String SESSION_DEFAULTS_TAB = "Session Defaults";
    public static final String SNAPSHOTS_TAB = "Snapshots";
    public static final String IDE_INTEGRATIONS_TAB = "IDE Integrations";
    public static final String UPDATES_TAB = "Updates";
    public static final String MISCELLANEOUS_TAB = "Miscellaneous";
    public static final String IDE_TAB_KEY = "ide";
    private static final int WIDTH = 630;
    /**
     * The map holds its keys weakly, so the map itself does not keep owner windows reachable.
     */
    private static WeakHashMap<Window, PreferencesDialog> instances
      = new WeakHashMap<Window, PreferencesDialog>();
    private IdeIntegrationTab ideIntegrationPanel;

    public static PreferencesDialog forWindow(Window window) {
        return instances.computeIfAbsent(window, PreferencesDialog::new);
    }

    private PreferencesDialog(Window window) {
        super(window);
        initDialog();
    }

    @Override
    protected SettingsPanel findTab(String key) {
        // The "ide" key, which equals IDE_TAB_KEY, returns the tab stored in buildLayout; every
        // other key is resolved by the superclass.
        return "ide".equals(key) ? this.ideIntegrationPanel : super.findTab(key);
    }

    @Override
    protected String getDialogTitle() {
        return "General Settings";
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        this.addTab("JDK and JREs", new JreSettingsPanel(this));
        this.addTab("Session Defaults", new SessionDefaultsPanel(this));
        this.addTab("Snapshots", new HeapDumpSettingsPanel(this));
        // Kept in a field so that findTab can return this tab by key.
        this.addTab("IDE Integrations", this.ideIntegrationPanel = new IdeIntegrationTab(this));
        this.addTab("Updates", new UpdateSettingsPanel(this));
        this.addTab("Miscellaneous", new MiscSettingsPanel(this));
    }

    @Override
    protected int getDefaultWidth() {
        return 630;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    @Override
    protected void onApply() {
        super.onApply();
        // The asynchronous save starts only after the inherited apply step has returned.
        ProfilerConfig.getInstance().saveAsync();
    }
}
