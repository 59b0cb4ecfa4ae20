/*
 * Opens an object set from the java.lang.Class objects selected in the context. It selects them in
 * the view, switches the open action to class-ID mode, and then opens the new set.
 */
package com.zendeno.frontend.inspection.view.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.views.heapwalker.inspection.ClassesView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UseSelectedClassesAction extends ToolbarAction {
    private ClassesView owner;

    public UseSelectedClassesAction(ClassesView owner) {
        this.owner = owner;
        putValue(Action.NAME, "Use Selected java.lang.Class Objects");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.selectObjects(owner.getContext().getSelectedClassObjects());
        // OpenObjectSetAction clears this flag after each run, so it is set again on every click.
        owner.getOpenObjectSetAction().setClassIdMode(true);
        owner.openNewObjectSet();
    }
}
