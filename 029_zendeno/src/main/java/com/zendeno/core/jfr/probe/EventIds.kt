/*
 * Integer codes for class load and unload events.
 */
package com.zendeno.core.jfr.probe

object EventIds {

    const val LOAD_EVENT = 10

    const val UNLOAD_EVENT = 11
}
