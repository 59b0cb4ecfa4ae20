/*
 * A payload whose description joins an operation label with a name, and whose name can be taken
 * once.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class OperationPayload extends BasePayloadInfo {

    private int operation;
    private String name;

    public OperationPayload(InterceptorContextImpl context, int operation, String name) {
        // The description passed to the superclass is the operation's label, looked up through
        // CassandraProbe.metaDataRef, followed directly by the name.
        super(context, CassandraProbe.metaDataRef.getOperationName(operation) + name);
        this.operation = operation;
        this.name = name;
    }

    final int getOperation() {
        return operation;
    }

    @Override
    public int getType() {
        return -36;
    }

    /**
     * Hands out the name once: the return value is read before the finally block clears the field,
     * so a first call returns the name and later calls return null.
     */
    public String takeName() {
        try {
            return name;
        } finally {
            name = null;
        }
    }
}
