/*
 * Holds the starting point of a path-to-root search: a heap object plus, optionally, the reference
 * that led to it, a reference kind, or a flag marking a class root. forNode maps a selected tree
 * or graph node to such a value, choosing which fields to fill from the node's type, and returns
 * null for any other node. Callers read the fields through the getters, and isEmpty tells whether
 * neither an instance nor a reference kind is set.
 */
package com.zendeno.frontend.gcroot;

import com.zendeno.core.heapdump.GcRootType;
import com.zendeno.core.heapdump.HeapObject;
import com.zendeno.core.heapdump.ReferenceInfo;
import com.zendeno.core.heapdump.ReferenceKind;
import com.zendeno.frontend.views.heapwalker.panels.references.graph.GraphNode;
import com.zendeno.frontend.views.heapwalker.panels.references.roots.ClassRootNode;
import com.zendeno.frontend.views.heapwalker.panels.references.tree.InstanceNode;
import com.zendeno.frontend.views.heapwalker.panels.references.tree.InstanceReferenceNode;
import com.zendeno.frontend.views.heapwalker.panels.references.tree.ReferenceEntryNode;

import javax.swing.tree.TreeNode;

public class GcRootPath {
    private HeapObject instance;
    private ReferenceInfo referenceInfo;
    private ReferenceKind referenceKind;
    private boolean classRoot;

    public static GcRootPath forNode(TreeNode node) {
        GcRootPath result;
        switch (node) {
            case InstanceReferenceNode v:
                HeapObject instance = v.getInstance();
                // A reference that is itself a GC root of a known type drops the instance, so the
                // path rests on the reference info alone; an UNKNOWN root type keeps the instance.
                if (v.getReferenceInfo().isGcRoot() && v.getReferenceInfo().getGcRootType() != GcRootType.UNKNOWN) {
                    instance = null;
                }
                result = new GcRootPath(instance, v.getReferenceInfo());
                break;
            case GraphNode v:
                result = new GcRootPath(v.getInstance());
                break;
            case ReferenceEntryNode v:
                result = new GcRootPath(v.getTargetInstance(), v.getReferenceInfo());
                break;
            case ClassRootNode v:
                // The parent is cast to InstanceNode, so this case needs the class root node to
                // sit under an instance node; any other parent throws ClassCastException.
                result = new GcRootPath(((InstanceNode)v.getParent()).getInstance(), true);
                break;
            default:
                result = null;
        }
        return result;
    }

    public GcRootPath(HeapObject instance) {
        // The cast selects the ReferenceKind overload, since a bare null would match both the
        // ReferenceKind and the ReferenceInfo constructors.
        this(instance, (ReferenceKind)null);
    }

    public GcRootPath(HeapObject instance, ReferenceKind referenceKind) {
        this.instance = instance;
        this.referenceKind = referenceKind;
    }

    public GcRootPath(HeapObject instance, ReferenceInfo referenceInfo) {
        this.instance = instance;
        this.referenceInfo = referenceInfo;
    }

    public GcRootPath(HeapObject instance, boolean classRoot) {
        this(instance);
        this.classRoot = classRoot;
    }

    public HeapObject getInstance() {
        return instance;
    }

    public boolean isClassRoot() {
        return classRoot;
    }

    public ReferenceKind getReferenceKind() {
        return referenceKind;
    }

    public ReferenceInfo getReferenceInfo() {
        return referenceInfo;
    }

    /**
     * Only instance and referenceKind are checked: a known-type GC root reference from forNode,
     * with a null instance and no kind, counts as empty even though it carries reference info.
     */
    public boolean isEmpty() {
        return instance == null && referenceKind == null;
    }
}
