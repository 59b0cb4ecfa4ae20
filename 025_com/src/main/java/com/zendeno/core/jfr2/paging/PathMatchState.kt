package com.zendeno.core.jfr2.paging

/**
 * The match flags of the nodes on the current visit path, one per open node: a visitor pushes the
 * flag of a node before its children are visited and pops it afterwards, so the top always belongs
 * to the parent of the next child.
 */
class PathMatchState {

    private var flags = BooleanArray(16)
    private var size = 0

    fun push(matched: Boolean) {
        if (size == flags.size) {
            flags = flags.copyOf(size * 2)
        }
        flags[size++] = matched
    }

    fun pop(): Boolean {
        if (size == 0) throw NoSuchElementException("empty")
        return flags[--size]
    }

    fun peek(): Boolean {
        if (size == 0) throw NoSuchElementException("empty")
        return flags[size - 1]
    }

    /** Whether the node on top, the parent of the node being checked, matched. */
    fun isParentMatched(): Boolean = peek()

    fun isEmpty(): Boolean = size == 0

    fun isNotEmpty(): Boolean = size != 0
}
