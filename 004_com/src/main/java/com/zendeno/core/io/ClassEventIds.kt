/*
 * Kind numbers for class events and class error events, compared against getKind results.
 */
package com.zendeno.core.io

object ClassEventIds {

    const val CLASS_EVENT_ID = 10
    const val CLASS_ERROR_EVENT_ID = 11
}
