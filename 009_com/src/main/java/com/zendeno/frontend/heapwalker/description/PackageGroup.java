/*
 * Describes a set of selected packages. ItemSetGroup gets the classes, the grouping flag and the
 * view, and this class returns the single and multiple label keys and the item kind "package".
 */
package com.zendeno.frontend.heapwalker.description;

import com.zendeno.core.heap.ClassInfo;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

public class PackageGroup extends ItemSetGroup {
    public PackageGroup( ClassInfo[] classes, boolean groupedByPackage, HeapWalkerView view ) {
        super( classes, groupedByPackage, view );
    }


    @Override
    protected String getMultipleLabel() {
        // The choice depends on isMultiple(): when it is true, the class-object wording is used,
        // and otherwise the plain package wording.
        return isMultiple()
                ? HeapWalkerMessages.getString( "multiple.package.class.objects.label" )
                : HeapWalkerMessages.getString( "multiple.packages.label" );
    }

    @Override
    protected String getSingleLabel() {
        // Uses the same isMultiple() switch as getMultipleLabel, here choosing between the
        // singular keys.
        return isMultiple()
                ? HeapWalkerMessages.getString( "package.class.object.label" )
                : HeapWalkerMessages.getString( "package.label" );
    }


    @Override
    public String getTypeName() {
        return "packages";
    }


    @Override
    protected String getItemKind() {
        return "package";
    }
}
