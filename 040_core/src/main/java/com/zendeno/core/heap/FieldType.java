package com.zendeno.core.heap;

/**
 * Kind of a heap value, field or record. The basic types carry the ids of the HPROF file format
 * (2 object, 4 boolean, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long); the other
 * kinds carry ids of their own, written and read back by this project only (getId / fromId).
 */
public enum FieldType {
    OBJECT(2, 'L'),
    BOOLEAN(4, 'Z'),
    CHAR(5, 'C'),
    FLOAT(6, 'F'),
    DOUBLE(7, 'D'),
    BYTE(8, 'B'),
    SHORT(9, 'S'),
    INT(10, 'I'),
    LONG(11, 'J'),
    // record kinds, ids as the HPROF heap dump sub-record tags
    CLASS(32, '\0'),
    INSTANCE(33, '\0'),
    OBJECT_ARRAY(34, '['),
    PRIMITIVE_ARRAY(35, '\0'),
    // kinds of this project only
    ARRAY(64, '\0'),
    REFERENCE(65, '\0'),
    STATIC_FIELD(66, '\0'),
    SUPER(67, '\0'),
    INTERFACE(68, '\0'),
    THREAD(69, '\0'),
    GLOBAL(70, '\0'),
    HANDLE(71, '\0'),
    ENTRY(72, '\0'),
    DATA(73, '\0'),
    CLASS_LOADER(74, '\0'),
    OTHER(75, '\0');

    private final int id;
    private final char signature;

    FieldType(int id, char signature) {
        this.id = id;
        this.signature = signature;
    }

    public int getId() {
        return id;
    }

    public char getSignature() {
        return signature;
    }

    /**
     * True for the eight primitive value types.
     */
    public boolean isPrimitive() {
        return id >= BOOLEAN.id && id <= LONG.id;
    }

    /**
     * The kind with this id, or null for an unknown id (0 marks an empty entry).
     */
    public static FieldType fromId(int id) {
        for (FieldType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    /**
     * The kind for the code of a record kind byte; the codes are the ids of fromId.
     */
    public static FieldType forUnicode(int code) {
        return fromId(code);
    }

    /**
     * Maps an array type id (the tags of com.zendeno.core.events.ItemType: 3 object array,
     * 4 boolean, 5 byte, 6 char, 7 short, 8 int, 9 long, 10 float, 11 double) to the array's kind.
     */
    public static FieldType fromArrayTypeId(int arrayTypeId) {
        switch (arrayTypeId) {
            case 3:
                return OBJECT_ARRAY;
            case 4:
                return BOOLEAN;
            case 5:
                return BYTE;
            case 6:
                return CHAR;
            case 7:
                return SHORT;
            case 8:
                return INT;
            case 9:
                return LONG;
            case 10:
                return FLOAT;
            case 11:
                return DOUBLE;
            default:
                throw new IllegalArgumentException("unknown array type id " + arrayTypeId);
        }
    }
}
