package com.zendeno.telemetry2;

/**
 * T is the node type and R the root type, which must itself be a T.
 */
public interface TreeNodeSupplier<T extends TreeNode2, R extends T> {
    /**
     * @return A root node
     */
    R createRoot();

    /**
     * Create a leaf node
     */
    T createTypedNode(String name, String fullPath);

    /**
     * Create an inner node
     */
    T createNode(String name);

    /**
     * @param name The name of the key-value pair
     * @param value The value of the key-value pair
     * @return The node name for the key-value pair
     */
    String keyFor(String name, String value);
}
