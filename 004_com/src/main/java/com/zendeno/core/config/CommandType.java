/*
 * Enumerates the command types that AgentSession.execute runs on an agent channel, each with a
 * fixed numeric id and a flag for whether a reply is expected. The ids are not contiguous (5, 6
 * and 8 are absent, for example), so fromId searches all constants rather than indexing into
 * values(), and an id with no constant raises AssertionError. Constants declared with one argument
 * go through the one-argument constructor, which sets the reply flag to false.
 */
package com.zendeno.core.config;

@SuppressWarnings({"UnusedDeclaration", "SpellCheckingInspection"})
public enum CommandType
{
    // Ids must stay unique, since fromId returns the first constant whose id matches and a later
    // constant with a duplicate id could never be found by id; a second argument of true marks a
    // command that expects a reply.
    SET_CONNECTION_PARAMETERS(1, true),
    ID_SIZE(2, true),
    HEAP_USAGE(3),
    TOTAL_HEAP_USAGE(4),
    HEAP_DUMP(7),
    EXPAND_INVOCATION_NODE(9),
    EXPAND_HOTSPOT_NODE(10),
    THREAD_DESCRIPTIONS(11),
    HEAP_DUMP_DATA_CLASSES(12),
    HEAP_DUMP_DATA_ALLOCATIONS(13),
    HEAP_DUMP_DATA_SINGLE_INCOMING_REFERENCES(14),
    HEAP_DUMP_DATA_SINGLE_HEAPITEM_DATA(15),
    HEAP_DUMP_DATA_FIRST_HEAPITEM_DATA(18),
    HEAP_DUMP_DATA_NEXT_HEAPITEM_DATA(19),
    HEAP_DUMP_DATA_EXPAND_ALLOCATION_NODE(20),
    HEAP_DUMP_CREATE_DATASET(21),
    TELEMETRY_DATA(22),
    DISCONNECT(23, true),
    ALLOCATION_UPDATE(24),
    EXPAND_ALLOCATION_NODE(25),
    RUN_GC(30),
    GET_LIBRARY_VERSION(31, true),
    SAVE_SNAPSHOT(32),
    GET_LOAD_DATA(33, true),
    SET_VIEW_FILTER(34),
    MONITOR_USAGE_HISTORY(35),
    MONITOR_USAGE_CURRENT(36),
    MONITOR_USAGE_STATS(37),
    SET_RECORD_CPU(38),
    INVOCATION_TREE_UPDATE(41),
    HOTSPOT_TREE_UPDATE(42),
    GET_STATE(44, true),
    KILL(46, true),
    HEAP_DUMP_PATH_TO_ROOT(47),
    INTERRUPT(48, true),
    SET_RECORD_ALLOC(49),
    INDEPENDENT_CPU_TREE(50),
    ALLOCATION_HOTSPOT_UPDATE(51),
    EXPAND_ALLOCATION_HOTSPOT_NODE(52),
    HEAP_DUMP_DATA_ALLOCATION_HOTSPOTS(53),
    HEAP_DUMP_DATA_DEEP_SIZE_SET(56),
    PAYLOAD_HOTSPOT_UPDATE(57),
    HEAP_DUMP_DATA_CHRONO(58),
    GET_VM_STATE(59, true),
    GET_CLASSES(60),
    SET_RECORD_THREAD(61),
    GET_PROBE_DESCRIPTIONS(62, true),
    HPROF_DUMP(63),
    SET_TRACE_RECORD(64),
    GET_TRACES(65),
    ENABLE_TRIGGERS(66),
    ENABLE_TRIGGER_GROUPS(67),
    HEAP_DUMP_DATA_HEAPITEM_PRIM_DATA(68),
    HEAP_DUMP_DATA_BIGGEST_OBJECTS(69),
    HEAP_DUMP_DATA_DOMINATED_SUCCESSORS(70),
    GET_OUTLIER_DETECTION(72),
    SET_RECORD_MONITORS(73),
    THREAD_DUMP(74),
    GET_MONITOR_TAG(75),
    GET_LOAD_INFO_INITIAL(76, true),
    GET_LOAD_INFO_CONNECTED(77),
    HEAP_DUMP_DATA_EXPAND_ALLOCATION_HOTSPOT(78),
    GET_EXECUTION_SITES(79),
    HEAP_DUMP_DATA_TO_STRING(80),
    HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION(82),
    HEAP_DUMP_EVAL_TO_STRING(83),
    HEAP_DUMP_EVAL_PRIMITIVE(84),
    GET_PROBE_EVENT_DATA(85),
    GET_PROBE_TELEMETRIES_DATA(86),
    SET_RECORD_PROBE_DATA(87),
    HEAP_DUMP_STRING_SCRIPT(88),
    HEAP_DUMP_PATH_BETWEEN_OBJECTS(89),
    SET_PROBE_TRACKING(90),
    SNAPSHOT_UPDATE_LEGACY(91),
    GET_CONTROL_OBJECT_TAG(92),
    INIT_RECORDINGS(93, true),
    PING(94, true),
    HEAP_DUMP_DATA_SINGLE_OUTGOING_REFERENCES(95),
    MBEAN_LIST(96),
    MBEAN_DATA(97),
    MBEAN_OPERATION(98),
    MBEAN_SET_ATTRIBUTE(99),
    SET_MBEAN_TELEMETRIES(100),
    SET_SCRIPT_TELEMETRIES(101),
    GET_JAVA_SCRIPT_TREE(102),
    HEAP_DUMP_DATA_STRING_DATA(103),
    HEAP_DUMP_EVAL_STRING_EXPRESSION(104),
    PAYLOAD_CALLTREE_UPDATE(105),
    EXPAND_PAYLOAD_CALLTREE_NODE(106),
    QUICK_INFO_ALLOCATION_NODE(107),
    QUICK_INFO_INVOCATION_NODE(108),
    QUICK_INFO_PAYLOAD_CALLTREE_NODE(109),
    HEAP_DUMP_DATA_QUICK_INFO_ALLOCATION_NODE(110),
    GET_PAYLOAD_DESCRIPTORS(111),
    ALLOCATION_TREE_CLASSES(112),
    RESET_SPLITTING_CAP(113),
    GET_COMPLEXITY_DATA(114),
    SET_COMPLEXITY_RECORD(115),
    SET_COMPLEXITY_METHODS(116),

