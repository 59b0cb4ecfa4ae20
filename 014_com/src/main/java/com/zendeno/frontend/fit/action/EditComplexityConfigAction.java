/*
 * Toolbar action that opens the complexity configuration dialog for a ComplexityTab. After the
 * dialog closes without being cancelled, it may change the tab's recording state.
 */
package com.zendeno.frontend.fit.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.complexity.ComplexityConfigDialog;
import com.zendeno.frontend.complexity.ComplexityTab;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class EditComplexityConfigAction extends ToolbarAction {

    /**
     * Loaded once for the class and shared by every instance.
     */
    private static final Icon smallIcon = IconLoader.loadIcon("configure_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("configure_24.png");

    private ComplexityTab controller;
    private ComplexityConfigDialog configDialog;

    public EditComplexityConfigAction(ComplexityTab controller) {
        this.controller = controller;
        putValue(NAME, "Edit Complexity Config");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Edit the complexity configuration");
        putValue("toolbarText", new String[] { "Complexity", "Config" });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The dialog is built on first use and reused afterwards, so its state carries over
        // between openings; the session frame must be a SessionFrame or the cast fails.
        if (configDialog == null)
            configDialog = new ComplexityConfigDialog((SessionFrame) controller.getSessionFrame());
        configDialog.setVisible(true);
        // The result is read right after setVisible, so this relies on setVisible returning only
        // once the dialog has closed.
        if (!configDialog.isCancelled()) {
            // Recording changes only when getLayoutConstraints returns true, and is then set to
            // whether a method was added.
            if (configDialog.getLayoutConstraints()) {
                controller.setRecordingEnabled(configDialog.hasAddedMethod());
            }
        }
    }
}
