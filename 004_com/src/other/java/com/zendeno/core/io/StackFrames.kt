/*
 * Turns a call tree node into a list of stack frames by following parent links from the given node
 * upward.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation

object StackFrames {

    fun toFrames(frame: CallTreeNode2?): List<FrameLocation> {
        if (frame == null) return emptyList()
        val list = arrayListOf<FrameLocation>()
        var f = frame
        // The node with no parent is the tree root and is left out. The list therefore runs from
        // the given node up to a child of the root, and a root alone gives an empty list.
        while (f != null && f.parent != null) {
            list.add(FrameLocation(f.frameId, f.lineNumber))
            f = f.parent
        }
        return list
    }
}
