/*
 * Context command that reads an enabled flag and a count after the base fields, and reports itself
 * as neither pending nor final.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;

import java.io.IOException;
import java.util.Map;

public class StatusMessage extends ContextCommand {
	private boolean enabled = false;
	
	private int count;
	
	public StatusMessage(Map<Long, com.zendeno.core.model.ClassInfo> classmap) {
		super(classmap);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public int getCount() {
		return this.count;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		
		// Fields are read in stream order: base data first, then the flag, then the count.
		this.enabled = reader.readBoolean();
		
		this.count = reader.readInt();
	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}
}
