/*
 * Answers a fixed list of grouping inspections with a message that they are not available for PHD
 * files, and hands every other grouping to the base dispatcher for the analysis it was built with.
 */
package com.zendeno.core.heapdump2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis2.InspectionDispatcher;
import com.zendeno.core.comm.c.request.grouping.GroupingRequest;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.ProfilingData;

import java.io.IOException;

class PhdInspectionFilter extends InspectionDispatcher {

    final PhdHeapSnapshot owner;

    PhdInspectionFilter(PhdHeapSnapshot owner, HeapAnalysis analyse) {
        super(analyse);
        this.owner = owner;
    }

    @Override
    public ProfilingData inspect(GroupingRequest groupingRequest) throws IOException {
        // Each listed grouping returns a result that carries only the explanatory message, without
        // running the inspection; any grouping not listed, including ones added later, falls
        // through to super.inspect.
        switch (groupingRequest.getGrouping()) {
        case ZERO_LENGTH_ARRAYS:
        case SPARSE_ARRAYS:
        case DUPLICATE_STRINGS:
        case DUPLICATE_ARRAYS:
        case NULL_FIELDS:
        case CLASS_LOADER_GROUPING:
        case DUPLICATE_PRIMITIVE_WRAPPERS:
        case HASH_MAP_DISTRIBUTION:
        case WEAKLY_REFERENCED:
        case DERIVED_INSTANCES:
            return new HeapDumpSetCollection("This inspection is not available for PHD files.");

        default:
            return super.inspect(groupingRequest);
        }
    }

}
