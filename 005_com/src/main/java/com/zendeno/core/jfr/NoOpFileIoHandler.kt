/*
 * A singleton handler that ignores every row. FileIoHandlerFactory returns it when file I/O
 * handling is off or the schema has no path field.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2

internal object NoOpFileIoHandler :
    Function5<Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long, Unit> {
    override fun invoke(
        row: Array<Any?>, stack: CallTreeNode2?, thread: AbstractSampler, timestamp: Long, duration: Long,
    ) {}
}
