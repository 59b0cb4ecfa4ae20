/*
 * Reads an optional Node after the base payload, resolving it against the class map given to the
 * constructor. The enabled flag is set only through setEnabled and is never read from the stream.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.Node;

import java.io.IOException;
import java.util.Map;

public class ContextCommand extends MessagePayload {
	private Node entry;
	private Map<Long, ClassInfo> classes;
	private boolean enabled = false;

	public ContextCommand(final Map<Long, ClassInfo> map) {
		this.classes = map;
	}

	public Node getEntry() {
		return this.entry;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		// A leading byte of 1 means a node follows; any other value sets entry to null, so
		// getEntry can return null after a read.
		if (reader.readByte() == 1) {
			this.entry = Node.read(reader, this.classes);
		} else {
			this.entry = null;
		}
	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}
}
