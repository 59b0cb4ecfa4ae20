package com.zendeno.core.events;

public enum ItemType
{
	/**
	 * Tags must run 1..11 in declaration order, because fromTag indexes values() by tag - 1 and
	 * the range checks compare tags.
	 */
	CLASS(1, "java.lang.Class", true, 0, '\0'),
	INSTANCE(2, "instance", false, 0, '\0'),
	OBJECT_ARRAY(3, "<class>[]", false, 0, '\0'),
	BOOLEAN_ARRAY(4, "boolean[]", true, 1, 'Z'),
	BYTE_ARRAY(5, "byte[]", true, 1, 'B'),
	CHAR_ARRAY(6, "char[]", true, 2, 'C'),
	SHORT_ARRAY(7, "short[]", true, 2, 'S'),
	INT_ARRAY(8, "int[]", true, 4, 'I'),
	LONG_ARRAY(9, "long[]", true, 8, 'J'),
	FLOAT_ARRAY(10, "float[]", true, 4, 'F'),
	DOUBLE_ARRAY(11, "double[]", true, 8, 'D');
	/**
	 * Indexed by tag - 1; an unknown tag throws ArrayIndexOutOfBoundsException.
	 */
	private static ItemType[] TYPES_BY_TAG = values();

	public static ItemType fromTag(int tag)
	{
		return TYPES_BY_TAG[tag - 1];
	}

	public static ItemType fromSignature(char signature)
	{
		// Searching for '\0' returns CLASS, the first constant with that signature.
		for (ItemType itemType : TYPES_BY_TAG)
		{
			if (itemType.getSignature() == signature)
			{
				return itemType;
			}
		}
		return null;
	}

	private int tag;
	private String typeName;
	private boolean primitiveFlag;
	private int elementSize;
	private final char signature;

	ItemType(int tag, String typeName, boolean primitiveFlag, int elementSize, char signature)
	{
		this.tag = tag;
		this.typeName = typeName;
		this.primitiveFlag = primitiveFlag;
		this.elementSize = elementSize;
		this.signature = signature;
	}

	public int getTag()
	{
		return tag;
	}

	public String getTypeName()
	{
		return typeName;
	}

	public boolean isPrimitiveLike()
	{
		return primitiveFlag;
	}

	public boolean isPrimitiveArray()
	{
		// Relies on every primitive array being declared after BOOLEAN_ARRAY.
		return tag >= ItemType.BOOLEAN_ARRAY.getTag();
	}

	/**
	 * @return true, if the type is an array, either an object array or one of the primitive arrays "char[]", "int[]", etc.
	 */
	public boolean isArray()
	{
		// OBJECT_ARRAY and every constant declared after it count as arrays.
		return tag >= ItemType.OBJECT_ARRAY.getTag();
	}

	/**
	 * @return the size of an element of this type. For CLASS, INSTANCE, and OBJECT_ARRAY, it is 0, for all primitive arrays the size in bytes of each element
	 */
	public int getElementSize()
	{
		return elementSize;
	}

	public char getSignature()
	{
		return signature;
	}

	public static boolean isArrayType(ItemType type)
	{
		return type != null && type.isArray();
	}

	public boolean isByteOrChar()
	{
		return this == BYTE_ARRAY || this == CHAR_ARRAY;
	}
}
