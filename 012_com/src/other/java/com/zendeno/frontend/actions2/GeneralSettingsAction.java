/*
 * Opens the dialog returned by GeneralSettingsDialog.getInstance. Its owner is the window the
 * event came from, or the constructor's CascadeFrame when that window is null. A page chosen
 * through setPage beforehand is applied once and then cleared, so setPage has to be called just
 * before each firing that should open a particular page.
 */
package com.zendeno.frontend.actions2;

import com.app.common.ui.BaseAction;
import com.app.ui.CascadeFrame;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.config.general.GeneralSettingsDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens the general settings dialog.
 *
 */
public class GeneralSettingsAction extends BaseAction
{
    public GeneralSettingsAction(CascadeFrame owner)
    {
        this.owner = owner;

        putValue(NAME, "General Settings");
        putValue(SMALL_ICON, FrontendApplication.spacerIcon16);
        putValue(SHORT_DESCRIPTION, "General settings for ZendeNo");
    }


    public void setPage(String page)
    {
        this.page = page;
    }


    public void actionPerformed(ActionEvent ev)
    {
        Window owner = getEventWindow(ev);
        if (owner == null)
            owner = this.owner;

        GeneralSettingsDialog dialog = GeneralSettingsDialog.getInstance(owner);
        dialog.setPage(page);
        // Because the page is cleared here, a later plain click passes null to setPage and does
        // not reuse the old page.
        page = null;
        dialog.setVisible(true);
    }

    private CascadeFrame owner;
    private String page;
}
