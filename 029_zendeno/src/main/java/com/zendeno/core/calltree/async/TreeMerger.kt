/*
 * Builds a merged copy of a call tree by walking the source depth first while a cursor, `current`,
 * tracks the matching node in the new tree. Each visited node is mapped to a frame location, and
 * the cursor moves to that location's child unless the node is skipped or repeats the cursor's
 * location. Counts, depth, hits and values are then added to the node the cursor lands on.
 * postVisit moves the cursor back to its parent when the last stored flag says preVisit descended.
 */
package com.zendeno.core.calltree.async

import com.zendeno.core.tree.MergeOptions
import com.zendeno.core.tree.ProbeContext
import com.zendeno.core.data.ProfileSource
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.core.heap2.FrameLocation
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.messages.GroupingMode
import com.zendeno.core.util.TreeVisitor
import com.zendeno.core.util.ref.Cell

/**
 * Builds a copy of a call tree in which frames are merged according to the grouping mode.
 */
class TreeMerger(
    profile: ProfileSource,
    context: ProbeContext,
    private val rootKey: Long,
    private val mode: GroupingMode,
    private val options: MergeOptions = MergeOptions.DEFAULT
) : MethodNodeFilter<TreeMerger>(profile, context) {

  fun merge(source: CallTreeNode2, asyncOnly: Boolean, suspendedOnly: Boolean): CallTreeNode2 {
    val result = source.create(0L, 0)

    source.visit(object : TreeVisitor() {
      var current: CallTreeNode2 = result
      val changed = Cell<Boolean>()

      override fun preVisit(o: Any): Boolean {
        if (o != source) {
          val node = o as CallTreeNode2
          var newKey = node.key
          var newLineNumber = node.lineNumber
          var skip = false
          var unknown = true

          // A node whose key equals rootKey keeps its key and line and stays unknown, so it always
          // gets its own child.
          if (newKey != rootKey) {
            val frameDesc = descOf(node)
            if (frameDesc != null) {
              val classRecord = frameDesc.type
              // Frames with a known, non-internal type lose their line number, so all lines of one
              // type share a location.
              if (classRecord != null && !FrameType.isInternal(classRecord.cumulationMode)) {
                unknown = false
                newLineNumber = 0
                if (mode === GroupingMode.CLASS) {
                  newKey = classRecord.retainedSize
                } else if (mode === GroupingMode.PACKAGE) {
                  newKey = classRecord.shallowSize
                } else if (classRecord.cumulationMode === FrameType.NONE) {
                  skip = true
                } else {
                  newKey = classRecord.retainedSize
                }
              }
            }
          }

          // Known frames descend only when their location differs from the cursor's, so in CLASS
          // mode two nested frames of one type collapse into a single node.
          val doMerge = !skip && (unknown || current.key != newKey || current.lineNumber != newLineNumber)
          changed.value = doMerge

          if (doMerge) {
            current = current.getOrAddChild(FrameLocation(newKey, newLineNumber), CallTreeNode2.FACTORY)
          }

          options.onMerged(node, current)

          val newNode = current
          // With asyncOnly, suspendedOnly or a skipped frame, a node that did not descend adds no
          // counts to the node it collapsed into.
          if ((suspendedOnly || asyncOnly || skip) && !doMerge) {
            // Nothing to copy for filtered, unmerged nodes
          } else {
            // Merge the node and also copy timings
            if (node is TimedNode && newNode is TimedNode) {
              if (node.isCollapsed) {
                newNode.setCollapsed(true)
              }
              // The first time depth data reaches an unflagged node, its state is created and
              // seeded with its own count before the source depth is added.
              if (node.depthCount > 0) {
                if (!newNode.getFlagged()) {
                  newNode.getOrCreateState(true)
                  newNode.addDepth(current.count)
                }
                newNode.addDepth(node.depthCount)
              } else if (newNode.getFlagged()) {
                newNode.addDepth(node.count)
              }
              newNode.addHits(node.hitCount)
            }
            newNode.count = newNode.count + node.count
          }

          // getOrAddChild may return an existing child, so values from sibling source nodes with
          // the same location add up.
          if (doMerge) {
            if (node is TimedNode && newNode is TimedNode) {
              newNode.addAsyncTime(node.valueCopy)
            }
            newNode.value = newNode.value + node.value
          }
        }
        return true
      }

      override fun postVisit(o: Any) {
        if (o != source) {
          if (changed.value) {
            val parent = current.parent
            if (parent != null) {
              current = parent
            }
          }
        }
      }
    })

    return result
  }
}
