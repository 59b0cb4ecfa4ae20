/*
 * Decodes an optional call tree node after the base payload. A flag byte of 1 means a node
 * follows; any other value leaves getRecord returning null.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.PayloadRecord;

import java.io.IOException;

public class MethodCommand extends MessagePayload
    {

    private CallTreeNode record;

    public MethodCommand()
        {
        }

    public CallTreeNode getRecord()
        {
        return record;
        }

    public void readFrom(DataReader r) throws IOException
        {
        super.readFrom(r);
        byte flag = r.readByte();
        if (flag == 1)
            {
            // The node class has to be chosen before record.readFrom runs, since that call fills
            // the node from the reader.
            if (hasExtendedRecord())
                {
                record = new PayloadRecord();
                }
            else
                {
                record = new CallTreeNode();
                }
            record.readFrom(r);
            }
        }

    /**
     * Returning true makes readFrom build a PayloadRecord instead of a plain CallTreeNode; here it
     * returns false.
     */
    protected boolean hasExtendedRecord()
        {
        return false;
        }

    public boolean isPending()
        {
        return false;
        }

    public boolean isFinal()
        {
        return false;
        }

    }
