/*
 * Shared base for actions that add a custom telemetry. Each new telemetry is wrapped in its own
 * group, which is named, appended to the session configuration's groups, saved and then selected
 * in the navigation tree. If any group already holds a telemetry with the same key, that group's
 * node is selected instead and nothing is added. Subclasses supply the telemetry and may override
 * getGroupSize, which runs after the group is appended and before the configuration is saved.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.tree.TreeModeler;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.telemetry.Telemetry;
import com.zendeno.backend.telemetry.TelemetryGroup;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.views.telemetry.custom.NameSet;
import com.zendeno.frontend.telemetry2.TelemetryNames;

import java.util.List;

public abstract class TelemetryAction extends ToolbarAction {

    private TelemetriesView owner;

    public TelemetryAction(TelemetriesView owner) {
        this.owner = owner;
    }

    protected TelemetriesView getOwner() {
        return owner;
    }

    public void addTelemetry(Telemetry telemetry) {
        // containsTelemetry also selects the matching node, so a duplicate key moves the selection
        // to the existing group.
        if (telemetry == null || containsTelemetry(telemetry)) {
            return;
        }

        TelemetryGroup session = new TelemetryGroup();
        session.getTelemetries().add(telemetry);
        session.setName(telemetry.getName());
        // Called before the group is added to the list, so the name set holds only the other
        // groups' names.
        saveSession(session);

        getSessions().add(session);
        getGroupSize();
        ConfigManager.getInstance().saveConfig();
        owner.rebuildTree();
        // Looks up the name as it stands after saveSession, so a name set by
        // TelemetryNames.applyName is the one searched for.
        selectNode(session.getName());
    }

    private boolean containsTelemetry(Telemetry telemetry) {
        for (TelemetryGroup session : getSessions()) {
            for (Telemetry sessionTelemetry : session.getTelemetries()) {
                // Telemetries match on equal keys, whatever their names or groups.
                if (sessionTelemetry.getKey().equals(telemetry.getKey())) {
                    selectNode(session.getName());
                    return true;
                }
            }
        }
        return false;
    }

    private void selectNode(String name) {
        TreeModeler treeModeler = owner.getMainWindow().getNavigation().getTreeModeler();
        // Searches only the children of the TelemetriesView node.
        treeModeler.select(treeModeler.findChild(name, treeModeler.findViewNode(TelemetriesView.class)));
    }

    /**
     * Empty hook; AddScriptTelemetryAction overrides it.
     */
    protected void getGroupSize() {
    }

    private void saveSession(TelemetryGroup session) {
        TelemetryNames.applyName(session, new SessionListWriter(getSessions()));
    }

    private List<TelemetryGroup> getSessions() {
        return owner.getMainWindow().getSessionConf().getTelemetryGroups();
    }

    /**
     * Name set seeded with the names of all the given groups.
     */
    private static class SessionListWriter extends NameSet {

        public SessionListWriter(List<TelemetryGroup> sessions) {
            for (TelemetryGroup session : sessions) {
                addName(session.getName());
            }
        }
    }
}
