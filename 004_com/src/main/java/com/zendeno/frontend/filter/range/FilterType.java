/*
 * Enumerates the value kinds a filter editor can handle. Each kind has a localized label, a boxed
 * value class and, for numeric and character kinds, the full range bounds. fromDescriptor maps a
 * one-letter JVM type descriptor to a kind, and fromValue maps a runtime value to one.
 * RangeFilterEditor uses getMinValue and getMaxValue to fill the open end of a one-sided range.
 * ArrayValueEditor uses splitValues and getEntryPrompt to read list input.
 */
package com.zendeno.frontend.filter.range;

import com.zendeno.backend.script.ScriptObject;
import com.zendeno.frontend.FrontendMessages;

public enum FilterType {
    OBJECT(FrontendMessages.getMessage("filter.type.object"), String.class), 
    
    LONG(FrontendMessages.getMessage("filter.type.long"), Long.class, Long.MIN_VALUE, Long.MAX_VALUE), 
    
    INTEGER(FrontendMessages.getMessage("filter.type.integer"), Integer.class, Integer.MIN_VALUE, Integer.MAX_VALUE), 
    
    SHORT(FrontendMessages.getMessage("filter.type.short"), Short.class, Short.MIN_VALUE, Short.MAX_VALUE), 
    
    BYTE(FrontendMessages.getMessage("filter.type.byte"), Byte.class, Byte.MIN_VALUE, Byte.MAX_VALUE), 
    
    /**
     * The lower bound is -Float.MAX_VALUE because Float.MIN_VALUE is the smallest positive float,
     * not the most negative one. DOUBLE follows the same rule.
     */
    FLOAT(FrontendMessages.getMessage("filter.type.float"), Float.class, -Float.MAX_VALUE, Float.MAX_VALUE), 
    
    DOUBLE(FrontendMessages.getMessage("filter.type.double"), Double.class, -Double.MAX_VALUE, Double.MAX_VALUE), 
    
    /**
     * Covers every UTF-16 code unit, from 0 to 0xffff.
     */
    CHARACTER(FrontendMessages.getMessage("filter.type.character"), Character.class, (char)0, (char)0xffff), 
    
    BOOLEAN(FrontendMessages.getMessage("filter.type.boolean"), Boolean.class), 

    SCRIPT(FrontendMessages.getMessage("filter.type.script"), ScriptObject.class);
    
    private String label;
    private Class valueClass;
    private Object minValue;
    private Object maxValue;
    
    /**
     * Only exact single-letter descriptors match, and "L;" is compared literally. A full object
     * descriptor such as "Ljava/lang/String;" falls to the default and returns null. A null
     * argument throws NullPointerException from the string switch.
     */
    public static FilterType fromDescriptor(String type) {
        switch (type) {
            case "Z":
                return BOOLEAN;
            
            case "C":
                return CHARACTER;
            
            case "F":
                return FLOAT;
            
            case "D":
                return DOUBLE;
            
            case "B":
                return BYTE;
            
            case "S":
                return SHORT;
                
            case "I":
                return INTEGER;
            
            case "J":
                return LONG;
            
            case "L;":
                return OBJECT;
            
            default:
                return null;
        }
    }
    
    /**
     * The checks compare exact classes. Null and every other class, including ScriptObject, map to
     * OBJECT, so this method never returns SCRIPT.
     */
    public static FilterType fromValue(Object value) {
        if (value == null)
            return OBJECT;
        
        Class c = value.getClass();
        if (c == Boolean.class)
            return BOOLEAN;
        else if (c == Character.class)
            return CHARACTER;
        else if (c == Float.class)
            return FLOAT;
        else if (c == Double.class)
            return DOUBLE;
        else if (c == Byte.class)
            return BYTE;
        else if (c == Short.class)
            return SHORT;
        else if (c == Integer.class)
            return INTEGER;
        else if (c == Long.class)
            return LONG;
            
        return OBJECT;
    }

    /**
     * OBJECT, BOOLEAN and SCRIPT get null bounds, so a one-sided range on them passes null as its
     * open end.
     */
    private FilterType(String label, Class valueClass) {
        this(label, valueClass, null, null);
    }

    private FilterType(String label, Class valueClass, Object minValue, Object maxValue) {
        this.label = label;
        this.valueClass = valueClass;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    
    public Class getValueClass() {
        return valueClass;
    }
    
    @Override
    public String toString() {
        return label;
    }
    
    public Object getMinValue() {
        return minValue;
    }
    
    public Object getMaxValue() {
        return maxValue;
    }

    /**
     * CHARACTER asks for a plain string because splitValues treats each character as one element.
     */
    public String getEntryPrompt() {
        if (this == CHARACTER) 
            return FrontendMessages.getMessage("filter.enter.string");
        else 
            return FrontendMessages.getMessage("filter.enter.list.of.0.values", label);
    }
    
    /**
     * For CHARACTER, "abc" splits after every character into ["a","b","c"], and empty text yields
     * no elements. For other kinds the text splits on ";", so "1; 2;" gives ["1"," 2"] with the
     * trailing empty piece dropped. Empty text gives [""], one empty element that later fails to
     * parse.
     */
    public String[] splitValues(String text) {
        if (this == CHARACTER) {
            if (text.isEmpty())
                return new String[0];
            else
                return text.split("(?<=.)");
        }
        else
            return text.split(";");
    }
}
