/*
 * Lists the eight Java primitive types. Each one carries its boxed class name, its keyword, a
 * numeric type code and the HeapItemType used for arrays of that primitive. toString returns the
 * boxed name.
 */
package com.zendeno.core.model;

public enum PrimitiveType {
	BOOLEAN("Boolean", "boolean", 4, HeapItemType.BOOLEAN_ARRAY), BYTE("Byte", "byte", 8, HeapItemType.BYTE_ARRAY), CHAR(
			"Character", "char", 5, HeapItemType.CHAR_ARRAY), DOUBLE("Double", "double", 7,
			HeapItemType.DOUBLE_ARRAY), FLOAT("Float", "float", 6, HeapItemType.FLOAT_ARRAY), INT("Integer", "int", 10,
			HeapItemType.INT_ARRAY), LONG("Long", "long", 11, HeapItemType.LONG_ARRAY), SHORT("Short", "short", 9,
			HeapItemType.SHORT_ARRAY);

	private PrimitiveType(String displayName, String primitiveName, int typeCode, HeapItemType arrayType) {
		this.displayName = displayName;
		this.primitiveName = primitiveName;
		this.typeCode = typeCode;
		this.arrayType = arrayType;
	}

	private String displayName;
	private String primitiveName;
	/**
	 * The code is stored exactly as each constant gives it, and the codes do not follow
	 * declaration order (for example, INT is 10 and LONG is 11).
	 */
	private int typeCode;
	private HeapItemType arrayType;

	public String getDisplayName() {
		return displayName;
	}

	public String getPrimitiveName() {
		return primitiveName;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public HeapItemType getArrayType() {
		return arrayType;
	}

	/**
	 * The boxed name is printed rather than the keyword, so INT prints as "Integer" and not "int".
	 */
	@Override
	public String toString() {
		return displayName;
	}
}
