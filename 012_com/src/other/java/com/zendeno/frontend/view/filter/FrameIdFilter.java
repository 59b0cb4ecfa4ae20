/*
 * Trace filter that accepts a record only when its start value equals the stored frame id; two
 * such filters are equal when their ids are equal.
 */
package com.zendeno.frontend.view.filter;

import com.zendeno.core.comm.messages.DataMessage;
import com.zendeno.core.model.SignedValueRecord;

/**
 * A filter that matches traces by frame identifier.
 */
public class FrameIdFilter implements TraceFilter{
    private long frameId;

    public FrameIdFilter(long frameId){
        this.frameId = frameId;
    }

    public long getFrameId(){
        return frameId;
    }

    public boolean matches(SignedValueRecord record, DataMessage data){
        // The data message is not consulted; for example, a filter built with 7 matches every
        // record whose getStart() returns 7.
        return record.getStart() == frameId;
    }

    public boolean equals(Object o){
        if (!(o instanceof FrameIdFilter)){
            return false;
        }
        return frameId == ((FrameIdFilter)o).frameId;
    }
}
