/*
 * A role and a text forming one model instruction entry. On the wire the role is a one-byte code
 * and the text an additional-data pool id, written by writeTo and resolved back to text by the
 * reading constructor.
 */
package com.zendeno.agent.probe.event;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.recording.PoolIdProvider;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ModelMessage {

	/**
	 * Marker byte written before each message inside a MODEL_INSTRUCTIONS value.
	 */
	public static final int TYPE_CODE = 1;

	private final MessageRole role;
	private String text;

	public ModelMessage(DataInput dis, NodeRegistry pool, int agentVersion) throws IOException {
		// A code with no matching role gives null, the fastutil map's default return value.
		role = MessageRole.codeIndex.get(dis.readByte());
		text = pool.getFromAdditionalDataPool(dis.readInt());
	}

	public ModelMessage(MessageRole role, String text) {
		this.role = role;
		this.text = text;
	}

	public MessageRole getRole() {
		return role;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void writeTo(DataOutput dos, PoolIdProvider poolIdProvider) throws IOException {
		dos.writeByte(role.code);
		dos.writeInt(poolIdProvider.getAdditionalDataPoolId(text));
	}

	@Override
	public String toString() {
		return "ModelMessage{" +
				"type=" + role +
				", text='" + text + '\'' +
				'}';
	}

	public enum MessageRole {
		OTHER(0),
		USER(1),
		ASSISTANT(2),
		SYSTEM(3),
		TOOL(4),
		TEXT(5);

		private final int code;
		private static final Int2ObjectMap<MessageRole> codeIndex;
		static {
			MessageRole[] ts = values();
			codeIndex = new Int2ObjectOpenHashMap<>(ts.length);
			for (MessageRole t : ts) {
				codeIndex.put(t.code, t);
			}
		}

		MessageRole(int code) {
			this.code = code;
		}
	}

}
