/*
 * Holds a list of views and a list of panels, copying both when stored and again on every get, so
 * callers cannot change the held lists, though the elements themselves are shared.
 */
package com.zendeno.frontend.heapwalker;

import java.util.LinkedList;

import javax.swing.JPanel;

public class PanelListHolder {
    private LinkedList<ComponentBase> views;
    private LinkedList<JPanel> panels;

    public PanelListHolder(LinkedList<ComponentBase> views, LinkedList<JPanel> panels) {
        this.views = new LinkedList<ComponentBase>(views);
        this.panels = new LinkedList<JPanel>(panels);
    }

    public LinkedList<ComponentBase> getViews() {
        return new LinkedList<ComponentBase>(views);
    }

    public LinkedList<JPanel> getPanels() {
        return new LinkedList<JPanel>(panels);
    }
}
