/*
 * Opens the preferences dialog over the window that fired the event, or over the frame given at
 * construction, and optionally preselects a page requested beforehand with setPendingPage.
 */
package com.zendeno.frontend.views.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.settings.PreferencesDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

public class GeneralSettingsAction extends ToolbarAction
{
    private CascadingFrame window;

    private String pendingPage;

    public GeneralSettingsAction(CascadingFrame window)
    {
        this.window = window;

        putValue(NAME, "General Settings");
        putValue(SMALL_ICON, IconLoader.defaultIcon);
        putValue(SHORT_DESCRIPTION, "General settings for ZendeNo");
    }

    public void setPendingPage(String pendingPage)
    {
        this.pendingPage = pendingPage;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Does nothing while a PreferencesDialog is already open; the pending page then stays set
        // for the next invocation.
        if (StackedDialog.isOpen(PreferencesDialog.class)){
            return;
        }

        Window parent = findWindow(e);
        if (parent == null){
            parent = window;
        }

        PreferencesDialog dialog = PreferencesDialog.forWindow(parent);
        dialog.selectPage(pendingPage);
        // Cleared after use, so a later plain invocation does not reopen the same page.
        pendingPage = null;
        dialog.setVisible(true);
    }
}
