/*
 * Enumerates thread-state filters, each with a wire id, a padded label, an XML name and whether
 * the state counts as runnable. Lookups by XML name, label or id map stored values back to a
 * constant. The text lookups fall back to RUNNING for null and return null for unknown input.
 */
package com.zendeno.core.request;

import com.welneria.framework.enums.XmlNameProvider;

public enum ThreadStateFilter implements XmlNameProvider {
    /**
     * Ids do not follow declaration order, since ALL is 4 and NET_IO is 5. Use forId rather than
     * ordinal to map an id.
     */
    ALL(4, "All states ", "all", true),
    RUNNING(1, "Runnable ", "running", true),
    SLEEPING(2, "Waiting ", "waiting", false),
    BLOCKING(3, "Blocked ", "blocking", false),
    NET_IO(5, "Net IO ", "netio", false),;

    public static ThreadStateFilter forXmlName(String s) {
        if (s == null) {
            return RUNNING;
        } else {
            ThreadStateFilter[] states = values();
            
            for (ThreadStateFilter threadStateFilter : states) {
                if (threadStateFilter.getXmlName().equals(s)) {
                    return threadStateFilter;
                }
            }
            
            return null;
        }
    }
    
    public static ThreadStateFilter forLabel(String s) {
        if (s == null) {
            return RUNNING;
        } else {
            ThreadStateFilter[] states = values();
            
            for (ThreadStateFilter threadStateFilter : states) {
                // Case-sensitive match against the trimmed label, so "Blocked" returns BLOCKING.
                if (threadStateFilter.getLabel().trim().equals(s)) {
                    return threadStateFilter;
                }
            }
            
            return null;
        }
    }
    
    public static ThreadStateFilter forId(int i) {
        return forId(i, null);
    }
    
    /**
     * Scans every constant for the id and returns dflt when none matches. forId(9) gives null,
     * while forId(9, ALL) gives ALL.
     */
    public static ThreadStateFilter forId(int i, ThreadStateFilter dflt) {
        ThreadStateFilter[] states = values();
        
        for (ThreadStateFilter threadStateFilter : states) {
            if (threadStateFilter.getId() == i) {
                return threadStateFilter;
            }
        }
        
        return dflt;
    }
    
    private ThreadStateFilter(int id, String label, String xmlName, boolean runnable) {
        this.id = id;
        this.label = label;
        this.xmlName = xmlName;
        this.runnable = runnable;
    }
    
    public int getId() {
        return id;
    }
    
    public String getLabel() {
        return label;
    }
    
    @Override
    public String getXmlName() {
        return xmlName;
    }
    
    /**
     * True only for ALL and RUNNING.
     */
    public boolean isRunnable() {
        return runnable;
    }
    
    public String toString() {
        return label;
    }
    
    private int id;
    
    private String label;
    
    private String xmlName;
    
    private boolean runnable;
    
    /**
     * A public array shared by all callers, so any element a caller replaces is seen by everyone;
     * it leaves out ALL.
     */
    public static final ThreadStateFilter[] selectableStates = new ThreadStateFilter[]{RUNNING, SLEEPING, BLOCKING, NET_IO};
}
