/*
 * Reads a boolean flag and a count-prefixed list of int-keyed names into a map that keeps
 * insertion order. The class only reads; writeTo throws UnsupportedOperationException.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.MessagePayload;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class SessionCommand extends MessagePayload {
	private boolean flag;
	private Map<Integer, String> names = new LinkedHashMap<Integer, String>();

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}

	public boolean isFlagged() {
		return this.flag;
	}

	public Map<Integer, String> getNames() {
		return this.names;
	}

	public void readFrom(final DataReader reader) throws IOException {
		super.readFrom(reader);
		this.flag = reader.readBoolean();
		// The count is not validated: zero or any negative value simply reads no entries.
		final int count = reader.readInt();

		for (int i = 0; i < count; ++i) {
			final int key = reader.readInt();
			final String name = reader.readUTF();
			// A repeated key overwrites the earlier name but keeps that key's original position in
			// the LinkedHashMap iteration order.
			this.names.put(_Integer.valueOf(key), name);
		}

	}

	public void writeTo(DataWriter writer) throws IOException {
		throw new UnsupportedOperationException();
	}
}
