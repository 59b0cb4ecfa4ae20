/*
 * Result holding a reference path of frame references, an enabled flag, or a failure cause.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.ReferencePath;
import com.zendeno.core.heap2.FrameRef2;

public class ValueResult extends FailedData {

    private ReferencePath<FrameRef2> result;

    private boolean enabled;


    public ValueResult(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Only this constructor sets a path; the others leave result null, and this one leaves enabled
     * false.
     */
    public ValueResult(ReferencePath<FrameRef2> result) {
        this.result = result;
    }


    public ValueResult(Throwable cause) {
        super(cause);
    }


    public boolean isEnabled() {
        return enabled;
    }


    public ReferencePath<FrameRef2> getResult() {
        return result;
    }
}
