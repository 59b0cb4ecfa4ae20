/*
 * Toolbar menu action that offers the two ways to add a custom telemetry, MBean and script, as a
 * drop-down. The constructor creates both sub-actions through initActions before setting its own
 * name, description and icons, and fillMenu then lists them in that order.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.MenuAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.TelemetriesView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

public class TelemetryActionMenu extends MenuAction {

    private static final Icon defaultIcon = Icons.ADD;
    private static final Icon addIcon = FrontendUtil.loadImage("add_24.png");

    private AddMBeanTelemetryAction mbeanAction;
    private AddScriptTelemetryAction scriptAction;
    private TelemetriesView owner;

    public TelemetryActionMenu(TelemetriesView owner) {
        super(false);
        // Must be set before initActions, whose override passes owner to both sub-actions.
        this.owner = owner;
        initActions();
        putValue(Action.NAME, FrontendMessages.getMessage("add.custom.telemetry.action"));
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("add.custom.telemetry.description"));
        putValue(Action.SMALL_ICON, defaultIcon);
        // The small icon is the shared Icons.ADD; the large one is loaded from add_24.png.
        putValue("largeIcon", addIcon);
        setToolbarText(FrontendMessages.getMessage("add.telemetry.toolbar"));
        // Starts disabled, and nothing in this class enables it.
        setEnabled(false);
    }

    /**
     * Only the MBean action is exposed; the script action stays internal.
     */
    public AddMBeanTelemetryAction getMbeanAction() {
        return mbeanAction;
    }

    @Override
    public String getMenuText() {
        return FrontendMessages.getMessage("add.custom.telemetry.action");
    }

    @Override
    protected Icon getMenuIcon() {
        return defaultIcon;
    }

    @Override
    protected void initActions() {
        mbeanAction = new AddMBeanTelemetryAction(owner);
        scriptAction = new AddScriptTelemetryAction(owner);
        super.initActions();
    }

    @Override
    protected void fillMenu(JMenu menu) {
        addToMenu(mbeanAction, menu);
        addToMenu(scriptAction, menu);
    }
}
