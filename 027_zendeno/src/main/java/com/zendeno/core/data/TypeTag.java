package com.zendeno.core.data;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

/**
 * Types of heap dump entries.
 */
public final class TypeTag extends Enum_<TypeTag> {
    public static final TypeTag CONCRETE_CLASS = new TypeTag("CONCRETE_CLASS",0,1, "java.lang.Class", true);
    public static final TypeTag INSTANCE_OF_CLASS = new TypeTag("INSTANCE_OF_CLASS",1,2, "instance", false);
    public static final TypeTag OBJECT_ARRAY = new TypeTag("OBJECT_ARRAY",2,3, "<class>[]", false);
    public static final TypeTag BOOLEAN_ARRAY = new TypeTag("BOOLEAN_ARRAY",3,4, "boolean[]", true);
    public static final TypeTag BYTE_ARRAY = new TypeTag("BYTE_ARRAY",4,5, "byte[]", true);
    public static final TypeTag CHAR_ARRAY = new TypeTag("CHAR_ARRAY",5,6, "char[]", true);
    public static final TypeTag SHORT_ARRAY = new TypeTag("SHORT_ARRAY",6,7, "short[]", true);
    public static final TypeTag INT_ARRAY = new TypeTag("INT_ARRAY",7,8, "int[]", true);
    public static final TypeTag LONG_ARRAY = new TypeTag("LONG_ARRAY",8,9, "long[]", true);
    public static final TypeTag FLOAT_ARRAY = new TypeTag("FLOAT_ARRAY",9,10, "float[]", true);
    public static final TypeTag DOUBLE_ARRAY = new TypeTag("DOUBLE_ARRAY",10,11, "double[]", true);

    private static final TypeTag[] VALUES = {CONCRETE_CLASS, INSTANCE_OF_CLASS, OBJECT_ARRAY, BOOLEAN_ARRAY,
        BYTE_ARRAY, CHAR_ARRAY, SHORT_ARRAY, INT_ARRAY, LONG_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY};

    /**
     * Index is code - 1, so the order of VALUES must follow the codes 1 to 11 without gaps.
     */
    private static TypeTag[] BY_CODE = values();

    static Class enumClass;
    private int code;
    private String description;
    private boolean primitive;

    public static TypeTag[] values() {
        // Returns a copy so callers cannot change the shared array.
        return VALUES.clone();
    }

    public static TypeTag valueOf(String s) {
        return (TypeTag) Enum_.valueOf(TypeTag.class, s);
    }

    /**
     * Valid codes run from 1 to 11; other values throw ArrayIndexOutOfBoundsException.
     */
    public static TypeTag fromCode(int code) {
        return BY_CODE[code - 1];
    }

    private TypeTag(String s, int i, int code, String description, boolean primitive) {
        super(s, i);
        this.code = code;
        this.description = description;
        this.primitive = primitive;
    }

    public int getCode() { return code; }
    public String getDescription() { return description; }
    public boolean isPrimitive() { return primitive; }

    static {
		Class c = enumClass;
		if (c == null) {
			c = new TypeTag[0].getClass().getComponentType();
			enumClass = c;
		}
		Enum_.setEnumConstants(c, TypeTag.values());
	}

}
