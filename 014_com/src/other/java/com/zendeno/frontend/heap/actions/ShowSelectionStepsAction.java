/*
 * Toolbar action tied to one heap walker view. The constructor sets the label, tooltip, small and
 * large icons and two-word toolbar text, and leaves the action disabled. Each trigger asks the
 * view's card to toggle its bottom pane.
 */
package com.zendeno.frontend.heap.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowSelectionStepsAction extends ToolbarAction {

    private static final Icon SMALL_ICON = IconLoader.loadIcon("heap_selection_16.png");
    private static final Icon LARGE_ICON = IconLoader.loadIcon("heap_selection_24.png");
    private HeapWalkerView view;

    public ShowSelectionStepsAction(HeapWalkerView view) {
        this.view = view;
        putValue(NAME, "Show Selection Steps");
        putValue(SHORT_DESCRIPTION, "Show all selection steps that lead to the current object set");
        putValue("SmallIcon", SMALL_ICON);
        putValue("largeIcon", LARGE_ICON);
        putValue("toolbarText", new String[]{"Show", "Selection"});
        // The action starts disabled and does nothing on click until other code enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The card chooses the side or bottom layout from the view's filter state, so this call
        // only passes the request on.
        view.getViewCard().toggleBottomPane();
    }
}
