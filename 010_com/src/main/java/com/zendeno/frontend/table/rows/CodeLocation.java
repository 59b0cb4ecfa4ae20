/*
 * Supplies the class, method, signature and descriptor that the show-source and show-bytecode
 * actions pass on to the code navigator.
 */
package com.zendeno.frontend.table.rows;

import com.zendeno.model.CodeDescriptor;

public interface CodeLocation
{

    public abstract String getClassName();

    public abstract String getMethodName();

    public abstract String getMethodSignature();

    public abstract CodeDescriptor getDescriptor();
}
