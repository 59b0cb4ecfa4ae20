package com.zendeno.agent.probe.servlet.request;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * The timed payload of one servlet request; its description is the request's URI or the name a
 * resolver script gave it.
 */
public class RequestSegment extends BasePayloadInfo {
    public RequestSegment(Object descriptor) {
        super(descriptor);
    }
}
