/*
 * Reads a ProfilingSettings payload into the instance created with the object, so getPayload
 * returns the same object before and after reading. The class only reads; writeTo throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.comm.message.ProfilingSettings;

import java.io.IOException;

public class MarkerCommand extends MessagePayload {
	private ProfilingSettings payload = new ProfilingSettings();

	public ProfilingSettings getPayload() {
		return this.payload;
	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		this.payload.readFrom(reader);
	}

	public void writeTo(DataWriter writer) throws IOException {
		throw new UnsupportedOperationException();
	}
}
