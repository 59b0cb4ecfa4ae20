/*
 * Trace filter that matches records by method name. It makes two lookups in the data message's
 * method refs map and compares the method name of the second result with the stored name.
 */
package com.zendeno.frontend.view.filter;

import com.zendeno.core.comm.messages.DataMessage;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.SignedValueRecord;

import java.util.Map;

/**
 * Filter that matches traces for a specified method.
 */
public class MethodNameFilter implements TraceFilter{
    private String methodName;

    public MethodNameFilter(String methodName){
        this.methodName = methodName;
    }

    public String getMethodName(){
        return methodName;
    }

    public boolean matches(SignedValueRecord record, DataMessage data){
        Map refs = data.getMethodRefs();
        MethodRef refs1 = (MethodRef)refs.get(Long.valueOf(record.getEnd()));
        if (refs1 == null){
            return false;
        }

        // The second lookup uses the value returned by getTotalSize() on the first reference's
        // declaring class as its key; if that lookup finds nothing, the record does not match.
        refs1 = (MethodRef)refs.get(refs1.getDeclaringClassInfo().getTotalSize());
        return refs1 != null && refs1.getMethodName().equals(methodName);
    }

    public boolean equals(Object o){
        if (!(o instanceof MethodNameFilter)){
            return false;
        }
        return methodName.equals(((MethodNameFilter)o).methodName);
    }
}
