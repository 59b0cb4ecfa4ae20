package com.zendeno.core.heap2;

/**
 * How the frames of a class are recorded: components (ids below 50) are cumulated into one node,
 * the 50s are payload and split kinds, and the 80s are the call tree's own markers. The ids are
 * written to snapshots and messages, so they must stay unique and unchanged.
 */
public enum FrameType {
    NONE(0),

    // web server services
    SERVLET(1),
    JSP(2),

    EJB_OBJECT(3),
    EJB_HOME(4),
    FILTER(5),
    EJB_STATEFUL(6),
    EJB_STATELESS(7),
    EJB_MESSAGE_DRIVEN(8),
    EJB_ENTITY(9),
    RMI_REMOTE(10),
    RMI_IMPL(11),
    WEB_SERVICE(12),
    EJB_REMOTE(13),
    EJB_SINGLETON(14),
    SPRING(15),

    PAYLOAD_CLASS(50),
    SPLIT_FILTERED_CLASS(51),
    SPLIT_UNFILTERED_CLASS(52),
    SPLIT_JAVA_SCRIPT(53),

    CUMULATION_CLASS(80),
    UNRECORDED(81),
    FILTERED_STACK(82),
    TRACKING_SUSPENDED(83),
    SYNTHETIC_NODE(84),
    TRUNCATED_TRACES(85);

    private final int id;

    FrameType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Linear scan; an unknown id throws, since the id comes from a message of a known version.
     */
    public static FrameType fromId(int id) {
        for (FrameType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("no frame type with id " + id);
    }

    /**
     * Like fromId, but a code this version does not know reads as NONE, so snapshots of newer
     * versions still load.
     */
    public static FrameType fromCode(int code) {
        for (FrameType type : values()) {
            if (type.id == code) {
                return type;
            }
        }
        return NONE;
    }

    /**
     * Component kinds, whose methods are shown cumulated into one node per component.
     */
    public static boolean isCumulated(FrameType type) {
        return type != null && type.id > 0 && type.id < 50;
    }

    /**
     * Component kinds and the cumulation class itself.
     */
    public static boolean isCumulationType(FrameType type) {
        return isCumulated(type) || type == CUMULATION_CLASS;
    }

    /**
     * Payload, split, synthetic and truncated-trace kinds: nodes that stand for no real class.
     */
    public static boolean isSpecial(FrameType type) {
        return type == PAYLOAD_CLASS || type == SPLIT_FILTERED_CLASS || type == SPLIT_UNFILTERED_CLASS ||
               type == SPLIT_JAVA_SCRIPT || type == SYNTHETIC_NODE || type == TRUNCATED_TRACES;
    }

    /**
     * The call tree's own markers (ids in the 80s).
     */
    public static boolean isInternal(FrameType type) {
        return type != null && type.id >= 80;
    }

    /**
     * Only plain classes and component classes are capped; a missing mode counts as plain.
     */
    public static boolean supportsCapping(FrameType type) {
        return type == null || type.id < 50;
    }

    /**
     * Markers other than the cumulation class take no part in tracking.
     */
    public static boolean excludesTracking(FrameType type) {
        return type != null && type.id > CUMULATION_CLASS.id;
    }
}
