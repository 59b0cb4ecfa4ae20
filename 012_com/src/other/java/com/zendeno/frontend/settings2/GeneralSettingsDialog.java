/*
 * A tabbed General Settings dialog, kept as one instance per parent window through getInstance.
 * layoutDialog chooses the tabs by whether the application runs embedded, and onValidate refreshes
 * the main windows once the base dialog has validated. findPage adds the ide identifier so callers
 * can look up the IDE integration tab by name.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.app.ApplicationUtil;
import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.TabbedDialog;
import com.app.ui.ValidatingPanel;
import com.zendeno.frontend.settings.AppServices;

import java.awt.Window;
import java.util.WeakHashMap;

public class GeneralSettingsDialog extends TabbedDialog {

    public static final String IDE_ID = "ide";

    private static final String HELP_KEY = "zendeno.generalSettings";
    private static final int DIALOG_WIDTH = 630;
    private static final int DIALOG_HEIGHT = 600;

    private static WeakHashMap<Window, GeneralSettingsDialog> instances = new WeakHashMap<Window, GeneralSettingsDialog>();

    private IdeIntegrationPanel ideIntegrationPanel;

    /**
     * Returns the cached dialog for this parent or builds one; the parent must be a CascadeFrame
     * or a BaseDialog, as any other Window fails the cast. Later calls with the same window reuse
     * the same dialog and its panels.
     */
    public static GeneralSettingsDialog getInstance(Window parent) {
        GeneralSettingsDialog dialog = instances.get(parent);
        if (dialog == null) {
            if (parent instanceof CascadeFrame) {
                dialog = new GeneralSettingsDialog((CascadeFrame) parent);
            } else {
                dialog = new GeneralSettingsDialog((BaseDialog) parent);
            }
            instances.put(parent, dialog);
        }
        return dialog;
    }

    private GeneralSettingsDialog(CascadeFrame cascadeFrame) {
        super(cascadeFrame);
        buildDialog();
    }

    private GeneralSettingsDialog(BaseDialog dialog) {
        super(dialog);
        buildDialog();
    }

    protected ValidatingPanel findPage(String identifier) {
        // In embedded mode no IDE tab is added, so this returns null for the ide identifier.
        if (IDE_ID.equals(identifier))
            return ideIntegrationPanel;
        return super.findPage(identifier);
    }

    protected String getHelpKey() {
        return HELP_KEY;
    }

    protected String getDialogTitle() {
        return "General Settings";
    }

    protected void layoutDialog() {
        super.layoutDialog();
        // Embedded runs get three tabs (General Profiling Options, Session Defaults,
        // Miscellaneous); otherwise there are four, with Java VMs first and IDE Integrations
        // before Miscellaneous.
        boolean isEmbedded = ApplicationUtil.isEmbedded();
        if (isEmbedded)
            addTab("General Profiling Options", new EmbeddedOptionsPanel(this));
        else
            addTab("Java VMs", new GeneralSettingsPanel(this));
        addTab("Session Defaults", new SessionDefaultsPanel(this));
        if (!isEmbedded)
            addTab("IDE Integrations", ideIntegrationPanel = new IdeIntegrationPanel(this));
        addTab("Miscellaneous", new MiscellaneousPanel(this));
    }

    protected int getPreferredWidth() {
        return DIALOG_WIDTH;
    }

    protected int getPreferredHeight() {
        return DIALOG_HEIGHT;
    }

    protected void onValidate() {
        super.onValidate();
        AppServices.getInstance().refreshMainWindows();
    }

}
