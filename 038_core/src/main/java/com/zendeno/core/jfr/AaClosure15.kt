package com.zendeno.core.jfr

import com.zendeno.core.mapping.RecordingWriter
import com.zendeno.core.jfr.DumpedFrame as StackFrame
import com.zendeno.core.model.MethodDescriptor2 as NodeDescriptor

internal class AaClosure15(
    private val processor: EventProcessor,
    private val deobfuscator: RecordingWriter,
    private val frameCache: HashMap<StackFrame, NodeDescriptor>,
    private val classInfoLookup: AaClosure14,
    private val descriptorCache: HashMap<Pair<Any, String>, NodeDescriptor>,
) : Function1<StackFrame, NodeDescriptor> {
    override fun invoke(frame: StackFrame): NodeDescriptor {
        // Frames are only cached by identity while deobfuscation is active
        if (deobfuscator.isEnabled) {
            val cached = frameCache[frame]
            if (cached != null) {
                return cached
            }
            val info = classInfoLookup(frame.className)
            val text = deobfuscator.findSourceMethod(frame.className, true, frame.methodName, frame.lineNumber)
            // Pairing the class id with the text keeps same-named methods of different classes
            // apart.
            val key = Pair<Any, String>(info.id, text)
            var descriptor = descriptorCache[key]
            if (descriptor == null) {
                // Every descriptor gets the fixed signature "()V", whatever the frame held.
                descriptor = NodeDescriptor(processor.nextId(), text, "()V", info)
                descriptorCache[key] = descriptor
            }
            frameCache[frame] = descriptor
            return descriptor
        }
        val info = classInfoLookup(frame.className)
        val key = Pair<Any, String>(info.id, frame.methodName)
        var descriptor = descriptorCache[key]
        if (descriptor == null) {
            descriptor = NodeDescriptor(processor.nextId(), frame.methodName, "()V", info)
            descriptorCache[key] = descriptor
        }
        return descriptor
    }
}
