/*
 * Kind numbers that separate exception events from error events, returned by ExceptionEvent and
 * ErrorEvent.
 */
package com.zendeno.core.io

object ExceptionEventIds {

    const val EXCEPTION_EVENT_ID = 10
    const val EXCEPTION_ERROR_EVENT_ID = 11
}
