/*
 * Two-state toolbar toggle, built on RecordToggleAction, that switches the session's triggers on
 * and off. It supplies the icons, names, toolbar texts and descriptions for each state.
 * buildRequest maps the selected state to a bookmark type, and onToggled passes that state to the
 * session's setTriggersEnabled.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.events.BookmarkType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.toolbar.freeze.RecordToggleAction;

import javax.swing.Icon;

public class EnableTriggersAction
extends RecordToggleAction {
    public static final Icon triggerIcon = FrontendUtil.loadImage("trigger_16.png");
    private static final Icon enabledSmallIcon = FrontendUtil.loadImage("triggers_enable_16.png");
    private static final Icon enabledLargeIcon = FrontendUtil.loadImage("triggers_enable_24.png");
    private static final Icon disabledSmallIcon = FrontendUtil.loadImage("triggers_disable_16.png");
    private static final Icon disabledLargeIcon = FrontendUtil.loadImage("triggers_disable_24.png");

    public EnableTriggersAction(MainWindow frame) {
        super(frame);
        this.putValue("commonName", FrontendMessages.getMessage("enable.triggers.common"));
        this.putValue("commonIcon", triggerIcon);
        // initialize is called here, after the common name and icon are set. The getters below use
        // only static icons and message lookups, so they return usable values whenever the
        // superclass calls them.
        this.initialize();
    }

    @Override
    public String getCommonName() {
        // A fixed key that is not localized, separate from the translated "commonName" value.
        return "triggers";
    }

    @Override
    protected Icon getOffIcon() {
        // The off state shows the enable icon and texts, and the on state shows the disable ones,
        // so each state names the action a click would take.
        return enabledSmallIcon;
    }

    @Override
    protected Icon getOffLargeIcon() {
        return enabledLargeIcon;
    }

    @Override
    protected Icon getOnIcon() {
        return disabledSmallIcon;
    }

    @Override
    protected Icon getOnLargeIcon() {
        return disabledLargeIcon;
    }

    @Override
    protected BookmarkType buildRequest(boolean selected) {
        // A selected toggle maps to TRIGGERS_ENABLE and a cleared one to TRIGGERS_DISABLE.
        return selected ? BookmarkType.TRIGGERS_ENABLE : BookmarkType.TRIGGERS_DISABLE;
    }

    @Override
    public String getOffName() {
        return FrontendMessages.getMessage("enable.triggers.action");
    }

    @Override
    protected String getOffToolbarText() {
        return FrontendMessages.getMessage("enable.triggers.toolbar");
    }

    @Override
    protected String getOffDescription() {
        return FrontendMessages.getMessage("enable.triggers.description");
    }

    @Override
    public String getOnName() {
        return FrontendMessages.getMessage("disable.triggers.action");
    }

    @Override
    protected String getOnToolbarText() {
        return FrontendMessages.getMessage("disable.triggers.toolbar");
    }

    @Override
    protected String getOnDescription() {
        return FrontendMessages.getMessage("disable.triggers.description");
    }

    @Override
    protected void onToggled(boolean selected, BaseFrame frame) {
        // The session is reached through getMainWindow, not through the frame argument.
        this.getMainWindow().getSession().setTriggersEnabled(selected);
    }
}
