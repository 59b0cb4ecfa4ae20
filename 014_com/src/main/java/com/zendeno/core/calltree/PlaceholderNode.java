/*
 * Empty subclass that adds nothing to BaseCallNode.
 */
package com.zendeno.core.calltree;

public class PlaceholderNode extends BaseCallNode {
}
