package com.zendeno.agent.collections.stacks

/**
 * A stack of boolean marks, one per open level of a tree walk.
 */
class MarkStack {
    private var marks = BooleanArray(16)
    private var size = 0
    // number of true marks currently on the stack
    private var marked = 0

    fun push(mark: Boolean) {
        if (size == marks.size) {
            marks = marks.copyOf(size * 2)
        }
        marks[size++] = mark
        if (mark) marked++
    }

    /**
     * Removes and returns the top mark; an empty stack throws NoSuchElementException.
     */
    fun pop(): Boolean {
        if (size == 0) throw NoSuchElementException()
        val mark = marks[--size]
        if (mark) marked--
        return mark
    }

    fun isEmpty(): Boolean = size == 0

    /**
     * True when every mark on the stack is set; an empty stack counts as all marked.
     */
    fun isAllMarked(): Boolean = marked == size
}
