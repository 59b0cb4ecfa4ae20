package com.zendeno.core.comm.requests.heap;

/**
 * Asks for the objects directly dominated by one object, named by its heap item id.
 */
public class DominatedSuccessorsRequest extends SingleItemRequest {

    public DominatedSuccessorsRequest(long id) {
        super(id);
    }
}
