/*
 * Gives each member name an id the first time it is seen and returns the same MethodInfo2 for
 * repeats.
 */
package com.zendeno.core.recording

import com.zendeno.core.events.MethodInfo2
import java.util.concurrent.atomic.AtomicReference

internal class MemberNameLookup(
    private val members: HashMap<String, MethodInfo2>,
    private val counter: AtomicReference<Int?>
) : (String) -> MethodInfo2 {

    override fun invoke(p1: String): MethodInfo2 {
        return getOrCreateMember(p1)
    }

    fun getOrCreateMember(s: String): MethodInfo2 {
        // The counter must hold a value before the first new name or the !! throws. For example,
        // counter 5 gives the new name id 5 and leaves 6, while a repeated name leaves the counter
        // untouched.
        return members.getOrPut(s) {
            // Hand out the current counter value as id and advance the counter
            val id = counter.get()!!
            counter.set(id + 1)
            MethodInfo2(id, s, 2, 0)
        }
    }
}
