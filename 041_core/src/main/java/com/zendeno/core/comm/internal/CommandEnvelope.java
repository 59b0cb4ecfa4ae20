/*
 * Bundles an outgoing command's CommandType, Request payload and integer id; toString shows the
 * type and id but not the payload.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.Request;
import com.zendeno.core.comm.CommandType;

//wraps a command with its type and id
class CommandEnvelope {

    CommandType type;

    Request payload;
    int id;

    CommandEnvelope(CommandType type, Request payload, int id) {
        this.type = type;
        this.payload = payload;
        this.id = id;
    }

    @Override
    public String toString() {
        return "command type: " + type + ", id: " + id;
    }

}
