/*
 * Extends a FrameRef2 with a HeapItem source. The copying constructor clones another reference's
 * fields and attaches a source, while the other constructors leave it null until setSource is
 * called.
 */
package com.zendeno.core.heap2;

public class AnnotatedReference extends FrameRef2 {

    private HeapItem source;

    public AnnotatedReference(HeapItem node, ReferenceType type, int count) {
        super(node, type, count);
    }

    public AnnotatedReference(ReferenceType type, long startHi, long endHi, int value, HeapItem parentRef) {
        super(type, startHi, endHi, value, parentRef);
    }

    public AnnotatedReference(FrameRef2 ref, HeapItem source) {
        super(ref.getStyleSource(), ref.getStartTime(), ref.getEndTime(), ref.getDepth(), ref.getParentRef());
        this.source = source;
    }

    public void setSource(HeapItem source) {
        this.source = source;
    }

    public HeapItem getSource() {
        return source;
    }
}
