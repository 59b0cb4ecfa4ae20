package c.f.n.router;

/**
 * Stage that is called with a route state, the routing step and a kind.
 */
interface PenaltyStage {
    public static final byte KIND_NODE = 0;
    public static final byte KIND_BEND = 1;
    public static final byte KIND_PORT = 2;

    /**
     * kind is one of KIND_NODE, KIND_BEND or KIND_PORT.
     */
    void route(RouteState state, RoutingStep api, byte kind);
}
