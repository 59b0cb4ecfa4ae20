/*
 * The two kinds an InterestKey can have: thread or monitor.
 */
package com.zendeno.frontend.locking;

enum InterestKeyType
{
    THREAD,
    MONITOR
}
