package com.zendeno.core.events

/**
 * An event collector whose result is always null.
 */
abstract class AbstractNullCollector : Collector<Any?>() {

    /**
     * Always null, so subclasses deliver their data through flush side effects rather than the
     * result.
     */
    open val nullValue: Void?
        get() = null

    override fun getResult(): Any? {
        return nullValue
    }
}
