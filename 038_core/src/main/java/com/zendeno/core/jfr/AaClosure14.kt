package com.zendeno.core.jfr

import com.zendeno.core.mapping.RecordingWriter
import com.zendeno.core.model.ClassInfo as MethodInfo
import com.zendeno.core.model.NodeKind

internal class AaClosure14(
    private val processor: EventProcessor,
    private val cache: HashMap<String, MethodInfo>,
    private val deobfuscator: RecordingWriter,
) : Function1<String, MethodInfo> {
    override fun invoke(className: String): MethodInfo {
        val existing = cache[className]
        if (existing != null) {
            return existing
        }
        val resolved = if (deobfuscator.isEnabled) deobfuscator.deobfuscate(className) else className
        val name = processor.normalize(resolved)
        val info = MethodInfo(processor.nextId(), NodeKind.NONE, name)
        // The cache key is the raw class name, not the resolved one.
        cache[className] = info
        return info
    }
}
