/*
 * Opens a new object set from the classes selected in a ClassesView. It picks a package panel or a
 * class-set panel for the details, then builds one of two requests: a class-ID reference request
 * or a class list request over the view's object set. classIdMode is a one-shot switch. It is set
 * from outside before a run and cleared at the end of any run that gets past the selection check.
 */
package com.zendeno.frontend.inspection.view.action;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.core.calltree.ItemGroup;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.messages.BaseRequest;
import com.zendeno.core.messages.ClassListMessage;
import com.zendeno.core.messages.ReferenceRequest;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.primitive.Collector;
import com.zendeno.core.util.collections.primitive.ValueCollector;
import com.zendeno.frontend.views.details.ClassObjectsPanel;
import com.zendeno.frontend.views.heapwalker.details.ClassSetPanel;
import com.zendeno.frontend.views.details.PackagesPanel;
import com.zendeno.frontend.views.heapwalker.inspection.ClassesView;
import com.zendeno.frontend.views.heapwalker.inspection.actions.ClassesViewAction;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class OpenObjectSetAction extends ClassesViewAction {
    private ClassesView owner;
    private boolean classIdMode;

    public OpenObjectSetAction(ClassesView owner) {
        super(owner);
        this.owner = owner;
    }

    public void setClassIdMode(boolean classIdMode) {
        this.classIdMode = classIdMode;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ClassRef[] classRefs = owner.getSelectedClasses();
        // With no selection the method returns before the base action runs, and classIdMode keeps
        // its value.
        if (classRefs == null) {
            return;
        }

        super.actionPerformed(event);

        boolean found = false;
        // The package panel is chosen only when the view aggregates by package and at least one
        // selected entry is a package group; otherwise the class-set panel is used.
        if (owner.getAggregationLevel() == AggregationLevel.PACKAGE) {
            for (ClassRef ref : classRefs) {
                if (ref instanceof ItemGroup.PackageGroup) {
                    found = true;
                    break;
                }
            }
        }

        ClassObjectsPanel panel = found ?
            new PackagesPanel(classRefs, classIdMode, owner.getContext().getHeapWalker()) :
            new ClassSetPanel(classRefs, classIdMode, owner.getContext().getHeapWalker());

        BaseRequest request;

        // Only classes for which hasClassId answers true against the heap's class lookup
        // contribute an ID. A selection with none of them yields a request with an empty
        // collector.
        if (classIdMode) {
            ClassLookup lookup = owner.getContext().getHeapWalker().getHeapData().getClassLookup();
            Collector collector = new ValueCollector();
            for (ClassRef ref : classRefs) {
                if (ref.hasClassId(lookup)) {
                    collector.add(ref.getClassId());
                }
            }
            request = new ReferenceRequest(0, collector, ReferenceRequest.ReferenceType.CLASS_ID);
        } else {
            request = new ClassListMessage(
                owner.getObjectSet(), Arrays.asList(classRefs), false);
        }

        owner.openObjectSet(request, panel);

        // Clearing the flag makes the next run build a class list request unless
        // setClassIdMode(true) is called again first.
        classIdMode = false;
    }
}
