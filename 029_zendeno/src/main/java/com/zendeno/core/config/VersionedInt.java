package com.zendeno.core.config;

import com.zendeno.agent.protocol.ProtocolInput;
import com.zendeno.agent.protocol.ProtocolOutput;
import com.zendeno.agent.protocol.ProtocolSerializable;

import java.io.IOException;

public class VersionedInt implements ProtocolSerializable {

	/**
	 * Wire size of the value: 4 bytes from protocol version 61 on, otherwise 0.
	 */
	public static int sizeForVersion(int protocolVersion) {
		return protocolVersion >= 61 ? 4 : 0;
	}

	private int value;

	public VersionedInt(int value) {
		this.value = value;
	}

	public VersionedInt() {
	}

	public int getValue() {
		return value;
	}

	@Override
	public void write(ProtocolOutput out, int protocolVersion) throws IOException {
		out.writeInt(value);
	}

	/**
	 * Before version 61 nothing is read, and the value becomes 0.
	 */
	@Override
	public void read(ProtocolInput in, int protocolVersion) throws IOException {
		if(protocolVersion >= 61) {
			value = in.readInt();
		}
		else {
			value = 0;
		}
	}

}
