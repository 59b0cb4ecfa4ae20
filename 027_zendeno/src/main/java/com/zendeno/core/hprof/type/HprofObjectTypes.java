/*
 * Holds the basic type codes used in HPROF records, shared by typeSize and by array parsing.
 * toJavaType maps a code to the array TypeTag whose elements have that type. Any code outside the
 * nine constants throws RuntimeException.
 */
package com.zendeno.core.hprof.type;

import com.zendeno.core.data.TypeTag;

public abstract class HprofObjectTypes
{
    public static final int TYPE_OBJECT = 0x2;
    public static final int TYPE_BOOLEAN = 0x4;
    public static final int TYPE_CHAR = 0x5;
    public static final int TYPE_FLOAT = 0x6;
    public static final int TYPE_DOUBLE = 0x7;
    public static final int TYPE_BYTE = 0x8;
    public static final int TYPE_SHORT = 0x9;
    public static final int TYPE_INT = 0xa;
    public static final int TYPE_LONG = 0xb;

    /**
     * For example, TYPE_INT gives INT_ARRAY, and TYPE_OBJECT gives OBJECT_ARRAY, which
     * ArrayDumpRecord treats as an object array.
     */
    public static TypeTag toJavaType(int type)
    {
        switch (type)
        {
        case TYPE_OBJECT:
            return TypeTag.OBJECT_ARRAY;
        case TYPE_BOOLEAN:
            return TypeTag.BOOLEAN_ARRAY;
        case TYPE_CHAR:
            return TypeTag.CHAR_ARRAY;
        case TYPE_FLOAT:
            return TypeTag.FLOAT_ARRAY;
        case TYPE_DOUBLE:
            return TypeTag.DOUBLE_ARRAY;
        case TYPE_BYTE:
            return TypeTag.BYTE_ARRAY;
        case TYPE_SHORT:
            return TypeTag.SHORT_ARRAY;
        case TYPE_INT:
            return TypeTag.INT_ARRAY;
        case TYPE_LONG:
            return TypeTag.LONG_ARRAY;
        }

        throw new RuntimeException("unkneon hprof object type " + type);
    }
}
