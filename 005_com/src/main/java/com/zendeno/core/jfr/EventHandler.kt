package com.zendeno.core.jfr

import org.openjdk.jmc.flightrecorder.parser.ValueField

/** Base class for handling JFR events of an event type with a given set of fields. */
abstract class EventHandler<T> {

    /** Creates the handler for the named event type and its fields. */
    abstract fun createHandler(name: String, fields: List<ValueField>): (Array<Any?>) -> Unit

    /** Returns the collected result. */
    abstract fun produce(): T

    /**
     * Does nothing by default; subclasses override it to clear collected state.
     */
    open fun reset() {}

}
