/*
 * A fixed thread identity with id -1, the name "All virtual threads" and no thread group.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCThreadGroup

object AllVirtualThreads : IMCThread {
    override fun getThreadId(): Long = -1
    override fun getThreadName(): String = "All virtual threads"
    fun isVirtual(): Boolean = false
    override fun getThreadGroup(): IMCThreadGroup? = null
}
