package com.zendeno.integrations.protocol;

import com.zendeno.integrations.commands.Command;

import java.io.Serializable;

/**
 * Base of requests sent as serialized objects; each subclass turns itself into a command.
 */
public abstract class AbstractRequest implements Serializable {
    
    /**
     * Changing this breaks deserialization of requests written with the current value.
     */
    private static final long serialVersionUID = -8224422291121890463L;

    /**
     * Maps this request to a command.
     *
     * @return a {@link Command}
     */
    public abstract Command toCommand();
}
