package com.zendeno.core.recording

import com.zendeno.core.deobfuscation.Deobfuscator
import com.zendeno.core.events.ClassDesc
import com.zendeno.core.events.ClassKind

internal class ClassInfoLookup(
    private val builder: SnapshotBuilder,
    private val classes: HashMap<String, ClassDesc>,
    private val deobfuscator: Deobfuscator
) : (String) -> ClassDesc {

    override fun invoke(p1: String): ClassDesc {
        return getOrCreateClassInfo(p1)
    }

    fun getOrCreateClassInfo(className: String): ClassDesc {
        return classes.getOrPut(className) {
            val name = if (deobfuscator.isActive()) deobfuscator.deobfuscateClassName(className) else className
            val classIdentifier = builder.intern(name)
            val classKind = ClassKind.NONE
            // Ids come from the builder, shared with method descriptors.
            ClassDesc(id = builder.nextId(), type = classKind, classIdentifier = classIdentifier)
        }
    }
}
