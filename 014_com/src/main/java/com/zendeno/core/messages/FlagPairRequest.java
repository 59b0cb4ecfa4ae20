/*
 * Pairs a request id with inclusive and recursive flags, both fixed at construction. Like its
 * BaseRequest parent, it cannot be read or written.
 */
package com.zendeno.core.messages;

public class FlagPairRequest extends BaseRequest {
    private final boolean inclusive;
    private final boolean recursive;

    public FlagPairRequest(int id, boolean inclusive, boolean recursive) {
        super(id);
        this.inclusive = inclusive;
        this.recursive = recursive;
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
