/*
 * Response that pairs the base message id with a long timestamp, set once and read back through
 * getTimestamp.
 */
package com.zendeno.core.comm.c.request;

public class TimestampResponse extends BaseMessage
{
    private long timestamp;

    public TimestampResponse(int messageId, long timestamp)
    {
        super(messageId);

        this.timestamp = timestamp;
    }

    public long getTimestamp()
    {
        return timestamp;
    }
}
