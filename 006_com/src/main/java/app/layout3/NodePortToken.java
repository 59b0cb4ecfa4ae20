package app.layout3;

/**
 * Parameter type of the
 * {@link NodePortConfigRegistry#NodePortConfigRegistry(NodePortToken)}
 * constructor.
 */
class NodePortToken {}
