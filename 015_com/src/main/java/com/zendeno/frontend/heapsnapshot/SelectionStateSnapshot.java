/*
 * Holds copies of the selection steps and their panels, taken by SelectionStepsPanel.snapshot and
 * handed back through restore.
 */
package com.zendeno.frontend.heapsnapshot;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.util.LinkedList;

import javax.swing.JPanel;

public class SelectionStateSnapshot
{
    private LinkedList<SelectionStep> steps;
    private LinkedList<JPanel> panels;

    public SelectionStateSnapshot(LinkedList<SelectionStep> steps, LinkedList<JPanel> panels)
    {
        // Lists are copied shallowly on entry and on every get, so later changes to either list on
        // either side leave the stored state unchanged.
        this.steps = new LinkedList<SelectionStep>(steps);
        this.panels = new LinkedList<JPanel>(panels);
    }

    public LinkedList<SelectionStep> getSteps()
    {
        return new LinkedList<SelectionStep>(steps);
    }

    public LinkedList<JPanel> getPanels()
    {
        return new LinkedList<JPanel>(panels);
    }
}
