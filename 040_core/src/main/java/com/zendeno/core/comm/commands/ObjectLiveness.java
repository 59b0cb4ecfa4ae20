/*
 * Names which objects a view covers (live, garbage collected or both), each with a label, a short
 * key and an id from 1 to 3 that is one above its ordinal. fromKey and fromLabel map stored text
 * back to a constant, treating null as LIVE and returning null when nothing matches. toString
 * shows the label.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class ObjectLiveness extends Enum_<ObjectLiveness> implements Keyed {

    public static final ObjectLiveness LIVE = new ObjectLiveness("LIVE", 0, "Live objects", "live", 1);
    public static final ObjectLiveness GCED = new ObjectLiveness("GCED", 1, "Garbage collected objects", "gc", 2);
    public static final ObjectLiveness ALL = new ObjectLiveness("ALL", 2, "Live and garbage collected objects", "all", 3);
    private String label;
    private String key;
    private int id;
    /**
     * The order here matches the ordinals 0 to 2, and values() returns a copy of this array.
     */
    private static final ObjectLiveness constants[] = {
        LIVE, GCED, ALL
    };

    public static ObjectLiveness[] values(){
        return constants.clone();
    }

    public static ObjectLiveness valueOf(String s){
        return (ObjectLiveness) Enum_.valueOf(ObjectLiveness.class, s);
    }

    /**
     * The key match is exact and case-sensitive, so gc gives GCED and GC gives null.
     */
    public static ObjectLiveness fromKey(String key){
        if(key == null) {
            return LIVE;
        }
        for(int i = 0, l = constants.length; i < l; i++){
            final ObjectLiveness l1 = constants[i];
            if(l1.getKey().equals(key)){
                return l1;
            }
        }

        return null;
    }

    /**
     * Labels here have no trailing space and are compared without trimming, unlike
     * GroupingLevel.fromLabel, so the full text such as Live objects is needed.
     */
    public static ObjectLiveness fromLabel(String label){
        if(label == null) {
            return LIVE;
        }
        for(int i = 0, l = constants.length; i < l; i++){
            final ObjectLiveness l2 = constants[i];
            if(l2.getLabel().equals(label)){
                return l2;
            }
        }

        return null;
    }

    private ObjectLiveness(String name, int ordinal, String label, String key, int id){
        super(name, ordinal);
        this.label = label;
        this.key = key;
        this.id = id;
    }

    public String getLabel(){
        return label;
    }

    public String getKey(){
        return key;
    }

    public int getId(){
        return id;
    }

    public String toString(){
        return label;
    }

    // registers the constants with the retrotranslator enum runtime
    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(ObjectLiveness.class, values());
    }
}
