/*
 * Two reference directions on Enum_, holding only a numeric id: INCOMING is 1 and OUTGOING is 2.
 * DirectionCommand sends this id as a byte, so the id, not the ordinal, is the wire value. There
 * is no fromId, so turning a received id back into a constant needs its own lookup.
 */
package com.zendeno.core.comm.message;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class ReferenceType extends Enum_<ReferenceType> {
    public static final ReferenceType INCOMING = new ReferenceType("INCOMING", 0, 1);
    public static final ReferenceType OUTGOING = new ReferenceType("OUTGOING", 1, 2);

    private int id;

    private static final ReferenceType[] VALUES = {INCOMING, OUTGOING};

    static {
        Enum_.setEnumConstants(ReferenceType.class, values());
    }

    public static final ReferenceType[] values() {
        return (ReferenceType[]) VALUES.clone();
    }

    public static ReferenceType valueOf(String name) {
        return (ReferenceType) Enum_.valueOf(ReferenceType.class, name);
    }

    private ReferenceType(String enum$name, int enum$ordinal, int id) {
        super(enum$name, enum$ordinal);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
