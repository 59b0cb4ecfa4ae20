/*
 * Turns each JFR item iterable into a handler for single file I/O items. If the closure was built
 * with isRead false, or the iterable's type has no path attribute, it returns the no-op
 * SkipItemHandlerTwo. Otherwise a SampleHandler reads each item's path and normalizes it through
 * the shared processor. It then hands the path, the bytes accessor, the shared list and the timing
 * arguments to the processor's record method.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2 as CallTree
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import com.zendeno.core.jfr2.ThreadData

class AaClosure6(
  private val processor: EventProcessor,
  private val isRead: Boolean,
  private val list: List<*>
) : (IItemIterable) -> ((IItem, CallTree?, ThreadData, Long, Long) -> Unit) {
  override fun invoke(itemIterable: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
    return createSampler(itemIterable)
  }

  fun createSampler(itemIterable: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
    if (!isRead) {
      return SkipItemHandlerTwo
    }

    val type = itemIterable.type
    val isFileRead = type.identifier == "jdk.FileRead"
    // The bytes attribute is chosen by whether the type identifier is jdk.FileRead. Its accessor
    // may be null for a type lacking that attribute, and it is passed on as it is.
    val pathAccessor = JdkAttributes.IO_PATH.getAccessor(type)
    val bytesAccessor =
      (if (isFileRead) JdkAttributes.IO_FILE_BYTES_READ else JdkAttributes.IO_FILE_BYTES_WRITTEN)
        .getAccessor(type)
    return when {
      pathAccessor != null -> SampleHandler(this, pathAccessor, bytesAccessor, isFileRead)
      else -> SkipItemHandlerTwo
    }
  }

  private class SampleHandler(
    private val outer: AaClosure6,
    private val pathAccessor: IMemberAccessor<*, IItem>,
    private val bytesAccessor: IMemberAccessor<*, IItem>?,
    private val isRead: Boolean
  ) : (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
    override fun invoke(
      item: IItem,
      callTree: CallTree?,
      threadData: ThreadData,
      startTime: Long,
      endTime: Long
    ) {
      sample(item, callTree, threadData, startTime, endTime)
    }

    fun sample(item: IItem, callTree: CallTree?, threadData: ThreadData, startTime: Long, endTime: Long) {
      // An item with no path is recorded under the string "null" rather than dropped.
      val path = pathAccessor.getMember(item) as String? ?: "null"
      val pathName = outer.processor.normalize(path)
      outer.processor.record(
        outer.list,
        bytesAccessor,
        item,
        isRead,
        pathName,
        callTree,
        threadData,
        startTime,
        endTime
      )
    }
  }
}
