/*
 * A call-tree node built with both constructor arguments zero, plus one mutable long.
 */
package com.zendeno.core.event

import com.zendeno.core.heap2.CallTreeNode2

class DurationHolder : CallTreeNode2(0, 0) {
    var value2: Long = 0
}
