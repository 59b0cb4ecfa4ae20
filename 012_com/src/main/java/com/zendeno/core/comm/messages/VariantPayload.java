/*
 * Reads an optional call-tree record whose concrete type is chosen by the subclass's isExtended
 * hook: PayloadRecord when it returns true, CallTreeNode otherwise.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.PayloadRecord;

import java.io.IOException;

public abstract class VariantPayload extends MessagePayload {
	private CallTreeNode detail;

	protected abstract boolean isExtended();

	public CallTreeNode getDetail() {
		return this.detail;
	}

	public void readFrom(final DataReader reader) throws IOException {
		super.readFrom(reader);

		// A new node is created on every read before the presence byte is checked, so getDetail is
		// non-null after readFrom even when no record follows; before the first read it is null.
		if (isExtended()) {
			this.detail = new PayloadRecord();
		} else {
			this.detail = new CallTreeNode();
		}

		if (reader.readByte() == 1) {
			this.detail.readFrom(reader);
		}
	}

	public boolean isPending() {
		return true;
	}

	public boolean isFinal() {
		return true;
	}
}
