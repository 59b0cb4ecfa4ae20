/*
 * Contract for turning a command type and read context into a session event.
 */
package com.zendeno.core.session;

import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.event.SessionEvent;

public interface CommandHandler {
   SessionEvent handle(CommandType type, ReadContext context);
}
