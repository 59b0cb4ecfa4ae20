/*
 * Holds a single ProbeOptions instance that every caller of getInstance shares.
 */
package com.zendeno.core.io

import com.zendeno.core.events.ProbeOptions

public object SharedState {
    private val instance: ProbeOptions = ProbeOptions()

    @JvmStatic
    public fun getInstance(): ProbeOptions {
        return instance
    }
}
