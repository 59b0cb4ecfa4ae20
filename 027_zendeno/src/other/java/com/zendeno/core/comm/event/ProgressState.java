/*
 * Enum-style list of the phases reported while a snapshot or heap dump is transferred and
 * processed, each with a display description. The two fallback phases name INITIALIZING_HEAP_DUMP
 * as their parent, so a consumer can group them with that phase while still showing their own
 * warning text. Every other phase has a null parent. values() returns a copy of PROGRESS_STATES,
 * and the static block at the end registers that list with the Enum_ base.
 */
package com.zendeno.core.comm.event;

public final class ProgressState extends net.sf.retrotranslator.runtime.java.lang.Enum_<ProgressState> {
    /**
     * Ordinals follow declaration order, starting at 0, and PROGRESS_STATES lists the constants in
     * the same order.
     */
    public static final ProgressState TRANSFERRING_SNAPSHOT = new ProgressState("TRANSFERRING_SNAPSHOT", 0, "Transferring snapshot ...");
    public static final ProgressState TRANSFERRING_HEAP_DUMP = new ProgressState("TRANSFERRING_HEAP_DUMP", 1, "Transferring heap dump ...");

    public static final ProgressState SCANNING_HEAP_DUMP = new ProgressState("SCANNING_HEAP_DUMP", 2, "Scanning heap dump ...");
    public static final ProgressState CREATING_OBJECT_MAP = new ProgressState("CREATING_OBJECT_MAP", 3, "Creating object map ...");
    public static final ProgressState INITIALIZING_HEAP_DUMP = new ProgressState("INITIALIZING_HEAP_DUMP", 4, "Initializing heap dump ...");
    public static final ProgressState REMOVING_UNREFERENCED = new ProgressState("REMOVING_UNREFERENCED", 5, "Removing unreferenced and weakly referenced objects ...");
    public static final ProgressState PURGING_INDEX = new ProgressState("PURGING_INDEX", 6, "Purging index ...");
    public static final ProgressState CALCULATING_RETAINED_SIZES = new ProgressState("CALCULATING_RETAINED_SIZES", 7, "Calculating retained sizes ...");
    public static final ProgressState STORING_DOMINATOR_TREE = new ProgressState("STORING_DOMINATOR_TREE", 8, "Storing dominator tree ...");

    /**
     * This constant must stay below INITIALIZING_HEAP_DUMP. Static fields are set in textual
     * order, so a parent declared later would still be null when passed here.
     */
    public static final ProgressState INITIALIZING_HEAP_DUMP_FALLBACK = new ProgressState("INITIALIZING_HEAP_DUMP_FALLBACK", 9, INITIALIZING_HEAP_DUMP,
                "Not enough memory. Disk-based fallback mode is used. All operations will be slow.");

    public static final ProgressState INITIALIZING_HEAP_DUMP_FALLBACK_64 = new ProgressState("INITIALIZING_HEAP_DUMP_FALLBACK_64", 10, INITIALIZING_HEAP_DUMP,
                "Not enough memory. Disk-based fallback mode is used. Using a 64-bit JVM would make all operations faster.");


    /**
     * CALCULATING_RETAINED_SIZE, ordinal 13, differs from CALCULATING_RETAINED_SIZES, ordinal 7,
     * only by its final letter, and valueOf needs the exact name.
     */
    public static final ProgressState CREATING_DATA_SET = new ProgressState("CREATING_DATA_SET", 11, "Creating object set ...");
    public static final ProgressState COLLECTING_DATA = new ProgressState("COLLECTING_DATA", 12, "Collecting data ...");
    public static final ProgressState CALCULATING_RETAINED_SIZE = new ProgressState("CALCULATING_RETAINED_SIZE", 13, "Calculating retained size ...");
    public static final ProgressState CALCULATING_DEEP_SIZE = new ProgressState("CALCULATING_DEEP_SIZE", 14, "Calculating deep size ...");

    private static final ProgressState[] PROGRESS_STATES = {TRANSFERRING_SNAPSHOT, TRANSFERRING_HEAP_DUMP,
            SCANNING_HEAP_DUMP, CREATING_OBJECT_MAP, INITIALIZING_HEAP_DUMP, REMOVING_UNREFERENCED, PURGING_INDEX,
            CALCULATING_RETAINED_SIZES, STORING_DOMINATOR_TREE, INITIALIZING_HEAP_DUMP_FALLBACK,
            INITIALIZING_HEAP_DUMP_FALLBACK_64, CREATING_DATA_SET, COLLECTING_DATA, CALCULATING_RETAINED_SIZE,
            CALCULATING_DEEP_SIZE};

    public static ProgressState[] values() {
        return PROGRESS_STATES.clone();
    }

    public static ProgressState valueOf(String s) {
        return (ProgressState) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(ProgressState.class, s);
    }

    private ProgressState parent;

    private String description;

    /**
     * Used only by the two fallback constants; the parent given here is what getParent returns.
     */
    private ProgressState(String s, int i, ProgressState parent, String description) {
        super(s, i);
        this.parent = parent;
        this.description = description;
    }

    /**
     * Form used by every other constant; it leaves parent null.
     */
    private ProgressState(String s, int i, String description) {
        super(s, i);
        this.description = description;
    }

    /**
     * Null for every phase except the two INITIALIZING_HEAP_DUMP_FALLBACK variants, which return
     * INITIALIZING_HEAP_DUMP.
     */
    public ProgressState getParent() {
        return parent;
    }

    public String getDescription() {
        return description;
    }
    static {
        // Kept last so that PROGRESS_STATES, which values() clones, is already filled when
        // registration runs.
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(ProgressState.class, values());
    }
}
