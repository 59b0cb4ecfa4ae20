/*
 * Gives each command type a fixed integer id and converts between the two: getId returns the id a
 * constant was declared with, and fromId searches all constants for the one carrying a given id.
 * Ids are not contiguous (for example 5, 6, 8 and 17 are absent), so a constant's ordinal() never
 * stands in for its id.
 */
package com.zendeno.core.comm;

/**
 * Enumeration of command types, each with a numeric id.
 */
public enum CommandType {
    /**
     * Each id is written explicitly, so reordering or inserting constants changes ordinal() but
     * leaves getId() unchanged; any numeric conversion should go through getId and fromId only.
     */
    SET_CONNECTION_PARAMETERS(1),
    ID_SIZE(2),
    HEAP_USAGE(3),
    TOTAL_HEAP_USAGE(4),
    HEAP_DUMP(7),
    EXPAND_INVOCATION_NODE(9),
    EXPAND_HOTSPOT_NODE(10),
    THREAD_DESCRIPTIONS(11),
    HEAP_DUMP_DATA_CLASSES(12),
    HEAP_DUMP_DATA_ALLOCATIONS(13),
    HEAP_DUMP_DATA_SINGLE_HEAPITEM_REFERENCES(14),
    HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA(15),
    HEAP_DUMP_DATA_CLASS_DATA(16),
    HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA(18),
    HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA(19),
    HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE(20),
    HEAP_DUMP_CREATE_DATASET(21),
    TELEMETRY_DATA(22),
    DISCONNECT(23),
    ALLOCATION_UPDATE(24),
    EXPAND_ALLOCATION_NODE(25),
    RUN_GC(30),
    GET_LIBRARY_VERSION(31),
    SAVE_SNAPSHOT(32),
    GET_LOAD_DATA(33),
    SET_VIEW_FILTER(34),
    MONITOR_USAGE_HISTORY(35),
    MONITOR_USAGE_CURRENT(36),
    MONITOR_USAGE_STATS(37),
    SET_RECORD_CPU(38),
    INVOCATION_TREE_UPDATE(41),
    HOTSPOT_TREE_UPDATE(42),
    GET_STATE(44),
    GET_PARAMETER_DATA(45),
    KILL(46),
    HEAP_DUMP_PATH_TO_ROOT(47),
    INTERRUPT(48),
    SET_RECORD_ALLOC(49),
    METHOD_GRAPH(50),
    ALLOCATION_HOTSPOT_UPDATE(51),
    EXPAND_ALLOCATION_HOTSPOT_NODE(52),
    HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS(53),
    HEAP_DUMP_DATA_CUMUL_INCOMING_REFERENCES(54),
    HEAP_DUMP_DATA_CUMUL_OUTGOING_REFERENCES(55),
    HEAP_DUMP_DATA_DEEP_SIZE_SET(56),
    PAYLOAD_HOTSPOT_UPDATE(57),
    HEAP_DUMP_DATA_CHRONO(58),
    GET_VM_STATE(59),
    GET_CLASSES(60),
    SET_RECORD_THREAD(61),
    GET_PROBE_DESCRIPTIONS(62),
    HPROF_DUMP(63),
    SET_TRACE_RECORD(64),
    GET_TRACES(65),
    ENABLE_TRIGGERS(66),
    ENABLE_TRIGGER_GROUPS(67),
    HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA(68),
    HEAP_DUMP_DATA_BIGGEST_OBJECTS(69),
    HEAP_DUMP_DATA_DOMINATED_SUCCESSORS(70),
    SET_RECORD_METHOD_STATISTICS(71),
    GET_METHOD_STATISTICS(72),
    SET_RECORD_MONITORS(73),
    THREAD_DUMP(74),
    GET_MONITOR_ID(75),
    GET_LOAD_INFO_INITIAL(76),
    GET_LOAD_INFO_CONNECTED(77),
    HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT(78),
    GET_EXECUTION_SITES(79),
    HEAP_DUMP_DATA_TO_STRING(80),
    HEAP_DUMP_DATA_SINGLE_SET_HEAPITEM_DATA(81),
    HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION(82),
    HEAP_DUMP_EVAL_TO_STRING(83),
    HEAP_DUMP_EVAL_PRIMITIVE(84),
    GET_PROBE_EVENT_DATA(85),
    GET_PROBE_TELEMETRIES_DATA(86),
    SET_RECORD_PROBE_DATA(87),
    HEAP_DUMP_STRING_SCRIPT(88),
    HEAP_DUMP_PATH_BETWEEN_OBJECTS(89),
    SET_PROBE_TRACKING(90),
    /**
     * Ids 91 to 99 are unused and NOP sits at 100, so a lookup such as fromId(95) finds no match
     * and throws.
     */
    NOP(100),
    // Commands of the agent session protocol (session handshake, recording, live views); ids follow NOP.
    HELLO(101),
    EXCHANGE_PARAMS(102),
    CONNECT(103),
    CONNECT_SESSION(104),
    DISCONNECT_SESSION(105),
    TERMINATE(106),
    ATTACH(107),
    EVENT(108),
    REQUEST_NAMES(109),
    SEND_SETTINGS(110),
    POLL_STATUS(111),
    SET_KEY(112),
    SET_CONFIG(113),
    SET_TIMER_FREQUENCY(114),
    UNSET_ALL(115),
    START_RECORDING(116),
    WRITE_HEAP_DUMP(117),
    LOAD_SNAPSHOT(118),
    GET_STATUS(119),
    GET_SESSION_STATUS(120),
    GET_STATIC_DATA(121),
    GET_PROPERTIES(122),
    GET_UNIQUE_ID(123),
    GET_EVENT_NAME(124),
    GET_PROGRESS_MONITOR_STATUS(125),
    GET_SAMPLE_DATA(126),
    GET_CPU_HOT_SPOTS(127),
    GET_ALLOC_DATA(128),
    GET_CLASS_ALLOC_DATA(129),
    GET_NATIVE_ALLOC_DATA(130),
    GET_BLOCKING_EVENTS(131),
    GET_MONITOR_DATA(132),
    GET_LOG_DATA(133),
    GET_OBJECTS_SPANNING_TIME(134),
    GET_GC_TIMESTAMPS(135),
    GET_CLASS_LOAD_DATA(136),
    GET_INTERCEPTORS(137),
    GET_PROBE_DATA(138),
    GET_PROBE_INFO(139),
    GET_CALL_DATA(140),
    GET_COLLECTION_DATA(141),
    GET_LOADED_CLASSES(142),
    GET_CLASSRELOADING_INFO(143),
    GET_COLLECTED_OBJECTS(144),
    GET_PRIMITIVE_VALUES(145);

    /**
     * Set once by the constructor and never reassigned here; the declared ids strictly increase,
     * so each is unique and fromId can stop at the first match.
     */
    private int commandId;

    /**
     * Scans values() in declaration order and returns the first constant whose id equals the
     * argument, so each call costs time proportional to the number of constants; fromId(100)
     * returns NOP.
     */
    public static CommandType fromId(int id) {
        for (CommandType type : values()) {
            if (type.getId() == id) return type;
        }
        // Thrown explicitly, so it happens whether or not assertions are enabled; AssertionError
        // is an Error, so a catch of Exception will not intercept an unknown id.
        throw new java.lang.AssertionError("no command type with id " + id + " found");
    }

    private CommandType(int commandId) {
        this.commandId = commandId;
    }

    /**
     * Inverse of fromId: for every constant t, fromId(t.getId()) returns t.
     */
    public int getId() {
        return commandId;
    }
}
