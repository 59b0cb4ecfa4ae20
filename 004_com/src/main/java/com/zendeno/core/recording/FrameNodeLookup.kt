/*
 * Turns dumped stack frames into FrameRefs, using ClassInfoLookup for the owning class and shared
 * caches so that equal frames resolve to the same object.
 */
package com.zendeno.core.recording

import com.zendeno.core.deobfuscation.Deobfuscator
import com.zendeno.core.heap2.FrameRef

/**
 * Resolves stack frames to FrameRef, reusing one descriptor per class id and method name.
 */
internal class FrameNodeLookup(
    private val builder: SnapshotBuilder,
    private val deobfuscator: Deobfuscator,
    private val frames: HashMap<DumpedFrame, FrameRef>,
    private val classLookup: ClassInfoLookup,
    private val methodDescs: HashMap<Pair<Any?, String>, FrameRef>
) : (DumpedFrame) -> FrameRef {

    override fun invoke(p1: DumpedFrame): FrameRef {
        return getOrCreateFrame(p1)
    }

    fun getOrCreateFrame(frame: DumpedFrame): FrameRef {
        if (deobfuscator.isActive()) {
            return frames.getOrPut(frame) {
                val classDesc = classLookup(frame.className)
                val methodName = deobfuscator.deobfuscateMethodName(frame.className, true, frame.methodName, frame.lineNumber)
                val existingMethodDesc = methodDescs.getOrPut(classDesc.id to methodName) {
                    FrameRef(builder.nextId(), methodName, "()V", classDesc)
                }
                existingMethodDesc
            }
        }
        val classDesc = classLookup(frame.className)
        val sig = classDesc.id to frame.methodName
        return methodDescs.getOrPut(sig) {
            FrameRef(builder.nextId(), frame.methodName, "()V", classDesc)
        }
    }
}
