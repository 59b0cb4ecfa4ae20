/*
 * Message that holds a SortOrder target only in memory: the constructor hands the id to Message
 * and keeps the target, getTarget returns it, and readFrom and writeTo both throw
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.SortOrder;

import java.io.IOException;

public class ProfileTargetMessage extends Message {
    private SortOrder target;

    public ProfileTargetMessage(int messageId,SortOrder target) {
        super(messageId);
		this.target = target;
	}

	@Override
	public void readFrom(DataReader in) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeTo(DataWriter out) throws IOException {
		throw new UnsupportedOperationException();
	}

	public SortOrder getTarget() {
		return target;
	}
}
