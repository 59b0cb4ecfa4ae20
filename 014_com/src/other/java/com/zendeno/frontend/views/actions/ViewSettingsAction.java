/*
 * Shows the current view's settings dialog and applies the result to the owning ProfilerWindow.
 * The owner sets the dialog with setSettings and lifts suppression with setSuppressed. The action
 * is enabled only while it is not suppressed and a dialog is set.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.DialogHolder;
import com.zendeno.settings.ProfilerConfig;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ViewSettingsAction extends ToolbarAction
{
    private static final Icon smallIcon = IconLoader.loadIcon("view_settings_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("view_settings_24.png");

    private ProfilerWindow frame;
    private NoticeComponent settings;
    /**
     * Starts true, so the action stays disabled until setSuppressed(false) is called.
     */
    private boolean suppressed = true;

    public ViewSettingsAction(ProfilerWindow frame)
    {
        this.frame = frame;

        setEnabled(false);

        putValue(NAME, "View Settings");
        putValue("toolbarText", new String[]{"View", "Settings"});
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Settings for the current view");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyBindings.MENU_MASK));
    }

    public void setSettings(NoticeComponent settings)
    {
        this.settings = settings;
        updateEnabled();
    }

    public void setSuppressed(boolean suppressed)
    {
        this.suppressed = suppressed;
        updateEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Guards direct invocations that come while no settings dialog is set.
        if (settings == null)
            return;

        // The dialog is attached to the active frame only around the time it is shown, then
        // detached again.
        DialogHolder.attachToActiveFrame(settings);
        settings.setVisible(true);
        DialogHolder.detachWindow(settings);

        // When the dialog is confirmed, the configuration is saved asynchronously and the path for
        // the settings key is opened; when it is cancelled, that path is closed.
        if (!settings.isCancelled()){
            ProfilerConfig.getInstance().saveAsync();
            frame.openPath(settings.getSettings().getKey());
        } else {
            frame.closePath(settings.getSettings().getKey());
        }
    }

    /**
     * Both setters call this, so the enabled state always matches the current pair of fields.
     */
    private void updateEnabled()
    {
        setEnabled(!suppressed && settings != null);
    }
}
