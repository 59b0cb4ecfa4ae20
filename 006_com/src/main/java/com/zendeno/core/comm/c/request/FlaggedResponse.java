/*
 * Response that adds one boolean to the base message id; the boolean is set at construction and
 * read through isFlagged.
 */
package com.zendeno.core.comm.c.request;

public class FlaggedResponse extends BaseMessage
{
    private boolean flagged;

    public FlaggedResponse(int messageId, boolean flagged)
    {
        super(messageId);

        this.flagged = flagged;
    }

    public boolean isFlagged()
    {
        return flagged;
    }
}
