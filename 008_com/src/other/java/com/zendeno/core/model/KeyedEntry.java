/*
 * Reads an int key and then two optional call-tree payloads, each preceded by a presence byte: 1
 * means the payload follows, any other value leaves an empty CallTreeData in place. Writing is
 * unsupported, and toString shows only the key and primary payload.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;

public class KeyedEntry implements ResponseVisitor {
	private Integer key;
	private CallTreeData primary;
	private CallTreeData secondary;

	@Override
	public void read(ProfilerDataInput sdi) throws IOException {
		key = sdi.readInt();
		primary = new CallTreeData();
		if (sdi.readByte() == 1) {
			primary.readFrom(sdi, null);
		}
		secondary = new CallTreeData();
		if (sdi.readByte() == 1) {
			secondary.readFrom(sdi, null);
		}
	}

	@Override
	public void write(CommMessage sdo) throws IOException {
		throw new UnsupportedOperationException();
	}

	public Integer getKey() {
		return key;
	}

	public CallTreeData getPrimary() {
		return primary;
	}

	public CallTreeData getSecondary() {
		return secondary;
	}

	@Override
	public String toString() {
		return key + ":\n" + primary.toString() + "\n";
	}

}
