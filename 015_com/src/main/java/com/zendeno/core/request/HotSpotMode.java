/*
 * Enumerates two ways of attributing calls to unprofiled classes when hot spots are computed, each
 * with a display label, an XML name and a description. The static lookups map a stored XML name or
 * a label back to a constant, and both fall back to SEPARATE for null.
 */
package com.zendeno.core.request;

import com.welneria.framework.enums.DescriptionProvider;

public enum HotSpotMode implements DescriptionProvider {
    SEPARATE("Show separately ", "separately",
            "The displayed hot spots are calculated from all method calls in the call tree."
                    + " Unprofiled classes are measured if they are called directly from profiled classes, so they can contribute hot spots of their own."
                    + " This is the default mode."),
    ADD_TO_CALLING_CLASS("Add to calling profiled class ", "addtocalling",
            "Calls to unprofiled classes are always added to the calling class."
                    + " In this mode, an unprofiled class cannot contribute a hot spot,"
                    + " except if it is a thread entry method (run and main methods).");
    
    /**
     * Matches the XML name exactly, so "addtocalling" returns ADD_TO_CALLING_CLASS. Null yields
     * SEPARATE but an unknown name yields null, so callers must handle both.
     */
    public static HotSpotMode forXmlName(String s) {
        if (s == null) {
            return SEPARATE;
        } else {
            HotSpotMode[] modes = values();
            
            for (HotSpotMode mode : modes) {
                if (mode.getXmlName().equals(s)) {
                    return mode;
                }
            }
            
            return null;
        }
    }
    
    /**
     * Compares the trimmed label case-insensitively with the untrimmed input. "show separately"
     * matches SEPARATE, while " Show separately" with a leading space matches nothing and returns
     * null.
     */
    public static HotSpotMode forLabel(String s) {
        if (s == null) {
            return SEPARATE;
        } else {
            HotSpotMode[] modes = values();
            
            for (HotSpotMode mode : modes) {
                if (mode.getLabel().trim().equalsIgnoreCase(s)) {
                    return mode;
                }
            }
            
            return null;
        }
    }
    
    private HotSpotMode(String label, String xmlName, String longLabel) {
        this.label = label;
        this.xmlName = xmlName;
        this.description = longLabel;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    public String getLabel() {
        return label;
    }
    
    public String getXmlName() {
        return xmlName;
    }
    
    /**
     * Returns the label including its trailing space.
     */
    public String toString() {
        return label;
    }
    
    private String label;
    
    private String xmlName;
    
    private String description;
}