    HEAP_DUMP_MARK_OLD(117),

    SET_VM_EXIT_HANDLING(118, true),
    GET_METHODS_OF_CLASS(119),
    HEAP_DUMP_MERGED_INCOMING(120),
    HEAP_DUMP_MERGED_OUTGOING(121),
    HEAP_DUMP_MERGED_INCOMING_DOMINATORS(122),
    HEAP_DUMP_REVERSE_INCOMING_DOMINATORS(123),
    HEAP_DUMP_EXPAND_MERGED(124),
    GET_CALL_SITES(125),
    CONFIGURE_CALL_TREE_TRACKING(126),
    CHANGE_HTTP_CLIENT_TIMING(127),
    ADD_CONFIG_MODIFICATION(128),
    CHANGE_ALLOCATION_SETTINGS(129),
    REMOVE_TEMP_TEST_FILE(130, true),
    RESET_GC_ALLOCATIONS(131),
    FIND_CALL_TREE_THREAD(132),
    FIND_HOTSPOT_THREAD(133),
    JFR_BROWSER_DATA(134),
    GC_DATA(135),
    GET_PROBE_CONTROL_OBJECTS(138);

    // Linear scan over values(), which returns a fresh copy of the constant array on each call, so
    // a lookup costs time in proportion to the number of constants. For example, fromId(9) returns
    // EXPAND_INVOCATION_NODE and fromId(5) throws.
    public static CommandType fromId(int id) {
        for(CommandType commandType : values()) {
            if (commandType.getCommandId() == id) {
                return commandType;
            }
        }
        // AssertionError is an Error, not an Exception, so a caller catching Exception will not
        // intercept an unknown id.
        throw new AssertionError("no command type with id " + id + " found");
    }

    private final int commandId;

    private final boolean expectsReply;

    // Used by every constant declared with only an id, giving expectsReply false.
    private CommandType(int commandId) {
        this(commandId, false);
    }

    private CommandType(int commandId, boolean expectsReply) {
        this.commandId = commandId;
        this.expectsReply = expectsReply;
    }

    public int getCommandId()
    {
        return this.commandId;
    }

    // True only for constants declared with a second argument of true, such as PING or GET_STATE.
    public boolean getExpectsReply() {
        return expectsReply;
    }
}
