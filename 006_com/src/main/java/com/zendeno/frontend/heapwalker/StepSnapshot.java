/*
 * Keeps copies of the step and panel lists, and the getters return fresh copies, so later changes
 * on either side leave the saved lists intact; the elements themselves are shared.
 */
package com.zendeno.frontend.heapwalker;

import java.util.LinkedList;

public class StepSnapshot
{

    private LinkedList steps;
    private LinkedList panels;
    
    public StepSnapshot(LinkedList asteps, LinkedList apanels)
    {
        this.steps = new LinkedList(asteps);
        this.panels = new LinkedList(apanels);
    }
    
    public LinkedList getSteps()
    {
        return new LinkedList(this.steps);
    }

    public LinkedList getPanels()
    {
        return new LinkedList(this.panels);
    }

}
