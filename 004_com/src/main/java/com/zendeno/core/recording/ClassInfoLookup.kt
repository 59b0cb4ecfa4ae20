/*
 * Maps raw class names to ClassRecords and creates each record only once. The builder supplies the
 * interned name and a fresh id for each new record.
 */
package com.zendeno.core.recording

import com.zendeno.core.deobfuscation.Deobfuscator
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.heap2.FrameType

internal class ClassInfoLookup(
    private val builder: SnapshotBuilder,
    private val classes: HashMap<String, ClassRecord>,
    private val deobfuscator: Deobfuscator
) : (String) -> ClassRecord {

    override fun invoke(p1: String): ClassRecord {
        return getOrCreateClassInfo(p1)
    }

    fun getOrCreateClassInfo(className: String): ClassRecord {
        return classes.getOrPut(className) {
            val name = if (deobfuscator.isActive()) deobfuscator.deobfuscateClassName(className) else className
            val classIdentifier = builder.intern(name)
            val classKind = FrameType.NONE
            ClassRecord(id = builder.nextId(), type = classKind, classIdentifier = classIdentifier)
        }
    }
}
