package com.zendeno.core.b.f.messages.inspection;

import com.zendeno.core.inspection.InspectionType;
import com.zendeno.core.heap2.PrimitiveType;

/**
 * Inspection parameters that always use DUPLICATE_PRIMITIVE_WRAPPERS, for one primitive wrapper
 * type.
 */
public class WrapperInspection extends BaseInspection {
    private PrimitiveType wrapper;

    public WrapperInspection(int probeId, PrimitiveType wrapper) {
        super(probeId, InspectionType.DUPLICATE_PRIMITIVE_WRAPPERS);
        this.wrapper = wrapper;
    }

    public PrimitiveType getWrapper() {
        return wrapper;
    }
}
