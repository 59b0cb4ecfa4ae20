package com.zendeno.core.comm.response;

import java.util.ArrayList;

/**
 * Cumulated outgoing references of an object set.
 */
public class OutgoingReferencesResponse extends ReferenceListResponse {

    public OutgoingReferencesResponse(ArrayList rows) {
        super(rows);
    }
}
