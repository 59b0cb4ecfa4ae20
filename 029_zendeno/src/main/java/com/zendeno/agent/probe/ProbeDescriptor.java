/*
 * Describes one node by an int id with a mutable name and flag; equality and hashing use only the
 * id. Names are serialized through writeLimited, which cuts them to a static length limit shared
 * by all descriptors. Four shared sentinel descriptors use the reserved negative ids.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.util.JavaVersion;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.io.UTFDataFormatException;

public final class ProbeDescriptor implements Serializable {

	public static final int DEFAULT_STRING_LIMIT = 8192;
	/**
	 * Static, so setStringLimit changes the limit for every descriptor written afterwards.
	 */
	private static int stringLimit = DEFAULT_STRING_LIMIT;

	/**
	 * 65535 is the largest encoded byte length DataOutput.writeUTF accepts.
	 */
	public static final int MAX_STRING_LIMIT = 65535;
	private static int longStringLimit = MAX_STRING_LIMIT;

	/**
	 * The negative ids -1 to -4 are reserved for the shared sentinel nodes below.
	 */
	public static final int CONSOLIDATED_ID = -1;
	private static final int JUMP_ID = -2;
	private static final int NULL_ID = -3;
	private static final int DEFAULT_ID = -4;

	public static final ProbeDescriptor CONSOLIDATED_NODE = new ProbeDescriptor(CONSOLIDATED_ID, "[Consolidated entries]");
	public static final ProbeDescriptor JUMP_NODE = new ProbeDescriptor(JUMP_ID, "[Jump]");
	public static final ProbeDescriptor NULL_NODE = new ProbeDescriptor(NULL_ID, "<null>");
	/**
	 * The descriptor of the empty payload added for a probe that recorded nothing at a node.
	 */
	public static final ProbeDescriptor DEFAULT = new ProbeDescriptor(DEFAULT_ID, "");

	private int id;
	private String name;
	private boolean flag;

	public ProbeDescriptor(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final ProbeDescriptor that = (ProbeDescriptor) o;

		// Name and flag are ignored: two descriptors with the same id are equal whatever their
		// names.
		return id == that.id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public void write(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(id);
		writeLimited(dataOutput, name, false);
	}

	public static void writeLimited(DataOutput dataOutput, String name, boolean useLongStringLimit) throws IOException {
		// A null name is written as the text "<null>", the same text NULL_NODE carries.
		if (name == null) {
			name = "<null>";
		}
		try {
			int limit = useLongStringLimit ? longStringLimit : stringLimit;
			// The limit counts chars while writeUTF counts encoded bytes, so 30000 chars that each
			// need 3 bytes fit the long limit yet exceed 65535 bytes and land in the catch below.
			if (name.length() > limit) {
				dataOutput.writeUTF(name.substring(0, limit));
			}
			else {
				dataOutput.writeUTF(name);
			}
		}
		catch (UTFDataFormatException e) {
			dataOutput.writeUTF(JavaVersion.truncateUtf8(name));
		}
	}

	@Override
	public String toString() {
		return name;
	}

	public static int getStringLimit() {
		return stringLimit;
	}

	public static void setStringLimit(int stringLimit) {
		// Values above MAX_STRING_LIMIT are clamped: 100000 becomes 65535.
		if (stringLimit > MAX_STRING_LIMIT) {
			ProbeDescriptor.stringLimit = MAX_STRING_LIMIT;
		}
		else {
			ProbeDescriptor.stringLimit = stringLimit;
		}
	}

	public int getLength() {
		return name == null ? 0 : name.length();
	}

	public static String toSafeString(Object o) {
		try {
			// A null argument also lands in the catch and yields the placeholder.
			return o.toString();
		}
		catch (Throwable e) {
			return "[exception in toString()]";
		}
	}

	public static Object nameOf(Object obj) {
		if (obj instanceof ProbeDescriptor) {
			return ((ProbeDescriptor) obj).getName();
		}
		else {
			return obj;
		}
	}
}
