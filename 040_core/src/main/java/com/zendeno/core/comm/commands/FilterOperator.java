/*
 * Lists the operators a filter can use, as an enum-like class on the retrotranslator runtime where
 * each constant has a display label and an int code. Codes run 1 to 9, one above each ordinal, and
 * getCode returns them. toString returns the label, so REGEXP shows as matches regexp. valueOf
 * looks up the name passed as the first constructor argument, not the label.
 */
package com.zendeno.core.comm.commands;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class FilterOperator extends Enum_<FilterOperator> {

    public static final FilterOperator PRIMITIVE_VALUE = new FilterOperator("PRIMITIVE_VALUE", 0, "primitive value", 1);
    public static final FilterOperator CONTAINS = new FilterOperator("CONTAINS", 1, "contains", 2);
    public static final FilterOperator STARTS_WITH = new FilterOperator("STARTS_WITH", 2, "starts with", 3);
    public static final FilterOperator ENDS_WITH = new FilterOperator("ENDS_WITH", 3, "ends with", 4);
    public static final FilterOperator EQUALS = new FilterOperator("EQUALS", 4, "equals", 5);
    public static final FilterOperator REGEXP = new FilterOperator("REGEXP", 5, "matches regexp", 6);
    public static final FilterOperator EXPRESSION = new FilterOperator("EXPRESSION", 6, "script expression", 7);
    public static final FilterOperator NULL_REFERENCE = new FilterOperator("NULL_REFERENCE", 7, "null reference", 8);
    public static final FilterOperator NON_NULL_REFERENCE = new FilterOperator("NON_NULL_REFERENCE", 8, "non-null reference", 9);
    private String label;
    private int code;
    /**
     * Declaration order here matches the ordinals 0 to 8, and values() hands out a clone, so
     * callers cannot reorder this shared array.
     */
    private static final FilterOperator constants[] = {
        PRIMITIVE_VALUE, CONTAINS, STARTS_WITH, ENDS_WITH, EQUALS, REGEXP, EXPRESSION, NULL_REFERENCE, NON_NULL_REFERENCE
    };

    public static FilterOperator[] values(){
        return constants.clone();
    }

    public static FilterOperator valueOf(String s){
        return (FilterOperator) Enum_.valueOf(FilterOperator.class, s);
    }

    private FilterOperator(String name, int ordinal, String label, int code){
        super(name, ordinal);
        this.label = label;
        this.code = code;
    }

    /**
     * The code is separate from the ordinal: REGEXP has code 6 but ordinal 5.
     */
    public int getCode(){
        return code;
    }

    public String toString(){
        return label;
    }

    // registers the constants with the retrotranslator enum runtime
    static {
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(FilterOperator.class, values());
    }
}
