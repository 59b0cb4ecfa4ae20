/*
 * Defines the three kinds of allocation tree collection as a Java 5 style enum built on the
 * retrotranslator runtime, each constant carrying a numeric id and a display description. Ids run
 * one above the ordinals (1 to 3), fromId maps an id back to its constant, and toString gives the
 * description rather than the name.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class AllocTreeType extends Enum_<AllocTreeType> {

    public static final AllocTreeType LIVE_ONLY = new AllocTreeType("LIVE_ONLY", 0, 1, "Live objects");
    public static final AllocTreeType LIVE_AND_GCED_WO_CLASS_RES = new AllocTreeType("LIVE_AND_GCED_WO_CLASS_RES", 1, 2, "Live and GCed objects without class-resolution");
    public static final AllocTreeType LIVE_AND_GCED = new AllocTreeType("LIVE_AND_GCED", 2, 3, "Live and GCed objects");
    private String description;
    private int id;
    /**
     * The order here must match the ordinals passed to the constructors, because values() copies
     * this array and the static block registers that copy.
     */
    private static final AllocTreeType constants[] = {
        LIVE_ONLY, LIVE_AND_GCED_WO_CLASS_RES, LIVE_AND_GCED
    };

    public static AllocTreeType[] values(){
        return constants.clone();
    }

    public static AllocTreeType valueOf(String s){
        return (AllocTreeType) Enum_.valueOf(AllocTreeType.class, s);
    }

    public static AllocTreeType fromId(int l){
        for(int i = 0; i < constants.length; i++){
            final AllocTreeType t = constants[i];
            if(t.getId() == l){
                return t;
            }
        }

        // Any id outside 1 to 3, such as 0 or 4, ends here with an AssertionError rather than a
        // null result.
        throw new AssertionError("no alloc tree collection type with id " + l + " found");
    }

    private AllocTreeType(String name, int ordinal, int id, String description){
        super(name, ordinal);
        this.id = id;
        this.description = description;
    }

    public int getId(){
        return id;
    }

    public String toString(){
        return description;
    }

    // registers the constants with the retrotranslator enum runtime
    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(AllocTreeType.class, values());
    }
}
