/*
 * Builds a toolbar menu whose entries are the MBean and script add-telemetry actions for one
 * telemetries view. The constructor stores the view before calling isRunning, because the override
 * builds both actions from that view. populateMenu later adds those actions in that order, so
 * isRunning must have run first. The menu starts disabled, and only the MBean action is exposed
 * through a getter.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.AbstractMenuBuilder;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views2.TelemetriesView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;

public class AddCustomTelemetryMenu extends AbstractMenuBuilder {

    private static final Icon menuIcon = CommonIcons.DEFAULT_ICON;
    private static final Icon toolbarIcon = IconLoader.load("add_24.png");

    private AddMBeanTelemetryAction mbeanAction;
    private AddScriptTelemetryAction scriptAction;
    private TelemetriesView frontend;

    public AddCustomTelemetryMenu(TelemetriesView frontend) {
        super(false);
        this.frontend = frontend;
        // Called explicitly here so mbeanAction and scriptAction exist before anything can
        // populate the menu.
        isRunning();
        putValue(Action.NAME, "Add Custom Telemetry");
        putValue(Action.SHORT_DESCRIPTION, "Add a custom telemetry to the list of telemetries");
        putValue(Action.SMALL_ICON, menuIcon);
        putValue("largeIcon", toolbarIcon);
        putValue("toolbarText", new String[]{"Add", "Telemetry"});
        setEnabled(false);
    }

    public AddMBeanTelemetryAction getMbeanAction() {
        return mbeanAction;
    }

    @Override
    public String getMenuTitle() {
        return "Add Custom Telemetry";
    }

    @Override
    protected Icon getMenuIcon() {
        return menuIcon;
    }

    @Override
    protected void isRunning() {
        // Both actions are created before super.isRunning, so they are already in place when the
        // base method runs.
        mbeanAction = new AddMBeanTelemetryAction(frontend);
        scriptAction = new AddScriptTelemetryAction(frontend);
        super.isRunning();
    }

    @Override
    protected void populateMenu(JMenu menu) {
        addToMenu(mbeanAction, menu);
        addToMenu(scriptAction, menu);
    }
}
