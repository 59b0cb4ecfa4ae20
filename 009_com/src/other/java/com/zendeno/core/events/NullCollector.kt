package com.zendeno.core.events

import org.openjdk.jmc.flightrecorder.parser.ValueField

/**
 * An event collector that creates no callback and always has false as its result.
 */
class NullCollector : Collector<Boolean>() {

    /**
     * False means this collector never contributes a result.
     */
    override fun getResult(): Boolean {
        return false
    }

    /**
     * A null callback means no events of this type are read.
     */
    override fun createCallback(typeIdentifier: String, valueFields: MutableList<ValueField>): ((Array<Any?>) -> Unit)? {
        return null
    }
}
