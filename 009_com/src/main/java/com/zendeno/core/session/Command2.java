/*
 * Immutable holder for one session command: its type, command context, payload and target source
 * context, read directly by same-package session classes when a command is dispatched.
 */
package com.zendeno.core.session;

import com.zendeno.agent.command.CommandContext;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.context.SourceContext;

public class Command2 {
    final CommandType type;
    final CommandContext context;
    final Object payload;
    final SourceContext target;

    Command2(CommandType type, CommandContext context, Object payload, SourceContext target) {
        this.type = type;
        this.context = context;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public String toString() {
        return "command type: " + this.type;
    }
}
