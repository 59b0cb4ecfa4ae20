/*
 * Payload that also holds an elapsed time, and writes a header (type as a short, description as
 * modified UTF-8) and per-snapshot records (count as an int, time for a code index as a long).
 */
package com.zendeno.agent;

import java.io.DataOutputStream;
import java.io.IOException;

public class TimedSamplePayload extends TypedPayloadInfo {
	private long elapsed;

	public TimedSamplePayload(BasePayloadInfo p) {
		super(p);
	}
	
	public TimedSamplePayload() {
	}

	public long getElapsed() {
		return elapsed;
	}
	
	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public void writeHeader(DataOutputStream dataOut) throws IOException {
		dataOut.writeShort(payloadType);
		dataOut.writeUTF(description);
	}
	
	public void writeSnapshot(DataOutputStream dataOut, int codeIndex) throws IOException {
		dataOut.writeInt(count);
		dataOut.writeLong(getTime(codeIndex));
	}
}
