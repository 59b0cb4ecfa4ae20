/*
 * Opens a new object set holding the objects retained by the classes selected in a ClassesView. It
 * pairs a ListRequest over the view's current object set with a RetainedClassesPanel for the same
 * classes.
 */
package com.zendeno.frontend.inspection.view.action;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.messages.ListRequest;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.details.RetainedClassesPanel;
import com.zendeno.frontend.views.heapwalker.inspection.ClassesView;
import com.zendeno.frontend.views.heapwalker.inspection.actions.ClassesViewAction;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.Action;

public class UseRetainedObjectsAction extends ClassesViewAction {
    private ClassesView owner;

    public UseRetainedObjectsAction(ClassesView owner) {
        super(owner);
        this.owner = owner;
        putValue(Action.NAME, "Use Retained Objects");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        HeapWalkerView heapWalker = owner.getContext().getHeapWalker();
        // The same selected array feeds both the request and the panel, so both describe the same
        // classes. The base class's actionPerformed is not called here.
        ClassRef[] classRefs = owner.getSelectedClasses();
        ListRequest request = new ListRequest(
            owner.getObjectSet(), Arrays.asList(classRefs));
        RetainedClassesPanel panel = new RetainedClassesPanel(
            classRefs, heapWalker);
        owner.openObjectSet(request, panel);
    }
}
