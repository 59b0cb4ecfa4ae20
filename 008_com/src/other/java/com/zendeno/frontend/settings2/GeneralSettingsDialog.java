/*
 * Settings dialog with one instance per owner window, built from a fixed set of pages: JDK,
 * session defaults, snapshots, IDE integration, updates and miscellaneous. Callers obtain it
 * through getInstance, which creates and caches the dialog on first use for each owner. Accepting
 * the dialog runs the base accept handling and then saves the AnalysisCache singleton, the store
 * that MiscSettingsPanel writes its general settings into.
 */
package com.zendeno.frontend.settings2;

import com.sylanex.widgets.BaseFrame;
import com.sylanex.gui.widgets.BaseSettingsPanel;
import com.sylanex.widgets.EditorAction;
import com.sylanex.widgets.OwnedDialog;
import com.zendeno.model.AnalysisCache;

import java.awt.Window;
import java.util.WeakHashMap;

public class GeneralSettingsDialog extends EditorAction {
    public static final String IDE_KEY = "ide";
    private static final String GENERAL_SETTINGS_KEY = "zendeno.generalSettings";
    private static final int DIALOG_WIDTH = 630;

    // one dialog per owner window
    private static WeakHashMap<Window, GeneralSettingsDialog> INSTANCES = new WeakHashMap<Window, GeneralSettingsDialog>();

    /**
     * Returns the cached dialog for owner or creates one; owner must be a BaseFrame or an
     * OwnedDialog, since any other window type fails the cast in the else branch.
     */
    public static GeneralSettingsDialog getInstance(Window owner) {
        GeneralSettingsDialog dialog = INSTANCES.get(owner);
        if (dialog == null) {
            if (owner instanceof BaseFrame) {
                dialog = new GeneralSettingsDialog((BaseFrame) owner);
            } else {
                dialog = new GeneralSettingsDialog((OwnedDialog) owner);
            }
            INSTANCES.put(owner, dialog);
        }
        return dialog;
    }

    /**
     * Kept as a field so getPage can hand it out for IDE_KEY; assigned in initPages and null
     * before that runs.
     */
    private IdeIntegrationPanel idePanel;

    private GeneralSettingsDialog(BaseFrame owner) {
        super(owner);

        initialize();
    }

    private GeneralSettingsDialog(OwnedDialog owner) {
        super(owner);

        initialize();
    }

    @Override
    protected BaseSettingsPanel getPage(String itemKey) {
        // Lets callers open the dialog directly on the IDE page by key; every other key is
        // resolved by the base class.
        if (IDE_KEY.equals(itemKey)) {
            return idePanel;
        } else {
            return super.getPage(itemKey);
        }
    }

    @Override
    protected String getHelpId() {
        return GENERAL_SETTINGS_KEY;
    }

    @Override
    protected String getDialogTitle() {
        return "General Settings";
    }

    @Override
    protected void initPages() {
        super.initPages();

        // Pages are added in this order, which is also the order they appear in.
        addPage("JDK and JREs", new JdkSettingsPanel(this));
        addPage("Session Defaults", new SessionDefaultsPanel(this));
        addPage("Snapshots", new SnapshotSettingsPanel(this));
        addPage("IDE Integrations", (idePanel = new IdeIntegrationPanel(this)));
        addPage("Updates", new UpdatesPanel(this));
        addPage("Miscellaneous", new MiscSettingsPanel(this));
    }

    @Override
    protected int getDialogWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    @Override
    protected void onAccept() {
        super.onAccept();
        // Runs after the base accept handling so settings changed on the pages are included when
        // the cache is written.
        AnalysisCache.getInstance().save();
    }

}
