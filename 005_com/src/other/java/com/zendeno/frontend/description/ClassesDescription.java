/*
 * Describes a selection of classes, or of their class objects, through the shared class list
 * section. The includeClassObjects flag given to the superclass decides which single and multiple
 * titles are shown; each exported entry is named "class".
 */
package com.zendeno.frontend.description;

import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class ClassesDescription extends ClassObjectListSection {
    public ClassesDescription(ClassData[] classes, boolean includeClassObjects, DescriptionContext ctx) {
        super(classes, includeClassObjects, ctx);
    }

    @Override
    protected String multipleTitle() {
        // Same flag as in singleTitle, so single and multiple titles always agree on classes
        // versus class objects.
        return isIncludeClassObjects() ?
                HeapWalkerMessages.getString("multiple.class.objects.label") :
                HeapWalkerMessages.getString("multiple.classes.label");
    }

    @Override
    protected String singleTitle() {
        return isIncludeClassObjects() ?
                HeapWalkerMessages.getString("class.object.label") :
                HeapWalkerMessages.getString("class.label");
    }

    @Override
    public String getXmlName() {
        return "classes";
    }

    @Override
    protected String elementName() {
        // Used for each exported entry, while getXmlName names the enclosing step element.
        return "class";
    }
}
