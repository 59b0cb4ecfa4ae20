/*
 * Toolbar action that moves through events in a LockingHistoryGraph for one scope and one
 * navigation step. It takes its name, tooltip, icon and accelerator from those two values.
 */
package com.zendeno.frontend.view.monitor.history.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.locking.EventScope;
import com.zendeno.frontend.locking.LockingHistoryGraph;
import com.zendeno.frontend.locking.NavigationStep;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class MoveToEventAction extends ToolbarAction {
    private LockingHistoryGraph history;
    private EventScope scope;
    private NavigationStep step;

    public MoveToEventAction(LockingHistoryGraph history, EventScope scope, NavigationStep step) {
        this.history = history;
        this.scope = scope;
        this.step = step;

        // The step's label and the scope's suffix fill the text; LEFT, for instance, gives "Move
        // to the previous event" followed by the suffix.
        String label = "Move to the "+step.getLabel()+" event"+scope.getLabelSuffix();
        putValue(NAME, label);        
        putValue(SHORT_DESCRIPTION, label);
        putValue(SMALL_ICON, step.getIcon());
        // The accelerator is the step's key, such as VK_HOME for LEFT_END, combined with the
        // scope's modifier mask.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(step.getKeyCode(), scope.getModifiers()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Each trigger hands the same scope and step to the graph's navigate method.
        history.navigate(scope, step);
    }
    
    public NavigationStep getStep() {
        return step;
    }
}
