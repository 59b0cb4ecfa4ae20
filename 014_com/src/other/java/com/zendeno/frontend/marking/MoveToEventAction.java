/*
 * Toolbar action that tells a locking history graph view to navigate to an event of one category
 * within one scope. Its label, icon and keyboard shortcut are all built from that category and
 * scope.
 */
package com.zendeno.frontend.marking;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.locking.LockingHistoryGraphView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class MoveToEventAction extends ToolbarAction {

    /**
     * Holds the view that actionPerformed navigates; it is separate from the getCategory() method,
     * which returns the category field.
     */
    private LockingHistoryGraphView getCategory;
    private LockingHistoryGraphView.EventScope event;
    private LockingHistoryGraphView.NavigationButton category;

    public MoveToEventAction(LockingHistoryGraphView view, LockingHistoryGraphView.EventScope scope, LockingHistoryGraphView.NavigationButton category) {
        getCategory = view;
        event = scope;
        this.category = category;

        // The label is the category label plus the scope suffix, and it also serves as the
        // tooltip.
        String label = "Move to the " + category.getLabel() + " event" + scope.getSuffix();
        putValue(Action.NAME, label);
        putValue(Action.SHORT_DESCRIPTION, label);
        putValue(Action.SMALL_ICON, category.getIcon());
        // Key code comes from the category and modifier mask from the scope, so one key with
        // different scopes gives different shortcuts.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(category.getKeyCode(), scope.getMask()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getCategory.navigate(event, category);
    }

    public LockingHistoryGraphView.NavigationButton getCategory() {
        return category;
    }
}
