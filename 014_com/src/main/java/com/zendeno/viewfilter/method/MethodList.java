/*
 * Collection of plain MethodSignature elements, created bare when settings are read.
 */
package com.zendeno.viewfilter.method;

public class MethodList extends MethodCollection<MethodSignature> {

    @Override
    public MethodSignature createMethod() {
        return new MethodSignature();
    }

}
