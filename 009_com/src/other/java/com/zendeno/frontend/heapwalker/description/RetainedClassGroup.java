/*
 * Describes objects retained by a set of classes. ClassItemGroup gets the classes and view, and
 * this class gives fixed retained-objects labels, the name "retainedItems" and the item kind
 * "classes".
 */
package com.zendeno.frontend.heapwalker.description;

import com.zendeno.core.heap.ClassInfo;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class RetainedClassGroup extends ClassItemGroup {
    public RetainedClassGroup( ClassInfo[] classes, HeapWalkerView view ) {
        super( classes, view );
    }


    @Override
    protected String getMultipleLabel() {
        // Unlike PackageGroup, each label here is fixed and does not depend on isMultiple().
        return HeapWalkerMessages.getString( "retained.objects.by.multiple.classes.label" );
    }

    @Override
    protected String getSingleLabel() {
        return HeapWalkerMessages.getString( "retained.objects.by.classes.label" );
    }


    @Override
    protected String getTypeName() {
        return "retainedItems";
    }


    @Override
    protected String getItemKind() {
        return "classes";
    }
}
