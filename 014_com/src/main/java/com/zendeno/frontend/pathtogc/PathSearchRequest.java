/*
 * Immutable description of a path search: a source tree model plus at most one filter, either an
 * object reference or a field descriptor, depending on the constructor used. followWeak is set
 * only by the boolean constructor, which takes no filter.
 */
package com.zendeno.frontend.pathtogc;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.ObjectReference;

public class PathSearchRequest {
    private BaseTreeModel source;
    private FieldDescriptor typeFilter;
    private ObjectReference referenceFilter;

    private boolean followWeak;

    /**
     * No filter, and followWeak stays false.
     */
    public PathSearchRequest(BaseTreeModel source) {
        // The cast picks the ObjectReference overload, so the call is not ambiguous with the
        // FieldDescriptor one.
        this(source, (ObjectReference)null);
    }

    public PathSearchRequest(BaseTreeModel source, ObjectReference referenceFilter) {
        this.source = source;
        this.referenceFilter = referenceFilter;
    }

    public PathSearchRequest(BaseTreeModel source, FieldDescriptor typeFilter) {
        this.source = source;
        this.typeFilter = typeFilter;
    }

    public PathSearchRequest(BaseTreeModel source, boolean followWeak) {
        this(source);
        this.followWeak = followWeak;
    }

    public BaseTreeModel getSource() {
        return source;
    }

    public boolean isFollowWeak() {
        return followWeak;
    }

    public ObjectReference getReferenceFilter() {
        return referenceFilter;
    }

    public FieldDescriptor getTypeFilter() {
        return typeFilter;
    }

    public boolean isEmpty() {
        return source == null && referenceFilter == null;
    }
}
