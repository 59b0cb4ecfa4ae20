package com.zendeno.core.recording

import com.zendeno.core.deobfuscation.Deobfuscator
import com.zendeno.core.events.MethodDesc

/**
 * Resolves stack frames to MethodDesc, reusing one descriptor per class id and method name.
 */
internal class FrameNodeLookup(
    private val builder: SnapshotBuilder,
    private val deobfuscator: Deobfuscator,
    private val frames: HashMap<DumpedFrame, MethodDesc>,
    private val classLookup: ClassInfoLookup,
    private val methodDescs: HashMap<Pair<Any?, String>, MethodDesc>
) : (DumpedFrame) -> MethodDesc {

    override fun invoke(p1: DumpedFrame): MethodDesc {
        return getOrCreateFrame(p1)
    }

    fun getOrCreateFrame(frame: DumpedFrame): MethodDesc {
        if (deobfuscator.isActive()) {
            return frames.getOrPut(frame) {
                val classDesc = classLookup(frame.className)
                val methodName = deobfuscator.deobfuscateMethodName(frame.className, true, frame.methodName, frame.lineNumber)
                val existingMethodDesc = methodDescs.getOrPut(classDesc.id to methodName) {
                    MethodDesc(builder.nextId(), methodName, "()V", classDesc)
                }
                existingMethodDesc
            }
        }
        val classDesc = classLookup(frame.className)
        val sig = classDesc.id to frame.methodName
        return methodDescs.getOrPut(sig) {
            MethodDesc(builder.nextId(), frame.methodName, "()V", classDesc)
        }
    }
}
