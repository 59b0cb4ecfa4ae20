/*
 * Builds a filtered call tree from a stream of records. A record for an unknown frame pushes its
 * frame location onto the path, and onEnd pops one, so the path follows the frames currently open.
 * When a record carries classes, each class entry the filter mode accepts adds its timestamp and
 * frames to the root and to the nodes along the path, creating child nodes where none exist.
 */
package com.zendeno.core.recording

import com.zendeno.agent.util.collections.PathBuffer
import com.zendeno.core.analysis.reader.PrimitiveReader
import com.zendeno.core.comm.request.ClassFilterMode
import com.zendeno.core.comm.request.params.BaseParameter
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.util.collections.primitive.LongKeyMap

class ClassRecordCollector(private val classesBuffer: PrimitiveReader, private val classNames: LongKeyMap, private val root: CallTreeNode2,
                           private val analyzer: SnapshotAnalyzer, private val dispatcher: CommandDispatcher,
                           private val filterMode: ClassFilterMode, private val parameter: BaseParameter) : SnapshotAnalyzer.RecordListener {
  private val path = PathBuffer<FrameLocation>()

  public override fun onRecord(isKnown: kotlin.Boolean, methodId: Long, lineNumber: Short, time: Long,
                               sampleCount: Int, classCount: Int, stackTraceId: Int): Unit {
    if (!isKnown) {
      path.push(FrameLocation(methodId, lineNumber))
    }
    if (classCount > 0) {
      // classCount works as a 1-based index with 0 meaning no classes: 3 seeks to byte 8, where an
      // int count is followed by that many entries of a long id, a long timestamp and an int frame
      // count.
      classesBuffer.seek((classCount - 1).toLong() * 4)
      val count = classesBuffer.readInt()
      for (i in 0 until count) {
        val id = classesBuffer.readLong()
        val timestamp = classesBuffer.readLong()
        val frames = classesBuffer.readInt()
        if (filterMode.accepts(id, classNames)) {
          var node = root
          node.accumulate(timestamp, frames)
          // Each accepted entry updates the root plus one node per path frame, so a path of 2
          // frames updates 3 nodes.
          for (key in path) {
            val child = node.addOrGetChild(key, CallTreeNode2.CHILD_CREATOR)
            node = child
            child.accumulate(timestamp, frames)
          }
        }
      }
    }
  }

  public fun getPath(): PathBuffer<FrameLocation> {
    return path
  }

  public override fun onEnd(): Unit {
    if (!path.isEmpty()) {
      path.pop()
    }
  }
}
