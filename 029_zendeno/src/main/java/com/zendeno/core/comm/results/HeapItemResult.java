package com.zendeno.core.comm.results;

import com.zendeno.core.data.FailedData;

import java.util.List;

/**
 * The field or element values of a single heap item.
 */
public class HeapItemResult extends FailedData {
    private List<Object> values;

    public HeapItemResult(List<Object> values) {
        this.values = values;
    }

    public HeapItemResult(Throwable error) {
        super(error);
    }

    public List<Object> getValues() {
        return values;
    }
}
