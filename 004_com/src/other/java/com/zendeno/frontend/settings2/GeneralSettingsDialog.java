/*
 * A tabbed general-settings dialog with one instance per parent window, obtained through
 * getInstance. setupControls adds six tabs in a fixed order: JREs, session defaults, snapshots,
 * IDE integration, updates and miscellaneous. It keeps a reference to the IDE tab so that getTab
 * can return it for the ide key. Closing the dialog saves the application state.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.SettingsTab;
import com.welneria.framework.gui.TabbedSettingsDialog;
import com.zendeno.backend.App;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.util.WeakHashMap;

public class GeneralSettingsDialog extends TabbedSettingsDialog {

    //----------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------

    public static final String jdkTabTitle = FrontendMessages.getMessage("jdk.and.jres.tab");
    public static final String sessionDefaultsTabTitle = FrontendMessages.getMessage("session.defaults.tab");
    public static final String snapshotsTabTitle = FrontendMessages.getMessage("snapshots.tab");
    public static final String ideTabTitle = FrontendMessages.getMessage("ide.integrations.tab");
    public static final String updatesTabTitle = FrontendMessages.getMessage("updates.tab");
    public static final String miscTabTitle = FrontendMessages.getMessage("miscellaneous.tab");
    
    /**
     * The key that getTab resolves to the IDE integration panel; every other key goes to the
     * superclass lookup.
     */
    public static final String ideTabKey = "ide";

    private static final int dialogWidth = 630;

    //----------------------------------------------------------------------
    // Static fields
    //----------------------------------------------------------------------

    private static WeakHashMap<Window, GeneralSettingsDialog> instances = new WeakHashMap<>();
    
    //----------------------------------------------------------------------
    // Fields
    //----------------------------------------------------------------------
    
    private IdeIntegrationPanel ideIntegrationPanel;
    
    //----------------------------------------------------------------------
    // Factory method
    //----------------------------------------------------------------------

    public static GeneralSettingsDialog getInstance(Window parent) {
        // The cache map is keyed by parent window. The first call for a window runs the private
        // constructor, and later calls for the same window return the same dialog instead of
        // building a new one.
        return instances.computeIfAbsent(parent, GeneralSettingsDialog::new);
    }

    //----------------------------------------------------------------------
    // Initialization
    //----------------------------------------------------------------------

    private GeneralSettingsDialog(Window parent) {
        super(parent);
        init();
    }

    //----------------------------------------------------------------------
    // Business methods
    //----------------------------------------------------------------------

    @Override
    protected SettingsTab getTab(String tabKey) {
        // This returns null until setupControls has created the IDE panel.
        if (ideTabKey.equals(tabKey)) {
            return ideIntegrationPanel;
        }
        return super.getTab(tabKey);
    }

    //----------------------------------------------------------------------
    // TabbedSettingsDialog implementation
    //----------------------------------------------------------------------

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("general.settings.title");
    }

    @Override
    protected void setupControls() {
        super.setupControls();
        // Tabs appear in the order they are added here, and each panel receives this dialog as its
        // owner.
        addTab(jdkTabTitle, new JreSettingsPanel(this));
        addTab(sessionDefaultsTabTitle, new SessionDefaultsPanel(this));
        addTab(snapshotsTabTitle, new SnapshotSettingsPanel(this));
        // The assignment inside the call stores the panel so that getTab can return it for the ide
        // key.
        addTab(ideTabTitle, ideIntegrationPanel = new IdeIntegrationPanel(this));
        addTab(updatesTabTitle, new UpdateSettingsPanel(this));
        addTab(miscTabTitle, new GeneralSettingsPanel(this));
    }

    @Override
    protected int getPreferredWidth() {
        return dialogWidth;
    }

    @Override
    protected int getPreferredHeight() {
        return -550;
    }

    @Override
    protected void onClosed() {
        super.onClosed();
        // The superclass's close handling runs first, then the whole application state is saved,
        // whatever the tabs applied.
        App.getInstance().save();
    }
}
