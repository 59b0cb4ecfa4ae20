/*
 * Tabbed general settings page with six tabs. getInstance reuses one dialog per owner window, held
 * in a map whose window keys are weakly referenced. The IDE tab is kept in a field so findTabByKey
 * can open it by the key "ide". Before validation the config store's defaults are saved.
 */
package com.zendeno.frontend.generalsettings;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.Page;
import com.welneria.framework.gui.PagePanel;
import com.zendeno.session.ConfigStore;

import java.awt.Window;
import java.util.WeakHashMap;

public class GeneralSettingsDialog extends Page {

    public static final String IDE_KEY = "ide";

    private static final String SETTINGS_KEY = "zendeno.generalSettings";

    private static final int WIDTH = 630;

    private static WeakHashMap instances = new WeakHashMap();

    private IdeIntegrationPanel idePanel;

    /**
     * The owner must be an AppFrame or an AppDialog; any other window type makes the cast below
     * throw. Later calls with the same window return the dialog built by the first call.
     */
    public static GeneralSettingsDialog getInstance(Window owner) {
        GeneralSettingsDialog dialog = (GeneralSettingsDialog)instances.get(owner);
        if (dialog == null) {
            if (owner instanceof AppFrame)
                dialog = new GeneralSettingsDialog((AppFrame)owner);
            else
                dialog = new GeneralSettingsDialog((AppDialog)owner);
            
            instances.put(owner, dialog);
        }
        return dialog;
    }

    private GeneralSettingsDialog(AppFrame owner) {
        super(owner);
        buildDialog();
    }

    private GeneralSettingsDialog(AppDialog owner) {
        super(owner);
        buildDialog();
    }

    @Override
    protected PagePanel findTabByKey(String targetTab) {
        // idePanel is assigned when layoutContent adds the tabs. Every other key falls through to
        // the base lookup.
        if (IDE_KEY.equals(targetTab))
            return idePanel;

        return super.findTabByKey(targetTab);
    }

    @Override
    protected String getHelpKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected String getDialogTitle2() {
        return "General Settings";
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();

        addTab("JDK and JREs", new JreSettingsPanel(this));
        addTab("Session Defaults", new SessionDefaultsPanel(this));
        addTab("Snapshots", new SnapshotSettingsPanel(this));
        // The assignment inside the call records this tab so that findTabByKey can return it.
        addTab("IDE Integrations", idePanel = new IdeIntegrationPanel(this));
        addTab("Updates", new UpdateSettingsPanel(this));
        addTab("Miscellaneous", new GeneralSettingsPanel(this));
    }

    @Override
    protected int getContentWidth() {
        return WIDTH;
    }

    @Override
    protected int getContentHeight() {
        return -1;
    }

    @Override
    protected void onBeforeValidate() {
        super.onBeforeValidate();

        // Runs after the superclass hook, so the defaults are saved every time validation begins.
        ConfigStore.getInstance().saveDefault();
    }

}
