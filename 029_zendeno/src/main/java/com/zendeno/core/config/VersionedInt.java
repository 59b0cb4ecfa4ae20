/*
 * Carries one int whose read depends on protocol version: from 61 on it is read from the stream,
 * and below that it becomes zero. This matches sizeForVersion giving 4 or 0 bytes, while write
 * emits four bytes whatever the version.
 */
package com.zendeno.core.config;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;

public class VersionedInt implements ProfileSerializable {

	public static int sizeForVersion(int protocolVersion) {
		return protocolVersion >= 61 ? 4 : 0;
	}

	private int value;

	public VersionedInt(int value) {
		this.value = value;
	}

	/**
	 * Leaves value at zero until read fills it in.
	 */
	public VersionedInt() {
	}

	public int getValue() {
		return value;
	}

	@Override
	public void write(AgentDataOutput out, int protocolVersion) throws IOException {
		out.writeInt(value);
	}

	@Override
	public void read(DataReader in, int protocolVersion) throws IOException {
		if(protocolVersion >= 61) {
			value = in.readInt();
		}
		else {
			value = 0;
		}
	}

}
