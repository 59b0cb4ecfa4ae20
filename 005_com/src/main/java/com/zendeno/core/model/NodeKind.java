/*
 * Lists the kinds of profiled nodes, each with a numeric id and flags for the web tier and the EJB
 * domain, and groups them through static tests. Ids below 50 are component kinds such as servlets
 * and EJBs, ids from 50 are payload and split nodes, and ids from 80 are special nodes. fromId
 * maps an id back to its kind.
 */
package com.zendeno.core.model;

public enum NodeKind {
    NONE(0, false, false),

    // web server services
    SERVLET(1, false, false),
    JSP(2, true, false),

    EJB_OBJECT(3, true, true),
    EJB_HOME(4, true, true),
    FILTER(5, false, false),
    EJB_STATEFUL(6, false, true),
    EJB_STATELESS(7, false, true),
    EJB_MESSAGE_DRIVEN(8, false, true),
    EJB_ENTITY(9, false, true),
    RMI_REMOTE(10, true, false),
    RMI_IMPL(11, false, false),
    WEB_SERVICE(12, true, false),
    EJB_REMOTE(13, true, true),
    EJB_SINGLETON(14, false, true),
    SPRING(15, false, true),

    PAYLOAD_CLASS(50, false, false),
    SPLIT_FILTERED_CLASS(51, false, false),
    SPLIT_UNFILTERED_CLASS(52, false, false),
    SPLIT_JAVA_SCRIPT(53, false, false),

    CUMULATION_CLASS(80, false, false),
    UNRECORDED(81, false, false),
    FILTERED_STACK(82, false, false),
    TRACKING_SUSPENDED(83, false, false),
    SYNTHETIC_NODE(84, false, false),
    TRUNCATED_TRACES(85, false, false);

    /**
     * The agent's annotation class (component id 50) is the payload class.
     */
    public static final NodeKind ANNOTATION_CLASS = PAYLOAD_CLASS;

    private final int id;
    private final boolean webTier;
    private final boolean ejbBased; // belongs to EJB domain

    /**
     * Linear search; an id with no kind throws AssertionError instead of returning null.
     */
    public static NodeKind fromId(int id) {
        for (NodeKind type : NodeKind.values()) {
            if (type.getId() == id)
                return type;
        }
        throw new AssertionError("no component type with id " + id + " found");
    }

    NodeKind(int id, boolean webTier, boolean ejbBased) {
        this.id = id;
        this.webTier = webTier;
        this.ejbBased = ejbBased;
    }

    public int getId() {
        return id;
    }

    public boolean isWebTier() {
        return webTier;
    }

    public boolean isEjbBased() {
        return ejbBased;
    }

    /**
     * True for ids below 50 and for CUMULATION_CLASS (80). For example, SPRING (15) is recordable
     * and PAYLOAD_CLASS (50) is not. Null gives false.
     */
    public static boolean isRecordable(NodeKind node) {
        if (node == null)
            return false;
        int id = node.id;
        return id < 50 || id == 80;
    }

    /**
     * Covers payload, split JavaScript and both split class kinds.
     */
    public static boolean isPayloadLike(NodeKind node) {
        return node == NodeKind.PAYLOAD_CLASS ||
                node == NodeKind.SPLIT_JAVA_SCRIPT ||
                isSplitClass(node);
    }

    /**
     * Adds SYNTHETIC_NODE and TRUNCATED_TRACES to the payload-like kinds.
     */
    public static boolean isSyntheticLike(NodeKind node) {
        return node == SYNTHETIC_NODE || node == TRUNCATED_TRACES || isPayloadLike(node);
    }

    /**
     * These kinds mark synthetic nodes, which are never shown as hotspots or with line numbers.
     * Null gives false.
     */
    public static boolean isSpecialKind(NodeKind node) {
        // Unlike isPayloadLike, this leaves out SPLIT_UNFILTERED_CLASS and includes
        // TRUNCATED_TRACES.
        return node == PAYLOAD_CLASS ||
                node == SPLIT_FILTERED_CLASS ||
                node == SPLIT_JAVA_SCRIPT ||
                node == TRUNCATED_TRACES;
    }

    public static boolean isSplitClass(NodeKind nodeKind) {
        return nodeKind == NodeKind.SPLIT_FILTERED_CLASS || nodeKind == NodeKind.SPLIT_UNFILTERED_CLASS;
    }

}
