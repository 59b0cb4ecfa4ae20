/*
 * Describes one named, typed field of additional data and moves it through a binary stream. write
 * emits the name, the type code, the nested flag, the extended flag and the description, in that
 * order, and read consumes the same order. read takes the extended flag only from serialization
 * version 61 and the description only from version 67. On read, the stored string becomes rawName,
 * and name becomes its alias-resolved form; write always writes name, not rawName.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.NameAliases;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Descriptor of an additional data field.
 */
public class AdditionalDataDescriptor {

	/**
	 * Integer codes 0 to 11 for field types; the shown methods encode the type through
	 * ProbeDataType codes instead.
	 */
	public static final int TYPE_BOOLEAN = 0;
	public static final int TYPE_BYTE = 1;
	public static final int TYPE_CHAR = 2;
	public static final int TYPE_DOUBLE = 3;
	public static final int TYPE_FLOAT = 4;
	public static final int TYPE_INT = 5;
	public static final int TYPE_LONG = 6;
	public static final int TYPE_SHORT = 7;
	public static final int TYPE_STRING = 8;
	public static final int TYPE_INTERNAL_9 = 9; // internal
	public static final int TYPE_INTERNAL_10 = 10; // internal
	public static final int TYPE_INTERNAL_11 = 11;    // internal

	private String rawName, name;
	private ProbeDataType dataType;
	private boolean nested;
	private boolean extended;
	private String description = "";

	/**
	 * Used only by read, which fills every field directly after construction.
	 */
	private AdditionalDataDescriptor() {}

	public AdditionalDataDescriptor(String name, ProbeDataType dataType, boolean nested, boolean extended, String description) {
		// Without a separate raw name, name and rawName get the same value.
		this(name, name, dataType, nested, extended, description);
	}

	public AdditionalDataDescriptor(String name, String rawName, ProbeDataType dataType, boolean nested, boolean extended, String description) {
		this.name = name;
		this.rawName = rawName;
		this.dataType = dataType;
		this.nested = nested;
		this.extended = extended;
		this.description = description;
	}
	
	public String getRawName() {
		return rawName;
	}

	public String getName() {
		return name;
	}

	public ProbeDataType getDataType() {
		return dataType;
	}

	public boolean isNested() {
		return nested;
	}

	public boolean isExtended() {
		return extended;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "AdditionalDataDescriptor{" +
						"name='" + name + '\'' +
						", dataType=" + dataType +
						", nested=" + nested +
						'}';
	}

	/**
	 * The field order here must match read, which has no markers to resync on.
	 */
	public void write(DataOutput dout) throws IOException {
		dout.writeUTF(name);
		dout.writeInt(dataType.getCode());
		dout.writeBoolean(nested);
		dout.writeBoolean(extended);
		dout.writeUTF(description);
	}

	public static AdditionalDataDescriptor read(DataInput din, int serializationVersion) throws IOException {
		final AdditionalDataDescriptor rv = new AdditionalDataDescriptor();

		// rawName keeps the string exactly as stored, while name is whatever NameAliases maps it
		// to.
		rv.rawName = din.readUTF();
		rv.name = NameAliases.resolveAlias(rv.rawName);
		rv.dataType = ProbeDataType.fromCode(din.readInt());
		rv.nested = din.readBoolean();
		// For older streams the fields keep their defaults: below 61 extended stays false, and
		// below 67 description stays the "" it was initialized with.
		if (serializationVersion >= 61) {
			rv.extended = din.readBoolean();
		}
		if (serializationVersion >= 67) {
			rv.description = din.readUTF();
		}
		return rv;
	}
}
