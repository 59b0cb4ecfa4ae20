/*
 * Adds the probe telemetries chosen in a selection dialog to the session. Unlike the base class
 * path, each ProbeTelemetry is added directly as a group. A probe that matches the signature of
 * one already present is not added again; the existing one is reused. Saving, refreshing and
 * selection happen once, after the loop.
 */
package com.zendeno.frontend.telemetry.actions;

import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.sections.ViewHost;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.frontend.telemetry.view2.TelemetrySelectionDialog;
import com.zendeno.telemetry.ProbeTelemetry;
import com.zendeno.telemetry.TelemetryGroup;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddProbeTelemetryAction extends AbstractTelemetryAction
{
    public AddProbeTelemetryAction(ViewHost frame)
    {
        super(frame);
        setActionName(TelemetryMessages.getString("add.probe.telemetry.action"));
        putValue(Action.SHORT_DESCRIPTION, TelemetryMessages.getString("add.probe.telemetry.description"));
        putValue(Action.SMALL_ICON, Dialogs.ADD_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ViewHost frame = getFrame();
        ProbeTelemetry last = null;
        for (ProbeTelemetry telemetry : TelemetrySelectionDialog.collectTelemetries(frame, frame.getContext())) {
            last = addOrGet(telemetry);
        }
        // Example: choosing A, which is new, and B, which matches existing B2, adds only A, saves
        // once and selects B2. Choosing nothing skips the save entirely.
        if (last != null) {
            newToggleButton();
            selectNode(last.getName());
        }
    }

    private ProbeTelemetry addOrGet(ProbeTelemetry telemetry)
    {
        ProbeTelemetry existing = findExisting(telemetry);
        if (existing == null) {
            addItem(telemetry);
            return telemetry;
        }
        else {
            return existing;
        }
    }

    private ProbeTelemetry findExisting(ProbeTelemetry telemetry)
    {
        for (TelemetryGroup generic : getSessionItems()) {
            // Only ProbeTelemetry groups are compared, so a chart group with an equal signature
            // does not count as a match.
            if (generic instanceof ProbeTelemetry && generic.getSignature().equals(telemetry.getSignature())) {
                return (ProbeTelemetry) generic;
            }
        }
        return null;
    }
}
