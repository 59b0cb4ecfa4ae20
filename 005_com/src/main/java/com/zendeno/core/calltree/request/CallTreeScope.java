/*
 * Defines the thread-status scopes a call tree can be restricted to. Each scope carries a numeric
 * code, a localized label, a short lowercase value returned by getLabel, and a flag saying whether
 * it is offered for selection. Static lookups map a short value, a display label or a code back to
 * a constant. The first two lookups map null to RUNNING, and every lookup returns null or a caller
 * default when nothing matches.
 */
package com.zendeno.core.calltree.request;

import com.welneria.framework.listener.Labeled;
import com.zendeno.core.CoreMessages;

/**
 * Modes for how to restrict the call tree to a thread status selection.
 */
public enum CallTreeScope implements Labeled {
    /**
     * Codes do not follow declaration order: ALL is 4 while RUNNING is 1. Look constants up by
     * code through fromCode, not by ordinal.
     */
    ALL(4, CoreMessages.getString("thread.status.selection.all"), "all", true),
    RUNNING(1, CoreMessages.getString("thread.status.selection.runnable"), "running", true),
    SLEEPING(2, CoreMessages.getString("thread.status.selection.waiting"), "waiting", false),
    BLOCKING(3, CoreMessages.getString("thread.status.selection.blocking"), "blocking", false),
    NET_IO(5, CoreMessages.getString("thread.status.selection.net.io"), "netio", false);
    /**
     * Every constant except ALL, in declaration order.
     */
    public static final CallTreeScope[] runningStates = { RUNNING, SLEEPING, BLOCKING, NET_IO };

    private final int code;
    private final String label;
    private final String xmlValue;
    /**
     * True only for ALL and RUNNING.
     */
    private final boolean selectable;

    CallTreeScope(int code, String label, String xmlValue, boolean selectable) {
        this.code = code;
        this.label = label;
        this.xmlValue = xmlValue;
        this.selectable = selectable;
    }

    public int getCode() {
        return code;
    }

    public String getLabel5() {
        return label;
    }

    @Override
    public String getLabel() {
        return xmlValue;
    }

    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Compares against the short value, so "netio" gives NET_IO. Null gives RUNNING and an
     * unmatched value gives null.
     */
    public static CallTreeScope fromXmlValue(String xmlValue) {
        if (xmlValue == null) {
            return CallTreeScope.RUNNING;
        }
        for (CallTreeScope threadStatusSelection : values()) {
            if (threadStatusSelection.getLabel().equals(xmlValue)) {
                return threadStatusSelection;
            }
        }
        return null;
    }

    public static CallTreeScope fromLabel(String label) {
        if (label == null) {
            return CallTreeScope.RUNNING;
        } else if ("Net IO".equals(label)) {
            return CallTreeScope.NET_IO;
        }

        for (CallTreeScope selection : values()) {
            if (selection.getLabel5().trim().equals(label)) {
                return selection;
            }
        }
        return null;
    }

    public static CallTreeScope fromCode(int code) {
        return fromCode(code, null);
    }

    /**
     * Scans values() linearly, so fromCode(4) gives ALL. Codes 0 or 6 match nothing and give
     * defaultValue, which the one-argument form passes as null.
     */
    public static CallTreeScope fromCode(int code, CallTreeScope defaultValue) {
        for (CallTreeScope selection : values()) {
            if (selection.getCode() == code) {
                return selection;
            }
        }
        return defaultValue;
    }

}
