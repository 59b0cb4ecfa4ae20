package com.zendeno.core.comm.message;

/**
 * A command that carries the id of the object it applies to.
 */
public abstract class IdentifiedCommand {
    private final long id;

    protected IdentifiedCommand(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
