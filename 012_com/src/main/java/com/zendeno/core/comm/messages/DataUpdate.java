/*
 * Reads an optional ClassNode, resolved with the class map supplied at construction, and leaves
 * the reference null when the stream carries none.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassNode;
import com.zendeno.core.model.Node;

import java.io.IOException;
import java.util.Map;

public class DataUpdate extends MessagePayload {
	private ClassNode reference;
	private Map<Long, ClassInfo> classes;

	public DataUpdate(final Map<Long, ClassInfo> map) {
		this.classes = map;
	}

	public ClassNode getReference() {
		return this.reference;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		if (reader.readByte() == 1) {
			// The cast expects Node.read to return a ClassNode here; any other node type throws
			// ClassCastException.
			this.reference = (ClassNode) Node.read(reader, this.classes);
		} else {
			this.reference = null;
		}
	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}
}
