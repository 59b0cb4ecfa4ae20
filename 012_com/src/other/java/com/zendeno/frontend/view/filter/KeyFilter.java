/*
 * Trace filter that accepts a record when its end value equals the stored key; TraceRow creates
 * one from its own end value, so it matches the traces that share that row's end value.
 */
package com.zendeno.frontend.view.filter;

import com.zendeno.core.comm.messages.DataMessage;
import com.zendeno.core.model.SignedValueRecord;

/**
 * A filter that matches traces with a given end value.
 */
public class KeyFilter implements TraceFilter{
    private long key;

    public KeyFilter(long key){
        this.key = key;
    }

    public long getKey(){
        return key;
    }

    public boolean matches(SignedValueRecord record, DataMessage data){
        return record.getEnd() == key;
    }

    public boolean equals(Object o){
        if (!(o instanceof KeyFilter)){
            return false;
        }
        return key == ((KeyFilter)o).key;
    }
}
