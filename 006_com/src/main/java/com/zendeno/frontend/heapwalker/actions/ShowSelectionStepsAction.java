/*
 * Toolbar action that, when fired, asks the heap walker view's panel to toggle the detail pane
 * that shows the selection steps. The constructor fills in the action's name, tooltip, small and
 * large icons and a two-word toolbar caption. The action starts disabled, so it does nothing until
 * other code enables it.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * The action for showing the selection steps
 */
public class ShowSelectionStepsAction extends ToolbarAction {

    private static final Icon SMALL_ICON = FrontendUtil.loadImage("heap_selection_16.png");
    private static final Icon LARGE_ICON = FrontendUtil.loadImage("heap_selection_24.png");

    private HeapWalkerView view;

    public ShowSelectionStepsAction(HeapWalkerView view) {
        this.view = view;
        putValue(NAME, "Show Selection Steps");
        putValue(SHORT_DESCRIPTION, "Show all selection steps that lead to the current object set");
        putValue("SmallIcon", SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        // The toolbar caption is passed as separate words in a String array under the
        // "toolbarText" key, not as one string.
        putValue("toolbarText", new String[] { "Show", "Selection" });

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // All of the show-or-hide logic lives in the view panel; this action keeps no state of its
        // own about whether the pane is open.
        view.getViewPanel().toggleDetailPane();
    }

}
