/*
 * Base for toolbar actions that add telemetry groups to the session shown by a ViewHost.
 * addTelemetry rejects null, and it rejects a line whose signature already appears in any group.
 * Otherwise it wraps the line in its own ChartTelemetry, runs it through TelemetryUpdater, appends
 * it to the session's live group list, saves and refreshes, and then selects its tree node.
 * Subclasses supply the line and may extend newToggleButton.
 */
package com.zendeno.frontend.telemetry.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.nodes.TreeBase;
import com.zendeno.frontend.panels.SessionUtils;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.telemetry.view2.TelemetryCollector;
import com.zendeno.frontend.telemetry.view2.TelemetryUpdater;
import com.zendeno.config.ConfigManager;
import com.zendeno.telemetry.ChartTelemetry;
import com.zendeno.telemetry.TelemetryGroup;
import com.zendeno.telemetry.TelemetryLine;

import java.util.List;

public abstract class AbstractTelemetryAction extends ToolbarAction
{
    private ViewHost frame;

    public AbstractTelemetryAction(ViewHost frame)
    {
        this.frame = frame;
    }

    protected ViewHost getFrame()
    {
        return frame;
    }

    public void addTelemetry(TelemetryLine telemetry)
    {
        // For a duplicate, selectExisting has already selected the matching group's node, so the
        // user lands on that group.
        if (telemetry == null || selectExisting(telemetry)) {
            return;
        }
        ChartTelemetry group = new ChartTelemetry();
        group.getLines().add(telemetry);
        group.setName(telemetry.getName());
        // The collector is seeded with the names of every existing group before the update runs.
        applyTelemetry(group);
        addItem(group);
        newToggleButton();
        // Selection comes after the save and the frame refresh, and it uses the group's name as it
        // stands after the update.
        selectNode(group.getName());
    }

    protected void addItem(TelemetryGroup item)
    {
        // Changes the session configuration's own list; nothing is saved until newToggleButton
        // runs.
        getSessionItems().add(item);
    }

    private boolean selectExisting(TelemetryLine telemetry)
    {
        for (TelemetryGroup generic : getSessionItems()) {
            for (TelemetryLine line : generic.getLines()) {
                // A line in any group counts as a match, and the first match in list order is the
                // one selected.
                if (line.getSignature().equals(telemetry.getSignature())) {
                    selectNode(generic.getName());
                    return true;
                }
            }
        }
        return false;
    }

    protected void selectNode(String key)
    {
        TreeBase tree = frame.getContext().getTreeHolder().getTree();
        tree.select(tree.findNode(key, tree.rootFor(ViewHost.class)));
    }

    protected void newToggleButton()
    {
        // Saves the global configuration asynchronously, then saves the session configuration,
        // then refreshes the frame.
        ConfigManager.getInstance().saveAsync();
        SessionUtils.save(frame.getContext().getSessionConf());
        frame.refresh();
    }

    private void applyTelemetry(ChartTelemetry group)
    {
        TelemetryUpdater.update(group, new ActionCollector(getSessionItems()));
    }

    protected List<TelemetryGroup> getSessionItems()
    {
        return frame.getContext().getSessionConf().getTelemetryGroups();
    }

    private static class ActionCollector extends TelemetryCollector
    {
        public ActionCollector(List<TelemetryGroup> items)
        {
            for (TelemetryGroup item : items) {
                add(item.getName());
            }
        }
    }
}
