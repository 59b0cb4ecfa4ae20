/*
 * Stateless singleton with the five-argument per-item handler signature; it ignores every argument
 * and records nothing.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2 as CallTree
import org.openjdk.jmc.common.item.IItem
import com.zendeno.core.jfr2.ThreadData

object SkipItemHandlerFive : (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
  override fun invoke(
    item: IItem,
    callTree: CallTree?,
    threadData: ThreadData,
    startTime: Long,
    endTime: Long
  ) {
    // noop
  }
}
