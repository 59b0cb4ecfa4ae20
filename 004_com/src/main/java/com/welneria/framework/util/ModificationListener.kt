package com.welneria.framework.util

/**
 * Defines a listener (callback) interface for when an object's state has been modified.
 */
interface ModificationListener {
    /**
     * Notifies a listener when the listened object's state has been modified.
     */
    fun modified()
}
