/*
 * Supplies the nodes MBeanTreeBuilder assembles: a root, one node per top-level attribute, and a
 * named node for each return value or nested value.
 */
package com.zendeno.telemetry2;

import javax.management.MBeanAttributeInfo;
import javax.management.openmbean.OpenType;

public interface TreeNodeFactory <T extends TreeNode, R extends TreeNode> {
    R createRoot();

    T createAttributeNode(MBeanAttributeInfo attributeInfo, Object value, OpenType openType);

    T createNode(String name, Object value, OpenType openType);
}
