package com.zendeno.core.analysis

import com.zendeno.core.tree.ProbeContext

/**
 * The exclusion test a tree transform uses, given as a function of the class name; built by the
 * session from its view filter.
 */
fun interface ProbeContextTree : ProbeContext
