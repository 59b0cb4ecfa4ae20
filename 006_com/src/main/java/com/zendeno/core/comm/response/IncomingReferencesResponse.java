package com.zendeno.core.comm.response;

import java.util.ArrayList;

/**
 * Cumulated incoming references of an object set.
 */
public class IncomingReferencesResponse extends ReferenceListResponse {

    public IncomingReferencesResponse(ArrayList rows) {
        super(rows);
    }
}
