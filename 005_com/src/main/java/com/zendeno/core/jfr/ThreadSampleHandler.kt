/*
 * Adds each sample's stack to its thread's sample tree with a weight of 1, without a node cache.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.EventTimes

internal class ThreadSampleHandler(
    private val factory: ThreadSampleFactory,
    private val times: EventTimes,
    private val snapshot: SnapshotReader,
) : (Array<Any?>) -> Unit {

    override fun invoke(os: Array<Any?>) {
        // The flag is set before the thread check, so a row without a thread still counts as
        // sampled.
        factory.threadSampled = true
        val thread = times.getThread(os) ?: return
        val threadData = snapshot.getOrCreateThreadOf(thread)
        val root = threadData.sampleRoot()
        snapshot.buildStackOf(times.getStacktrace(os), root, 1L, 0, false, null)
    }
}
