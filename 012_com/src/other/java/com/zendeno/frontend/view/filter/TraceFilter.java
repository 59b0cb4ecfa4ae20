package com.zendeno.frontend.view.filter;

import com.zendeno.core.comm.messages.DataMessage;
import com.zendeno.core.model.SignedValueRecord;

/**
 * A filter condition that can be applied to the call traces.
 */
public interface TraceFilter{
    /**
     * Returns whether the specified record matches the filter.
     *
     * @param record the trace to check
     * @param data   the call trace data
     * @return true if the record matches the filter
     */
    boolean matches(SignedValueRecord record, DataMessage data);
}
