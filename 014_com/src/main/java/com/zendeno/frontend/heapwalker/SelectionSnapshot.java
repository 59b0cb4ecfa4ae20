/*
 * Holds a copy of the selection steps and their panels so they can be restored later; the
 * constructor and both getters copy the lists, so later edits by the caller or to returned lists
 * don't change the snapshot.
 */
package com.zendeno.frontend.heapwalker;

import java.util.LinkedList;

import javax.swing.JPanel;

public class SelectionSnapshot
{
    private LinkedList<SelectionStep> steps;
    private LinkedList<JPanel>        panels;

    public SelectionSnapshot(LinkedList<SelectionStep> steps, LinkedList<JPanel> panels)
    {
        this.steps  = new LinkedList<SelectionStep>(steps);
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
