/*
 * Describes a heap walker selection step made from a list of class-level heap entries, such as
 * packages. The constructor turns each entry into a display label, using the current session
 * snapshot, and passes those labels to the multi-label superclass. It keeps the entries and the
 * class-objects flag for the XML export. Subclasses supply the element name for each exported
 * entry and read the flag to choose their wording.
 */
package com.zendeno.frontend.description;

import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.heap.walker.HeapWalkerView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * An extension of {@link MultiLabelDescription} representing a list of heap items such as
 * packages.
 */
public abstract class ItemListNode extends MultiLabelDescription {

    // the objects being listed, or their java.lang.Class objects
    private ClassHeapStats[]         entries;
    /**
     * Set when the java.lang.Class objects of the listed items were selected instead of the items;
     * subclasses read it through isClassObjects.
     */
    private boolean           classObjects;

    // private static methods --------------------------------------------------

    private static String[] labelsOf(ClassHeapStats[] entries, final HeapWalkerView host) {
        // One label per entry, in array order; an empty array gives an empty label array.
        String[] result = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // Each label is resolved against the snapshot of the host window's session panel.
            SessionViewPanel session = host.getWindow().getSessionPanel();
            result[i] = entries[i].getLabel(session.getSnapshot());
        }
        return result;
    }

    // constructors ------------------------------------------------------------

    protected ItemListNode(ClassHeapStats[] entries,
                           boolean selectedClassObjects,
                           HeapWalkerView host) {
        // The labels are built before any field is assigned, because the super call must come
        // first, so labelsOf works on the parameters.
        super(labelsOf(entries, host), host);
        this.entries = entries;
        this.classObjects = selectedClassObjects;
    }

    // implementation/extension API --------------------------------------------

    protected abstract String getItemName();

    public boolean isClassObjects() {
        return classObjects;
    }

    // XmlExportable implementation --------------------------------------------

    @Override
    protected void addAttributes(Element parent) {
        super.addAttributes(parent);
        // Stored as the text "true" or "false".
        parent.setAttribute("classObjects", Boolean.toString(classObjects));
    }

    @Override
    protected void addChildren(Element parent) {
        super.addChildren(parent);
        // Each entry becomes one child element named by getItemName.
        for (ClassHeapStats entry : entries) {
            Element element = new Element(getItemName());
            // An insertion-ordered map keeps the attributes in the order fillDetails puts them in.
            Map<String, Object> attributes = new LinkedHashMap<String, Object>();
            entry.fillDetails(attributes);
            setAttributes(attributes, element);
            parent.addContent(element);
        }
    }

}
