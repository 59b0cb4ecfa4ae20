/*
 * Names the levels at which profiling data can be grouped, from METHOD up to Java EE components,
 * each with an id equal to its ordinal, a display label and a short key. fromKey and fromLabel
 * turn stored text back into a constant, treating null as METHOD and returning null when nothing
 * matches. getChildLevels lists every level except METHOD, in declaration order.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class GroupingLevel extends Enum_<GroupingLevel> implements Keyed {

    public static final GroupingLevel METHOD = new GroupingLevel("METHOD", 0, 0, "Methods ", "method");
    public static final GroupingLevel CLASS = new GroupingLevel("CLASS", 1, 1, "Classes ", "class");
    public static final GroupingLevel PACKAGE = new GroupingLevel("PACKAGE", 2, 2, "Packages ", "package");
    public static final GroupingLevel J2EE_COMPONENTS = new GroupingLevel("J2EE_COMPONENTS", 3, 3, "Java EE Components ", "component");
    private int id;
    private String label;
    private String key;
    private static final GroupingLevel constants[] = {
        METHOD, CLASS, PACKAGE, J2EE_COMPONENTS
    };    
    private static final GroupingLevel childLevels[] = {
        CLASS, PACKAGE, J2EE_COMPONENTS
    };

    public static GroupingLevel[] values(){
        return constants.clone();
    }

    public static GroupingLevel valueOf(String s){
        return (GroupingLevel) Enum_.valueOf(GroupingLevel.class, s);
    }

    public static GroupingLevel[] getChildLevels(){
        return childLevels;
    }

    /**
     * Keys are compared exactly and case-sensitively, so class gives CLASS but Class gives null.
     */
    public static GroupingLevel fromKey(String s){
        if(s == null) {
            return METHOD;
        }
        for(int i = 0, l = constants.length; i < l; i++){
            final GroupingLevel l1 = constants[i];
            if(l1.getKey().equals(s)){
                return l1;
            }
        }

        return null;
    }

    /**
     * Stored labels end in a space, so each one is trimmed before comparing, and Classes matches
     * CLASS. The caller's text is not trimmed, so Classes with a trailing space returns null.
     */
    public static GroupingLevel fromLabel(String s){
        if(s == null) {
            return METHOD;
        }
        for(int i = 0, l = constants.length; i < l; i++){
            final GroupingLevel l1 = constants[i];
            if(l1.getLabel().trim().equals(s)){
                return l1;
            }
        }

        return null;
    }

    private GroupingLevel(String name, int ordinal, int i, String s, String s1){
        super(name, ordinal);
        id = i;
        label = s;
        key = s1;
    }

    public int getId(){
        return id;
    }

    public String getLabel(){
        return label;
    }

    public String getKey(){
        return key;
    }

    /**
     * The returned label keeps its trailing space, as in "Methods ".
     */
    public String toString(){
        return label;
    }

    // registers the constants with the retrotranslator enum runtime
    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(GroupingLevel.class, values());
    }
}
