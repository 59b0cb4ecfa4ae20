/*
 * Fixed thread identity for the combined sampler: id -1, constant name, no group, not virtual.
 */
package com.zendeno.core.jfr

import org.openjdk.jmc.common.IMCThread

object AllVirtualThreads : IMCThread {

    override fun getThreadId(): Long = -1L

    override fun getThreadName(): String = "All virtual threads"

    override fun getThreadGroup(): Nothing? = null

    override fun isVirtual(): Boolean = false

}
