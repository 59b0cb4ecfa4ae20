/*
 * Builds the heap-walker step for all or recorded objects, and reports how the snapshot was taken.
 * setFilter copies the full-GC flag and the four reference-retention flags out of a
 * HeapDumpOptions2 filter. getTitle and the two reference-type lists read those flags, so they
 * reflect the options only after setFilter has run. Controls and HTML details are left empty, so
 * the step's state shows only in its title and in the "recorded" and "fullGc" XML attributes.
 */
package com.zendeno.frontend.views.details;

import com.zendeno.core.snapshot.HeapDumpOptions2;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.actionconfig.ReferenceTypeSelector;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.jdom2.Element;

public class AllObjectsView extends SelectionStep {

    private boolean fullGc;
    private boolean recorded;
    private boolean softReferences;
    private boolean weakReferences;
    private boolean phantomReferences;
    private boolean finalizers;

    public AllObjectsView(boolean recorded, HeapWalkerView mainView) {
        super(mainView);
        this.recorded = recorded;
    }

    @Override
    public void setFilter(HeapDumpSetData filter) {
        super.setFilter(filter);
        // Only HeapDumpOptions2 carries these flags. Any other filter, or null (instanceof is
        // false for null), leaves the previous values, which start out false.
        if (filter instanceof HeapDumpOptions2) {
            HeapDumpOptions2 heapDumpFilter = (HeapDumpOptions2) filter;
            fullGc = heapDumpFilter.isFullGc();
            softReferences = heapDumpFilter.isSoftReferences();
            weakReferences = heapDumpFilter.isWeakReferences();
            phantomReferences = heapDumpFilter.isPhantomReferences();
            finalizers = heapDumpFilter.isFinalizers();
        }
    }


    @Override
    protected String getTitle() {
        StringBuilder sb = new StringBuilder();
        if (recorded) {
            sb.append("Recorded");
        } else {
            sb.append("All");
        }
        sb.append(" objects");

        // The reference clause appears only for a full GC. For example, with soft and weak
        // retained the title is "All objects after full GC, retaining " followed by what
        // describeReferences makes of ["soft", "weak"].
        if (fullGc) {
            sb.append(" after full GC, retaining ");
            sb.append(ReferenceTypeSelector.describeReferences(getRetainedReferenceTypes()));
        }
        return sb.toString();
    }

    /**
     * Builds a new list each call, in the fixed order soft, weak, phantom, finalizer. The list is
     * empty when no reference type is retained.
     */
    public List<String> getRetainedReferenceTypes() {
        List<String> retainedRefs = new ArrayList();
        if (softReferences) {
            retainedRefs.add("soft");
        }
        if (weakReferences) {
            retainedRefs.add("weak");
        }
        if (phantomReferences) {
            retainedRefs.add("phantom");
        }
        if (finalizers) {
            retainedRefs.add("finalizer");
        }
        return retainedRefs;
    }

    /**
     * The exact complement of getRetainedReferenceTypes: each of the four names lands in exactly
     * one of the two lists.
     */
    public List<String> getNonRetainedReferenceTypes() {
        List<String> nonRetainedRefs = new ArrayList();
        if (!softReferences) {
            nonRetainedRefs.add("soft");
        }
        if (!weakReferences) {
            nonRetainedRefs.add("weak");
        }
        if (!phantomReferences) {
            nonRetainedRefs.add("phantom");
        }
        if (!finalizers) {
            nonRetainedRefs.add("finalizer");
        }
        return nonRetainedRefs;
    }

    @Override
    protected void buildControls(JPanel panel) {
    }

    @Override
    protected void writeDetails(PrintWriter out, File outputDirectory) {
    }

    @Override
    public String getElementName() {
        return "allObjects";
    }

    @Override
    protected void addAttributes(Element element) {
        // Only recorded and fullGc are written here; the four reference flags are not stored as
        // attributes.
        super.addAttributes(element);
        element.setAttribute("recorded", Boolean.toString(recorded));
        element.setAttribute("fullGc", Boolean.toString(fullGc));
    }
}
