package com.zendeno.core.jfr.parameter.allocation

import com.zendeno.core.comm.parameters.CommandParameters
import com.zendeno.core.jfr.parameter.NameFilter

/**
 * Base of the allocation requests on a recorded snapshot. Besides the view parameters of every
 * command it carries the class filter: a filter that is not empty restricts the allocation tree to
 * the allocations of the accepted classes. T is the concrete subclass.
 */
abstract class AllocationParameters<T : AllocationParameters<T>>(
    val classFilter: NameFilter?
) : CommandParameters<T>()
