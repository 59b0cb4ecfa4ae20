package com.zendeno.core.snapshot.events

/**
 * How many events of one JFR event type the parser has seen; the count goes on past the number of
 * events that are kept.
 */
class EventCounter {
    var count = 0L
}
