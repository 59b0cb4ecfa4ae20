/*
 * Maps the numeric hprof basic-type codes kept in the TAG_ constants onto the heap model's
 * FieldType values, so readers that meet a type byte in the dump can turn it into a field kind.
 */
package com.zendeno.core.analysis.hprof.types;

import com.zendeno.core.heap.FieldType;

public abstract class ObjectType
{
    public static final int TAG_OBJECT = 2;
    public static final int TAG_BOOLEAN = 4;
    public static final int TAG_CHAR = 5;
    public static final int TAG_FLOAT = 6;
    public static final int TAG_DOUBLE = 7;
    public static final int TAG_BYTE = 8;
    public static final int TAG_SHORT = 9;
    public static final int TAG_INT = 10;
    public static final int TAG_LONG = 11;

    /**
     * Each of the nine listed codes maps to exactly one FieldType. Any other value, such as 1 or
     * 3, throws a RuntimeException that names the code, so callers must pass only a type byte read
     * from a well-formed record.
     */
    public static FieldType toObjectType(int aType)
    {
        switch (aType)
        {
            case ObjectType.TAG_OBJECT:
                return FieldType.OBJECT;
            case ObjectType.TAG_BOOLEAN:
                return FieldType.BOOLEAN;
            case ObjectType.TAG_CHAR:
                return FieldType.CHAR;
            case ObjectType.TAG_FLOAT:
                return FieldType.FLOAT;
            case ObjectType.TAG_DOUBLE:
                return FieldType.DOUBLE;
            case ObjectType.TAG_BYTE:
                return FieldType.BYTE;
            case ObjectType.TAG_SHORT:
                return FieldType.SHORT;
            case ObjectType.TAG_INT:
                return FieldType.INT;
            case ObjectType.TAG_LONG:
                return FieldType.LONG;
            default:
                throw new RuntimeException("unkneon hprof object type " + aType);
        }
    }
}
