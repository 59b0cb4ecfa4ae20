/*
 * Inspection fixed to the DUPLICATE_PRIMITIVE_WRAPPERS grouping that records, next to the probe
 * id, which primitive type's wrappers it concerns.
 */
package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap2.PrimitiveType;

public class WrapperInspection extends BaseInspection {
    private PrimitiveType wrapper;

    public WrapperInspection(int probeId, PrimitiveType wrapper) {
        super(probeId, GroupingType.DUPLICATE_PRIMITIVE_WRAPPERS);
        this.wrapper = wrapper;
    }

    public PrimitiveType getWrapper() {
        return wrapper;
    }
}
