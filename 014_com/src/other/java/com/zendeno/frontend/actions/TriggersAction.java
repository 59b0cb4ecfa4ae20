/*
 * Toolbar toggle that enables or disables triggers and custom probes, built on RecordToggleAction.
 * The overridden getters give the base class its off-state ("Enable") and on-state ("Disable")
 * names, toolbar text, tooltips and icons, which initialize applies once in the constructor.
 * createCommand maps the requested state to TRIGGERS_ENABLE or TRIGGERS_DISABLE. onToggled passes
 * the new state to the session controller's enableTriggers.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewselector.toolbar.RecordToggleAction;

import javax.swing.Icon;

public class TriggersAction extends RecordToggleAction
{
    public static final Icon triggerIcon = IconLoader.loadIcon("trigger_16.png");
    private static final Icon enableSmallIcon = IconLoader.loadIcon("triggers_enable_16.png");
    private static final Icon enableLargeIcon = IconLoader.loadIcon("triggers_enable_24.png");
    private static final Icon disableSmallIcon = IconLoader.loadIcon("triggers_disable_16.png");
    private static final Icon disableLargeIcon = IconLoader.loadIcon("triggers_disable_24.png");

    public TriggersAction(SessionFrame session)
    {
        super(session);

        // commonName and commonIcon are stored before initialize, so they are present when the
        // base class sets up the button.
        putValue("commonName", "Triggers and custom probes");
        putValue("commonIcon", triggerIcon);

        initialize();
    }

    @Override
    public String getTitle()
    {
        return "triggers";
    }

    @Override
    protected Icon getButtonSize()
    {
        // The unselected state shows the enable icons and the selected state shows the disable
        // icons, matching the off and on names.
        return enableSmallIcon;
    }

    @Override
    protected Icon getLargeIcon()
    {
        return enableLargeIcon;
    }

    @Override
    protected Icon getSelectedSmallIcon()
    {
        return disableSmallIcon;
    }

    @Override
    protected Icon getSelectedLargeIcon()
    {
        return disableLargeIcon;
    }

    @Override
    protected BookmarkType createCommand(boolean turnOn)
    {
        // For example, turnOn true gives TRIGGERS_ENABLE and false gives TRIGGERS_DISABLE.
        return turnOn ? BookmarkType.TRIGGERS_ENABLE : BookmarkType.TRIGGERS_DISABLE;
    }

    @Override
    protected String getOffName()
    {
        return "Enable Triggers And Custom Probes";
    }

    @Override
    protected String[] getOffToolbarText()
    {
        return new String[] { "Enable", "Triggers" };
    }

    @Override
    protected String getOffTooltip()
    {
        return "Enable triggers and custom probes";
    }

    @Override
    protected String getOnName()
    {
        return "Disable Triggers And Custom Probes";
    }

    @Override
    protected String[] getOnToolbarText()
    {
        return new String[] { "Disable", "Triggers" };
    }

    @Override
    protected String getOnTooltip()
    {
        return "Disable triggers";
    }

    @Override
    protected void onToggled(boolean nowOn, CascadingFrame targetWindow)
    {
        // nowOn is passed through unchanged: true asks the controller to enable triggers, and
        // false asks it to disable them.
        getSession().getController().enableTriggers(nowOn);
    }
}
