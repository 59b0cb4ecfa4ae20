package com.zendeno.integrations.protocol;

import com.zendeno.integrations.commands.Command;
import com.zendeno.integrations.commands.DisconnectedCommand;

/**
 * Request used to check whether the connection is still alive.
 */
public class PingRequest extends AbstractRequest {
    private static final long serialVersionUID = 3528121471032275280L;

    @Override
    public Command toCommand() {
        // A ping maps to a disconnected command with an empty message.
        return new DisconnectedCommand("");
    }
}
