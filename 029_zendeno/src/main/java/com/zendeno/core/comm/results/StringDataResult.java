package com.zendeno.core.comm.results;

import com.zendeno.core.data.FailedData;

/**
 * The text of a string object of the heap dump.
 */
public class StringDataResult extends FailedData {
    private String text;

    public StringDataResult(String text) {
        this.text = text;
    }

    public StringDataResult(Throwable error) {
        super(error);
    }

    public String getText() {
        return text;
    }
}
