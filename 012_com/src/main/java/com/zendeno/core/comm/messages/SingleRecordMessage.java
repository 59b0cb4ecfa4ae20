/*
 * Reads an optional CallTreeNode after the base payload into a node that is created with the
 * object.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.CallTreeNode;

import java.io.IOException;

public abstract class SingleRecordMessage extends MessagePayload {
	public CallTreeNode getRecord() {
		return this.record;
	}

	public void readFrom(final DataReader reader) throws IOException {
		super.readFrom(reader);
		// Without a leading 1 nothing is read, so getRecord returns a freshly constructed node
		// rather than null.
		if (reader.readByte() == 1) {
			this.record.readFrom(reader);
		}
	}

	private CallTreeNode record = new CallTreeNode();;
}
