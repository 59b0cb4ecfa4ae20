package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;

/**
 * An int key followed by two optional records. Each record is preceded by a presence byte, and
 * only 1 means the record follows.
 */
public class KeyedEntry implements ResponseVisitor {
	private Integer key;
	private RecordData primary;
	private RecordData secondary;

	@Override
	public void read(ProfilerDataInput sdi) throws IOException {
		key = sdi.readInt();
		// Both records are always created, so the getters never return null even when nothing was
		// read.
		primary = new RecordData();
		if (sdi.readByte() == 1) {
			primary.read(sdi, null);
		}
		secondary = new RecordData();
		if (sdi.readByte() == 1) {
			secondary.read(sdi, null);
		}
	}

	@Override
	public void write(CommMessage sdo) throws IOException {
		throw new UnsupportedOperationException();
	}

	public Integer getKey() {
		return key;
	}

	public RecordData getPrimary() {
		return primary;
	}

	public RecordData getSecondary() {
		return secondary;
	}

	@Override
	public String toString() {
		return key + ":\n" + primary.toString() + "\n";
	}

}
