package com.zendeno.core.model.data.frame;

/**
 * A node of a merged reference tree as it is handed out in results and sent back in requests.
 */
public interface ReferenceNode {
}
