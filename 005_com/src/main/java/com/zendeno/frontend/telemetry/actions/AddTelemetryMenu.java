/*
 * Menu that offers three ways to add custom telemetry: probe, MBean and script. initMenu builds
 * one action of each kind for the frame. setEnabled passes the menu's state on to them, and it
 * keeps the MBean and script entries disabled while the session state is locked.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.RefreshableMenu;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryMessages;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

public class AddTelemetryMenu extends RefreshableMenu
{
    private static final Icon menuIcon = CommonIcons.addIcon;
    private static final Icon toolbarIcon = DialogUtil.loadIcon("add_24.png");

    private AddProbeTelemetryAction probeAction;
    private AddMbeanTelemetryAction mbeanAction;
    private AddScriptTelemetryAction scriptAction;
    private ViewHost frame;

    public AddTelemetryMenu(ViewHost frame)
    {
        // frame must be set before initMenu, because the actions are created with it.
        super(false);
        this.frame = frame;
        initMenu();
        setActionName(TelemetryMessages.getString("add.custom.telemetry.action"));
        putValue(Action.SHORT_DESCRIPTION, TelemetryMessages.getString("add.custom.telemetry.description"));
        putValue(Action.SMALL_ICON, menuIcon);
        // The small icon is used for menu entries, and the 24-pixel icon stored under "largeIcon"
        // is used for the toolbar.
        putValue("largeIcon", toolbarIcon);
        setToolbarText(FrontendMessages.getMessage("add.telemetry.toolbar"));
        // Called after initMenu, so the overridden setEnabled finds all three actions already
        // built.
        setEnabled(false);
    }

    public AddMbeanTelemetryAction getMbeanAction()
    {
        return mbeanAction;
    }

    @Override
    public String getMenuText()
    {
        return TelemetryMessages.getString("add.custom.telemetry.action");
    }

    @Override
    protected Icon getMenuIcon()
    {
        return menuIcon;
    }

    @Override
    protected void initMenu()
    {
        probeAction = new AddProbeTelemetryAction(frame);
        mbeanAction = new AddMbeanTelemetryAction(frame);
        scriptAction = new AddScriptTelemetryAction(frame);
        // The actions are created before the base class initialization runs, so they exist when
        // populateMenu adds them.
        super.initMenu();
    }

    @Override
    protected void populateMenu(JMenu menu)
    {
        addMenuItem(probeAction, menu);
        addMenuItem(mbeanAction, menu);
        addMenuItem(scriptAction, menu);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // The locked state is read on every call. For example, enabling the menu while the state
        // is locked turns on only the probe action.
        boolean locked = frame.getContext().getState().isLocked();
        probeAction.setEnabled(enabled);
        mbeanAction.setEnabled(enabled && !locked);
        scriptAction.setEnabled(enabled && !locked);
    }
}
