package com.zendeno.integrations.dispatch

import com.zendeno.integrations.commands.DataCommand
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * A callback capturing a [result] and marking that as done in the given [latch].
 */
internal class ResultCapture(private val result: AtomicReference<DataCommand<*>?>, private val latch: CountDownLatch) : (DataCommand<*>) -> Unit {
    fun accept(dataCommand: DataCommand<*>) {
        // The result is set before the count down, so a thread released by await reads the stored
        // value. Later calls overwrite it.
        result.set(dataCommand)
        latch.countDown()
    }

    override fun invoke(dataCommand: DataCommand<*>) = accept(dataCommand)
}
