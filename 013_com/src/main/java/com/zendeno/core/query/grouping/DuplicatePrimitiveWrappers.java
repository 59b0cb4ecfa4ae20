/*
 * Requests a grouping of duplicate primitive wrapper objects, with the type fixed to
 * DUPLICATE_PRIMITIVE_WRAPPERS and with options that tune the search.
 */
package com.zendeno.core.query.grouping;

import com.zendeno.core.dump.grouping.GroupingType;
import com.zendeno.core.heap.DuplicateWrapperOptions;

public class DuplicatePrimitiveWrappers extends GroupingParameters {

    private DuplicateWrapperOptions options;

    public DuplicatePrimitiveWrappers(int requestID, DuplicateWrapperOptions options) {
        super(requestID, GroupingType.DUPLICATE_PRIMITIVE_WRAPPERS);
        this.options = options;
    }

    public DuplicateWrapperOptions getOptions() {
        return options;
    }
}
