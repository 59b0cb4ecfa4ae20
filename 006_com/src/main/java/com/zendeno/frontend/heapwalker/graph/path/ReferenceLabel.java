/*
 * Pairs an edge's display text with the reference it came from; ReferenceGraph keys these by edge.
 */
package com.zendeno.frontend.heapwalker.graph.path;

import com.zendeno.core.model.ReferenceEntry;

class ReferenceLabel {
    String label;
    ReferenceEntry reference;

    ReferenceLabel(String label, ReferenceEntry reference) {
        this.label = label;
        this.reference = reference;
    }
}
