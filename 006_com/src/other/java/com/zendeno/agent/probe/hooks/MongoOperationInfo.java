/*
 * Payload record for one MongoDB operation. The constructor prefixes the statement with the
 * operation name that MongoDbProbe's shared metadata gives for the type. It also keeps a separate
 * pending text for the event description.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class MongoOperationInfo extends BasePayloadInfo {
    private int type;
    private String pendingStatement;

    public MongoOperationInfo(InterceptorContextImpl contextImpl, int type, String statement, String pending) {
        super(contextImpl, MongoDbProbe.sharedMetaData.getOperationName(type) + statement);
        this.type = type;
        this.pendingStatement = pending;
    }

    final int typeCode() {
        return type;
    }

    @Override
    public int getType() {
        return -35;
    }

    /**
     * Returns the pending text and clears it in the finally block, so any later call yields null.
     */
    public String takeStatement() {
        try {
            return pendingStatement;
        } finally {
            pendingStatement = null;
        }
    }

}
