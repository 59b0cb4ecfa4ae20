/*
 * Defines the four call-tree aggregation levels. Each level carries a numeric code, a localized
 * display label looked up through CoreMessages, and a short lowercase value that serves as both
 * its Labeled label and its Keyed key. Lookups go back from that short value, or from the display
 * label, to a constant. Null input maps to METHOD and unmatched input maps to null.
 */
package com.zendeno.core.calltree.request;

import com.welneria.framework.listener.Labeled;
import com.welneria.framework.selection.Keyed;
import com.zendeno.core.CoreMessages;

/**
 * The different per-method, per-class, per-package and per-component levels in a call tree.
 */
public enum AggregationLevel implements Labeled, Keyed {
    /**
     * Codes 0 to 3 equal the declaration ordinals, so getCode and index return the same number for
     * every constant.
     */
    METHOD(0, CoreMessages.getString("aggregation.level.methods"), "method"),
    CLASS(1, CoreMessages.getString("aggregation.level.classes"), "class"),
    PACKAGE(2, CoreMessages.getString("aggregation.level.packages"), "package"),
    JEE_SPRING(3, CoreMessages.getString("aggregation.level.jee.spring"), "component");

    private final int code;
    private final String label;
    private final String xmlValue;

    private AggregationLevel(int code, String label, String xmlValue) {
        this.code = code;
        this.label = label;
        this.xmlValue = xmlValue;
    }

    /**
     * Built once at class load and returned as the same array instance on every call. METHOD is
     * left out.
     */
    private static final AggregationLevel[] selectableLevels = new AggregationLevel[] { CLASS, PACKAGE, JEE_SPRING };

    /**
     * @return all levels except METHOD.
     */
    public static AggregationLevel[] selectableLevels() {
        return selectableLevels;
    }

    public int getCode() {
        return code;
    }

    public String getLabel4() {
        return label;
    }

    /**
     * Returns the short value such as "class", not the localized text. toString and getLabel4 give
     * the localized text.
     */
    @Override
    public String getLabel() {
        return xmlValue;
    }

    @Override
    public String getKey() {
        return xmlValue;
    }

    @Override
    public String toString() {
        return label;
    }

    public int index() {
        return ordinal();
    }

    /**
     * Matches the short value exactly, so "package" gives PACKAGE.
     */
    public static AggregationLevel fromXmlValue(String xmlValue) {
        if (xmlValue == null) {
            return AggregationLevel.METHOD;
        }
        for (AggregationLevel level : values()) {
            if (level.getLabel().equals(xmlValue)) {
                return level;
            }
        }
        return null;
    }

    public static AggregationLevel fromLabel(String label) {
        if (label == null) {
            return AggregationLevel.METHOD;
        }

        for (AggregationLevel level : values()) {
            // Only the stored label is trimmed, so an argument with its own surrounding spaces
            // matches nothing and the method returns null.
            if (level.getLabel4().trim().equals(label)) {
                return level;
            }
        }
        return null;
    }
}
