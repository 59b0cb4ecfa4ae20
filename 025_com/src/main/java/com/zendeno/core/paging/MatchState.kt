package com.zendeno.core.paging

/**
 * Whether the node a tree visitor has just entered was matched. The visitor sets it in preVisit and
 * reads it in postVisit.
 */
class MatchState {

    var isMatched: Boolean = false
}
