/*
 * Abstract tree node for one reference to a heap object. It keeps the ReferenceEntry, the view
 * context and the flags the tree sets for drawing, and computes its label once, on first use.
 * Nodes sort by reference type and then by label name. They write the type and name into the
 * settings map alongside the base object details. Subclasses supply the label through
 * computeReferenceInfo.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.Label;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import java.util.Map;

import javax.swing.tree.TreeNode;

public abstract class ReferenceNode extends ReferenceBase implements Comparable {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    public static final String REFERENCE_TYPE_KEY = "referenceType";
    public static final String REFERENCE_NAME_KEY = "referenceName";

    //~ Instance fields ------------------------------------------------------------------------------------------------

    private boolean singlePath;
    private boolean marked = false;
    private boolean equivalentAncestor;
    private Label refInfo;
    private ReferenceEntry reference;
    private AbstractSelectionPanel viewContext;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    protected ReferenceNode(HeapItemDump object, ReferenceEntry reference, AbstractSelectionPanel viewContext) {
        super(object);
        this.reference = reference;
        this.viewContext = viewContext;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    protected abstract Label computeReferenceInfo();

    public int compareReferences(ReferenceNode b) {
        // Sorting compares reference types first and only then label names. For example, two
        // references of the same type named a and b sort as a, then b.
        int cmp = reference.getType().compareTo(b.reference.getType());
        
        if (cmp != 0) { return cmp; }

        return getRefInfo().getName().compareTo(b.getRefInfo().getName());
    }

    public Label getRefInfo() {
        // The label is computed on the first call and cached. Later calls return the cached label
        // even if the values it was built from have changed.
        if (refInfo == null) {
            refInfo = computeReferenceInfo();
        }

        return refInfo;
    }

    public ReferenceEntry getReference() {
        return reference;
    }

    public boolean isEquivalentAncestor() {
        return equivalentAncestor;
    }

    public void setEquivalentAncestor(boolean equivalentAncestor) {
        this.equivalentAncestor = equivalentAncestor;
    }

    public boolean isSinglePath() {
        return singlePath;
    }

    public void setSinglePath(boolean singlePath) {
        this.singlePath = singlePath;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isSameReference(ReferenceNode otherNode) {
        // True only when both the objects and the references are equal.
        return super.isSameObject(otherNode) && reference.equals(otherNode.reference);
    }

    @Override
    protected AbstractSelectionPanel viewContext() {
        return viewContext;
    }

    public boolean hasAncestorFor(HeapItemDump object) {
        // A null object never has an ancestor.
        if (object == null) {
            return false;
        }

        TreeNode node = getParent();

        // The walk stops at the first parent that is not a ReferenceNode, such as the root, so
        // only the chain of reference rows is searched.
        while (node instanceof ReferenceNode) {
            ReferenceNode refNode = (ReferenceNode) node;

            if (refNode.getObject().equals(object)) {
                return true;
            }

            node = node.getParent();
        }

        return false;
    }

    @Override
    protected boolean shouldAddPlaceholder() {
        // This skips the placeholder in the base constructor, where subclass fields are not yet
        // set.
        return false;
    }

    @Override
    public void loadSettings(Map settings) {
        super.loadSettings(settings);

        ReferenceKind type = getReference().getType();
        String typeLabel = type.toString();
        settings.put(REFERENCE_TYPE_KEY, typeLabel);

        String infoLabel = getRefInfo().getName();

        // The name is stored only when it differs from the type label, or always for field-value
        // types. For example, a name equal to its type label is left out unless the type is a
        // field value.
        if (!infoLabel.equals(typeLabel) || type.isFieldValue()) {
            settings.put(REFERENCE_NAME_KEY, infoLabel);
        }
    }

    @Override
    public int compareTo(Object b) {
        // Throws ClassCastException for anything that is not a ReferenceNode.
        return compareReferences((ReferenceNode) b);
    }
}
