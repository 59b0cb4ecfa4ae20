package com.zendeno.core.recording

import org.openjdk.jmc.common.IMCThread

/**
 * Whether the thread is a virtual thread. The JFR parser on the class path has no
 * IMCThread.isVirtual; the JVM reports virtual threads in the thread group "VirtualThreads".
 */
internal val IMCThread.isVirtual: Boolean
    get() = threadGroup?.name == "VirtualThreads"
