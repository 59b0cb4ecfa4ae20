/*
 * Heap walker view state for a panel: a nested selection state and a summary holder, created with
 * each instance, plus a selected index and a display mode. ReferencesView writes its mode combo
 * index into the selected index and reads it back to restore the combo.
 */
package com.zendeno.frontend.heapwalker.views.state;

import com.zendeno.frontend.heapwalker.HeapWalkerViewState;
import com.zendeno.frontend.heapwalker.references2.DisplayMode;
import com.zendeno.frontend.tree.objects.ModelHolderPanel;

public class PanelState
        extends HeapWalkerViewState
{
    private SelectionState arrays;
    private ModelHolderPanel summary;
    private int selectedIndex;
    private DisplayMode panel;

    {
        // The instance initializer runs before any constructor body, so getArrays and getSummary
        // never return null; neither field has a setter.
        arrays = new SelectionState();
        summary = new ModelHolderPanel();
    }

    public SelectionState getArrays() {
        return arrays;
    }

    public ModelHolderPanel getSummary() {
        return summary;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public DisplayMode getPanel() {
        return panel;
    }

    public void setPanel(DisplayMode panel) {
        this.panel = panel;
    }
}
