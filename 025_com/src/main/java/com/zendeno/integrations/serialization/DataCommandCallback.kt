/*
 * Hands a received command to a waiting thread. The reference is set before the latch opens, so a
 * thread returning from await sees the command.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.commands.DataCommand
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class DataCommandCallback(private val ref: AtomicReference<DataCommand<*>?>, private val latch: CountDownLatch)
    : (DataCommand<*>) -> Unit {
    override fun invoke(command: DataCommand<*>) {
        ref.set(command)
        latch.countDown()
    }
}
