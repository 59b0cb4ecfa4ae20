/*
 * Fixed set of command types sent to the agent, built as enum-like constants on the
 * Retrotranslator Enum_ base: each has a name, an ordinal from 0 to 55 and a separate numeric id.
 * The ids are not contiguous and differ from the ordinals, so fromId finds a command by a linear
 * search of the commandTypes table. That table, values() and the Enum_ registration in the static
 * block all rely on every constant being listed there in ordinal order.
 */
package com.zendeno.core.comm;

/**
 * Types of the commands that can be sent to the agent.
 */
public final class CommandType extends net.sf.retrotranslator.runtime.java.lang.Enum_<CommandType> {
    /**
     * Numeric id, distinct from the ordinal; e.g. HEAP_DUMP has ordinal 4 but id 7.
     */
    private int id;

    private CommandType(String s, int i, int id) {
        super(s, i);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns a copy, so callers cannot reorder or overwrite the shared table that fromId scans.
     */
    public static final CommandType[] values() {
        return (CommandType[]) commandTypes.clone();
    }

    /**
     * Looks up by constant name, not by id, through the Enum_ registration made in the static
     * block.
     */
    public static CommandType valueOf(String name) {
        return (CommandType) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(CommandType.class, name);
    }

    /**
     * returns the command with given id
     */
    public static CommandType fromId(int id) {
        // Linear scan of at most 56 entries; e.g. fromId(33) matches at index 24 and returns
        // GET_LOAD_DATA.
        for (int i = 0; i < commandTypes.length; i++) {
            CommandType ct = commandTypes[i];

            if (ct.getId() == id) {
                return ct;
            }
        }

        // Reached for ids in the gaps, such as 5, 6, 8, 17, 26 to 29, 40, 43, or anything above 65
        // other than 100; callers get an AssertionError, not null.
        throw new AssertionError("no command type with id " + id + " found");
    }

    /**
     * Queued by a live connection for an agent still in the UNINITIALIZED state, carrying its
     * profiling settings.
     */
    public static final CommandType SET_CONNECTION_PARAMETERS = new CommandType("SET_CONNECTION_PARAMETERS", 0, 1);
    public static final CommandType ID_SIZE = new CommandType("ID_SIZE", 1, 2);
    public static final CommandType HEAP_USAGE = new CommandType("HEAP_USAGE", 2, 3);
    public static final CommandType TOTAL_HEAP_USAGE = new CommandType("TOTAL_HEAP_USAGE", 3, 4);
    /**
     * Ids jump from 4 to 7 here; 5 and 6 are unused, so fromId rejects them.
     */
    public static final CommandType HEAP_DUMP = new CommandType("HEAP_DUMP", 4, 7);
    public static final CommandType EXPAND_INVOCATION_NODE = new CommandType("EXPAND_INVOCATION_NODE", 5, 9);
    public static final CommandType EXPAND_HOTSPOT_NODE = new CommandType("EXPAND_HOTSPOT_NODE", 6, 10);
    public static final CommandType THREAD_DESCRIPTIONS = new CommandType("THREAD_DESCRIPTIONS", 7, 11);
    public static final CommandType HEAP_DUMP_DATA_CLASSES = new CommandType("HEAP_DUMP_DATA_CLASSES", 8, 12);
    public static final CommandType HEAP_DUMP_DATA_ALLOCATIONS = new CommandType("HEAP_DUMP_DATA_ALLOCATIONS", 9, 13);
    public static final CommandType HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES = new CommandType("HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES", 10, 14);
    public static final CommandType HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA = new CommandType("HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA", 11, 15);
    public static final CommandType HEAP_DUMP_DATA_CLASS_DATA = new CommandType("HEAP_DUMP_DATA_CLASS_DATA", 12, 16);
    /**
     * Id 17 is skipped between the previous constant and this one.
     */
    public static final CommandType HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA = new CommandType("HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA", 13, 18);
    public static final CommandType HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA = new CommandType("HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA", 14, 19);
    public static final CommandType HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE = new CommandType("HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE", 15, 20);
    public static final CommandType HEAP_DUMP_CREATE_DATASET = new CommandType("HEAP_DUMP_CREATE_DATASET", 16, 21);
    public static final CommandType TELEMETRY_DATA = new CommandType("TELEMETRY_DATA", 17, 22);
    public static final CommandType DISCONNECT = new CommandType("DISCONNECT", 18, 23);
    public static final CommandType ALLOCATION_UPDATE = new CommandType("ALLOCATION_UPDATE", 19, 24);
    public static final CommandType EXPAND_ALLOCATION_NODE = new CommandType("EXPAND_ALLOCATION_NODE", 20, 25);
    /**
     * Ids 26 to 29 are unused; numbering resumes at 30.
     */
    public static final CommandType RUN_GC = new CommandType("RUN_GC", 21, 30);
    public static final CommandType GET_LIBRARY_VERSION = new CommandType("GET_LIBRARY_VERSION", 22, 31);
    public static final CommandType SAVE_SNAPSHOT = new CommandType("SAVE_SNAPSHOT", 23, 32);
    /**
     * Requested by a snapshot connection at session start; its reply is built as a SnapshotLoad
     * rather than by the inherited createPacket.
     */
    public static final CommandType GET_LOAD_DATA = new CommandType("GET_LOAD_DATA", 24, 33);
    public static final CommandType SET_VIEW_FILTER = new CommandType("SET_VIEW_FILTER", 25, 34);
    public static final CommandType MONITOR_USAGE_HISTORY = new CommandType("MONITOR_USAGE_HISTORY", 26, 35);
    public static final CommandType MONITOR_USAGE_CURRENT = new CommandType("MONITOR_USAGE_CURRENT", 27, 36);
    public static final CommandType MONITOR_USAGE_STATS = new CommandType("MONITOR_USAGE_STATS", 28, 37);
    public static final CommandType SET_RECORD_CPU = new CommandType("SET_RECORD_CPU", 29, 38);
    public static final CommandType SET_FREEZE = new CommandType("SET_FREEZE", 30, 39);
    /**
     * Id 40 is unused.
     */
    public static final CommandType INVOCATION_TREE_UPDATE = new CommandType("INVOCATION_TREE_UPDATE", 31, 41);
    public static final CommandType HOTSPOT_TREE_UPDATE = new CommandType("HOTSPOT_TREE_UPDATE", 32, 42);
    /**
     * Id 43 is unused.
     */
    public static final CommandType GET_STATE = new CommandType("GET_STATE", 33, 44);
    /**
     * Sent by a live connection whenever it was given profiling settings.
     */
    public static final CommandType GET_PARAMETER_DATA = new CommandType("GET_PARAMETER_DATA", 34, 45);
    public static final CommandType KILL = new CommandType("KILL", 35, 46);
    public static final CommandType HEAP_DUMP_PATH_TO_ROOT = new CommandType("HEAP_DUMP_PATH_TO_ROOT", 36, 47);
    public static final CommandType INTERRUPT = new CommandType("INTERRUPT", 37, 48);
    public static final CommandType SET_RECORD_ALLOC = new CommandType("SET_RECORD_ALLOC", 38, 49);
    public static final CommandType METHOD_GRAPH = new CommandType("METHOD_GRAPH", 39, 50);
    public static final CommandType ALLOCATION_HOTSPOT_UPDATE = new CommandType("ALLOCATION_HOTSPOT_UPDATE", 40, 51);
    public static final CommandType EXPAND_ALLOCATION_HOTSPOT_NODE = new CommandType("EXPAND_ALLOCATION_HOTSPOT_NODE", 41, 52);
    public static final CommandType HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS = new CommandType("HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS", 42, 53);
    public static final CommandType HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES = new CommandType("HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES", 43, 54);
    public static final CommandType HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES = new CommandType("HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES", 44, 55);
    public static final CommandType HEAP_DUMP_DATA_DEEP_SIZE_SET = new CommandType("HEAP_DUMP_DATA_DEEP_SIZE_SET", 45, 56);
    public static final CommandType ANNOTATION_HOTSPOT_UPDATE = new CommandType("ANNOTATION_HOTSPOT_UPDATE", 46, 57);
    public static final CommandType HEAP_DUMP_DATA_CHRONO = new CommandType("HEAP_DUMP_DATA_CHRONO", 47, 58);
    /**
     * Polled every 500 ms by a live connection's timer while it is connected.
     */
    public static final CommandType GET_VM_STATE = new CommandType("GET_VM_STATE", 48, 59);
    public static final CommandType GET_CLASSES = new CommandType("GET_CLASSES", 49, 60);
    public static final CommandType SET_RECORD_THREAD = new CommandType("SET_RECORD_THREAD", 50, 61);
    public static final CommandType GET_INTERCEPTION_DESCRIPTIONS = new CommandType("GET_INTERCEPTION_DESCRIPTIONS", 51, 62);
    public static final CommandType HPROF_DUMP = new CommandType("HPROF_DUMP", 52, 63);
    public static final CommandType SET_TRACE_RECORD = new CommandType("SET_TRACE_RECORD", 53, 64);
    public static final CommandType GET_TRACES = new CommandType("GET_TRACES", 54, 65);

    /**
     * Set apart with id 100, far above the rest, though its ordinal 55 is still the next in
     * sequence, so it stays last in the table.
     */
    public static final CommandType NOP = new CommandType("NOP", 55, 100);

    /**
     * Must list every constant in ordinal order: a constant missing here is unknown to fromId,
     * values() and the name lookup. Declared after the constants so their fields are already set
     * when it is built.
     */
    private static final CommandType commandTypes[] = {
        SET_CONNECTION_PARAMETERS,
        ID_SIZE,
        HEAP_USAGE,
        TOTAL_HEAP_USAGE,
        HEAP_DUMP,
        EXPAND_INVOCATION_NODE,
        EXPAND_HOTSPOT_NODE,
        THREAD_DESCRIPTIONS,
        HEAP_DUMP_DATA_CLASSES,
        HEAP_DUMP_DATA_ALLOCATIONS,
        HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES,
        HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA,
        HEAP_DUMP_DATA_CLASS_DATA,
        HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA,
        HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA,
        HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE,
        HEAP_DUMP_CREATE_DATASET,
        TELEMETRY_DATA,
        DISCONNECT,
        ALLOCATION_UPDATE,
        EXPAND_ALLOCATION_NODE,
        RUN_GC,
        GET_LIBRARY_VERSION,
        SAVE_SNAPSHOT,
        GET_LOAD_DATA,
        SET_VIEW_FILTER,
        MONITOR_USAGE_HISTORY,
        MONITOR_USAGE_CURRENT,
        MONITOR_USAGE_STATS,
        SET_RECORD_CPU,
        SET_FREEZE,
        INVOCATION_TREE_UPDATE,
        HOTSPOT_TREE_UPDATE,
        GET_STATE,
        GET_PARAMETER_DATA,
        KILL,
        HEAP_DUMP_PATH_TO_ROOT,
        INTERRUPT,
        SET_RECORD_ALLOC, 
        METHOD_GRAPH, 
        ALLOCATION_HOTSPOT_UPDATE,
        EXPAND_ALLOCATION_HOTSPOT_NODE,
        HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS,
        HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES,
        HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES,
        HEAP_DUMP_DATA_DEEP_SIZE_SET,
        ANNOTATION_HOTSPOT_UPDATE, 
        HEAP_DUMP_DATA_CHRONO,
        GET_VM_STATE,
        GET_CLASSES,
        SET_RECORD_THREAD, 
        GET_INTERCEPTION_DESCRIPTIONS,
        HPROF_DUMP,
        SET_TRACE_RECORD, 
        GET_TRACES,
        NOP
    };

    static {
        // Runs last in class initialization, after commandTypes is filled, so every constant
        // registered with Enum_ is non-null.
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(CommandType.class, values());
    }
}
