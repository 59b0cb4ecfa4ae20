package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.model.PayloadRecord;

import java.io.IOException;

/**
 * A message that carries a call tree. After the payload header comes a presence byte; only when it
 * is 1 does the root node follow, so getRootNode returns null for a message without a tree.
 * Subclasses read their own fields after calling super.readFrom.
 */
public abstract class TreeMessage extends MessagePayload {
	private CallTreeNode rootNode;

	public CallTreeNode getRootNode() {
		return this.rootNode;
	}

	/**
	 * When true the root is read as a PayloadRecord, a node that also carries payload annotations.
	 */
	protected boolean isRootAvailable() {
		return false;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);

		if (reader.readByte() == 1) {
			if (isRootAvailable()) {
				this.rootNode = new PayloadRecord();
			} else {
				this.rootNode = new CallTreeNode();
			}
			this.rootNode.readFrom(reader);
		}
	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}
}
