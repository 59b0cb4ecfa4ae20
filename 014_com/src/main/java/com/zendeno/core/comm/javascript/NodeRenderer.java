/*
 * Callbacks that render frame keys and append frames to paths.
 */
package com.zendeno.core.comm.javascript;

public interface NodeRenderer {
   String render(FrameKey key);

   boolean appendFrame(StringBuilder str, String frame, int depth, boolean hasChildren, boolean lastChild);
}
