/*
 * Reads a success flag and then a UTF string after the shared header. Before readFrom runs,
 * success reports true and the message is null, because readFrom is the only place either value
 * changes.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;

import java.io.IOException;

public class MessageResponse extends BaseResponse {
    private boolean success = true;
    private String message;

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        success = reader.readBoolean();
        message = reader.readUTF();
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isComposite() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
