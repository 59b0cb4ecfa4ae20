/*
 * Trace filter that accepts a record when the method reference stored under the record's end value
 * in the data message's method refs map belongs to the target class.
 */
package com.zendeno.frontend.view.filter;

import com.zendeno.core.comm.messages.DataMessage;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.SignedValueRecord;

/**
 * A filter that matches traces for a given class.
 */
public class ClassFilter implements TraceFilter{
    private ClassInfo target;

    public ClassFilter(ClassInfo target){
        this.target = target;
    }

    public ClassInfo getTarget(){
        return target;
    }

    public boolean matches(SignedValueRecord record, DataMessage data){
        // A record with no entry under its end value does not match; the class check uses
        // ClassInfo.equals.
        MethodRef refs = (MethodRef)data.getMethodRefs().get(Long.valueOf(record.getEnd()));
        return refs != null && refs.getDeclaringClassInfo().equals(target);
    }

    public boolean equals(Object o){
        if (!(o instanceof ClassFilter)){
            return false;
        }
        return target.equals(((ClassFilter)o).target);
    }
}
