package com.zendeno.core.comm.parameters

/**
 * Request for the CPU call tree of the selected threads.
 */
open class CpuRequestParameters<T> : ThreadFilterParameters<T>()
