/*
 * Callback that hands a received command to a waiting thread through a shared reference and a
 * latch.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.commands.DataCommand
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class B2Closure2(private val ref: AtomicReference<DataCommand<*>?>, private val latch: CountDownLatch) : (DataCommand<*>) -> Unit {
    override fun invoke(command: DataCommand<*>) {
        // Set before countDown, so a thread released from await sees the command.
        ref.set(command)
        latch.countDown()
    }
}
