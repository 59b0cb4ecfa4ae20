/*
 * Enum-style set of component kinds. Each kind has a name, an ordinal, a component id used in the
 * data and an expandable flag, and fromId maps an id back to its constant. The ids match the
 * ordinals for the first five constants but are 50 and 80 for the last two, so an id cannot serve
 * as an index into values.
 */
package com.zendeno.core.comm.messages;

public final class LoadState extends net.sf.retrotranslator.runtime.java.lang.Enum_<LoadState> {
    public static final LoadState NONE = new LoadState("NONE", 0, 0, false);
    public static final LoadState SERVLET = new LoadState("SERVLET", 1, 1, false);
    public static final LoadState JSP = new LoadState("JSP", 2, 2, true);
    public static final LoadState EJB_OBJECT = new LoadState("EJB_OBJECT", 3, 3, true);
    public static final LoadState EJB_HOME = new LoadState("EJB_HOME", 4, 4, true);
    public static final LoadState ANNOTATION_CLASS = new LoadState("ANNOTATION_CLASS", 5, 50, false);
    public static final LoadState CUMULATION_CLASS = new LoadState("CUMULATION_CLASS", 6, 80, false);
    private int componentId;
    private boolean expandable;
    private static final LoadState[] VALUES = {NONE, SERVLET, JSP, EJB_OBJECT, EJB_HOME, ANNOTATION_CLASS,
            CUMULATION_CLASS};

    static {
        // Must stay after VALUES: static initializers run in textual order, and values would clone
        // a null array if this ran first.
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(LoadState.class, values());
    }

    public static final LoadState[] values() {
        return (LoadState[]) VALUES.clone();
    }

    public static LoadState valueOf(String name) {
        return (LoadState) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(LoadState.class, name);
    }

    /**
     * Linear scan over a fresh copy of the constants. Example: fromId(50) returns
     * ANNOTATION_CLASS, while fromId(5) throws AssertionError because no constant has id 5.
     */
    public static LoadState fromId(int value) {
        for (LoadState c : values()) {
            if (c.getComponentId() == value) {
                return c;
            }
        }
        throw new AssertionError("no component type with id "
                + value
                + " found");
    }

    private LoadState(String name, int ordinal, int componentId, boolean expandable) {
        super(name, ordinal);
        this.componentId = componentId;
        this.expandable = expandable;
    }

    public int getComponentId() {
        return componentId;
    }

    public boolean isExpandable() {
        return expandable;
    }
}
