package com.zendeno.core.query;

/**
 * Base of the heap walker requests; the id ties the answer to its request.
 */
public class HeapRequest {

    private final int requestID;

    public HeapRequest(int requestID) {
        this.requestID = requestID;
    }

    public int getId() {
        return requestID;
    }
}
