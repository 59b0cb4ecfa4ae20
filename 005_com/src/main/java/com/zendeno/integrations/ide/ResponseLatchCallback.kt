/*
 * Callback that stores the response in the shared reference before counting down the latch, so a
 * thread waiting on the latch then finds the response set. This order matters, because counting
 * down first could wake the waiter before the response is stored.
 */
package com.zendeno.integrations.ide

import com.zendeno.integrations.commands.DataCommand
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class ResponseLatchCallback(val ref: AtomicReference<DataCommand<*>?>, val latch: CountDownLatch) : (DataCommand<*>) -> Unit {
    override fun invoke(response: DataCommand<*>) {
        ref.set(response)
        latch.countDown()
    }
}
