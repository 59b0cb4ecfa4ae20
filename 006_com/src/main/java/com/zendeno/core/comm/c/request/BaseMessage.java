/*
 * Carries a numeric message id. Both read and write throw UnsupportedOperationException, so a
 * subclass that does not override write cannot be serialised. The id can still be changed after
 * construction through setMessageId.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class BaseMessage implements Message {
    private int messageId;

    public BaseMessage(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }
}
