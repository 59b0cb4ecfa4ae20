/*
 * Specializes ClassObjectsPanel with titles that depend on isClassObjects, naming either
 * java.lang.Class objects or classes. It also provides "classes" and "class" as its two element
 * names.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.calltree.ClassRef;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

public class ClassesView extends ClassObjectsPanel {

    public ClassesView(ClassRef[] classRefs, boolean classObjectSelected, HeapWalkerView mainView) {
        super(classRefs, classObjectSelected, mainView);
    }

    @Override
    protected String getMultipleTitle() {
        // For example, when isClassObjects is false this gives "Multiple classes".
        return "Multiple " + (isClassObjects() ? "java.lang.Class objects" : "classes");
    }

    @Override
    protected String getSingleTitle() {
        return isClassObjects() ? "java.lang.Class object" : "Class";
    }

    @Override
    public String getElementName() {
        return "classes";
    }

    @Override
    protected String getElementName2() {
        // Singular counterpart to the "classes" name returned by getElementName.
        return "class";
    }
}
