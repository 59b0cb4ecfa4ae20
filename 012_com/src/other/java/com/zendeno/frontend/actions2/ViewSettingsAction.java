/*
 * Toolbar action that shows the settings dialog of the current view and saves application settings
 * when the user confirms. The view is set from outside through setView, and the action is enabled
 * only while it is unlocked and a view is present.
 */
package com.zendeno.frontend.actions2;

import com.app.ui.LayoutConstants;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.view.AbstractDetailView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ViewSettingsAction extends LayoutConstants {

    private static final Icon viewSettingsSmallIcon = FrontendApplication.loadImageIcon("view_settings_16.png");
    private static final Icon viewSettingsLargeIcon = FrontendApplication.loadImageIcon("view_settings_24.png");

    private GraphModel frame;
    private LegendModel view;

    /**
     * Starts locked, so the action stays disabled until both setLocked(false) and a non-null
     * setView have happened, in either order.
     */
    private boolean locked = true;

    public ViewSettingsAction(GraphModel frame) {
        this.frame = frame;

        setEnabled(false);
        putValue(NAME, "View Settings");
        putValue(SMALL_ICON, viewSettingsSmallIcon);
        putValue("largeIcon", viewSettingsLargeIcon);
        putValue(SHORT_DESCRIPTION, "Settings for the current view");
    }

    public void setView(LegendModel view) {
        this.view = view;
        updateEnabled();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        updateEnabled();
    }

    public void actionPerformed(ActionEvent actionEvent) {
        if (view != null) {
            // The view dialog is shown between attachOwner and detachOwner, and its outcome is
            // then read through isCancelled.
            AbstractDetailView.attachOwner(view);
            view.setVisible(true);
            AbstractDetailView.detachOwner(view);
            // On confirm, settings are persisted and the display name goes to setStatus. On
            // cancel, nothing is saved and the name goes to setCaption.
            if (!view.isCancelled()) {
                AppServices.getInstance().saveSettings();
                frame.setStatus(view.getSettingsObject().getDisplayName());
            } else {
                frame.setCaption(view.getSettingsObject().getDisplayName());
            }
        }
    }

    private void updateEnabled() {
        setEnabled(!locked && view != null);
    }
}
