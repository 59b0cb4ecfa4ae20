/*
 * Response that carries a boxed Long, which may be null, plus enabled and recursive flags. write
 * falls through to BaseMessage and throws.
 */
package com.zendeno.core.comm.c.request;

public class OptionalLongResponse extends BaseMessage {
    private Long value;
    private boolean enabled;
    private boolean recursive;

    public OptionalLongResponse(int messageId, Long value, boolean enabled, boolean recursive) {
        super(messageId);
        this.value = value;
        this.enabled = enabled;
        this.recursive = recursive;
    }

    public Long getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
