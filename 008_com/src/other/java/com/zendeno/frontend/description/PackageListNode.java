/*
 * Lists packages as an item list. Its texts switch to "java.lang.Class objects of ..." when the
 * class-objects flag is set, and each package is exported as a "package" element, with the list
 * itself named "packages".
 */
package com.zendeno.frontend.description;

import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.frontend.heap.walker.HeapWalkerView;

/**
 * An extension of {@link ItemListNode} representing a list of packages.
 */
public class PackageListNode extends ItemListNode {

    // constructors ------------------------------------------------------------

    public PackageListNode(ClassHeapStats[] packages,
                           boolean selectClassObjects,
                           HeapWalkerView host) {
        super(packages, selectClassObjects, host);
    }

    // ItemListNode implementation ---------------------------------------------

    @Override
    protected String getPluralName() {
        // Used for the lowercase plural wording, such as "packages".
        return isClassObjects() ? "java.lang.Class objects of packages" : "packages";
    }

    @Override
    protected String getSingularName() {
        // The singular is capitalized, "Package", or reads "java.lang.Class objects of package"
        // when class objects are selected.
        return isClassObjects() ? "java.lang.Class objects of package" : "Package";
    }

    @Override
    protected String getItemName() {
        return "package";
    }

    // Description implementation ----------------------------------------------

    @Override
    public String getElementName() {
        return "packages";
    }

}
