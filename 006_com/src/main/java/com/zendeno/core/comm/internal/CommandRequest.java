/*
 * Holds one queued command: its EvalRequestType, the Message payload, the AgentComListener to
 * notify, and a numeric request id. toString prints only the type and the id, so payloads stay out
 * of log text.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.event.AgentComListener;

class CommandRequest {
    EvalRequestType commandType;
    Message stream;
    AgentComListener listener;
    int requestId;

    CommandRequest(EvalRequestType commandType, Message stream, AgentComListener listener, int requestId) {
        this.commandType = commandType;
        this.stream = stream;
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "command type: " + this.commandType + ", id: " + this.requestId;
    }
}
