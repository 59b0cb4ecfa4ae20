/*
 * Turns JMC stack-frame methods and types into FrameRef and ClassRecord entries whose ids come
 * from one counter, caching them per IMCMethod and IMCType. The sink-taking path can rename names
 * and descriptors through the sink and registers each new entry with the session's registries; the
 * one-argument getMethodNode and getTypeNode only fill the caches. Construction first creates the
 * truncated and synthetic roots and their methods. emitCumulation then walks the caches and the
 * given collections, adds a synthetic method per class and per package under a cumulation root,
 * and calls finish on the class registry.
 */
package com.zendeno.core.recording

import com.welneria.framework.util.ClassNameUtil
import com.zendeno.core.CoreMessages
import com.zendeno.core.heap2.ClassRecord
import com.zendeno.core.heap2.FrameRef
import com.zendeno.core.heap2.FrameType
import com.zendeno.core.mapping.RecordingWriter as JfrSink
import com.zendeno.core.mapping.NoopSink
import com.zendeno.core.analysis.JfrAnalysis
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCMethod
import org.openjdk.jmc.common.IMCType

class Config(private val session: JfrAnalysis) {

    private val lock = Any()

    /**
     * Ids start at 10, and the property initializers and init run in order, so the truncated root
     * takes 10, its method 11, the synthetic root 12 and the synthetic method 13.
     */
    private var nextId = 10L

    fun allocateId(): Long = nextId++

    private val interned = HashMap<String, String>()
    /**
     * Returns the first string stored for an equal value, so repeated renamed names share one
     * instance.
     */
    fun intern(s: String): String = interned.getOrPut(s) { s }

    private fun internName(s: String): String = intern(s)

    private val truncatedRoot: ClassRecord =
        newRootNode(allocateId(), FrameType.TRUNCATED_TRACES, "_zendeno_truncated")
    val truncatedMethod: FrameRef =
        registerMethod(allocateId(), CoreMessages.getString("truncated.traces"), "()V", truncatedRoot)
    private val syntheticRoot: ClassRecord =
        newRootNode(allocateId(), FrameType.SYNTHETIC_NODE, "_zendeno_synthetic")

    init {
        registerMethod(allocateId(), "", "()V", syntheticRoot)
    }

    private fun newRootNode(id: Long, type: FrameType, name: String): ClassRecord {
        val node = ClassRecord(id, type, name, false)
        session.classRegistry.addClassDesc(node)
        return node
    }

    private fun registerMethod(id: Long, name: String, sig: String, holder: ClassRecord?): FrameRef {
        val m = FrameRef(id, name, sig, holder)
        session.methodDescRegistry.putMethodDesc(m)
        return m
    }

    private val methodNodes = HashMap<IMCMethod, FrameRef>()

    fun getMethodNode(frame: IMCFrame, sink: JfrSink?): FrameRef? {
        val method = frame.method
        if (JfrFilters.isHiddenMethod(method)) return null
        // Lookup and creation run under lock, so the nested resolveType and allocateId calls also
        // happen while it is held.
        synchronized(lock) {
            return methodNodes.getOrPut(method) { createMethodNode(method, sink) }
        }
    }

    private fun createMethodNode(method: IMCMethod, sink: JfrSink?): FrameRef {
        val type = resolveType(method.type, sink)
        var name = method.methodName ?: "<unknown>"
        var sig = method.formalDescriptor ?: ""
        if (sink != null) {
            val renamed = sink.findMethodSignature(type.className, false, name, sig)
            // References are compared here, so any returned object other than the input, even an
            // equal one, is interned and replaces the value.
            if (renamed.newDescriptor !== sig) sig = internName(renamed.newDescriptor)
            if (renamed.newName !== name) name = internName(renamed.newName)
        }
        val node = FrameRef(allocateId(), name, sig, type)
        session.methodDescRegistry.putMethodDesc(node)
        return node
    }

    private val typeNodes = HashMap<IMCType, ClassRecord>()

    private fun resolveType(type: IMCType, sink: JfrSink?): ClassRecord {
        // Cached per IMCType. On a miss the full name goes through toDescriptor, is renamed by the
        // sink when one is given, and the record is marked hidden per JfrFilters before it is
        // registered.
        return typeNodes.getOrPut(type) {
            var name = ClassRecord.toDescriptor(type.fullName)
            if (sink != null) {
                val mapped = sink.deobfuscate(name)
                if (mapped !== name) name = internName(mapped!!)
            }
            val rec = ClassRecord(allocateId(), FrameType.NONE, name, JfrFilters.isHiddenType(type))
            session.classRegistry.addClassDesc(rec)
            rec
        }
    }

    /**
     * Shares typeNodes with resolveType but neither renames nor registers, so whichever call sees
     * a type first fixes its record for both.
     */
    fun getTypeNode(type: IMCType): ClassRecord {
        return typeNodes.getOrPut(type) {
            val rec = ClassRecord(
                allocateId(), FrameType.NONE,
                ClassRecord.toDescriptor(type.fullName), JfrFilters.isHiddenType(type)
            )
            rec
        }
    }

    /**
     * Unlike the two-argument overload, this takes no lock, applies no sink and does not register
     * the new FrameRef, yet it fills the same methodNodes cache.
     */
    fun getMethodNode(frame: IMCFrame): FrameRef? {
        val method = frame.method
        return if (JfrFilters.isHiddenMethod(method))
            null
        else
            methodNodes.getOrPut(method) {
                FrameRef(
                    allocateId(), method.methodName ?: "<unknown>",
                    method.formalDescriptor ?: "", getTypeNode(method.type)
                )
            }
    }

    // Registers all classes and methods, adding a synthetic method per class and per package under a cumulation class.
    fun emitCumulation(
        methods: Collection<FrameRef>,
        types: Collection<ClassRecord>,
        sink: JfrSink,
    ) {
        val cumul = newRootNode(allocateId(), FrameType.CUMULATION_CLASS, "_zendeno_cumul_class")
        val packages = HashMap<String, FrameRef>()
        // The cached nodes go through the caller's sink, then the given collections go through a
        // NoopSink. The shared packages map yields one package method per package across both
        // passes.
        emitCumulationNodes(methodNodes.values, typeNodes.values, cumul, packages, sink)
        emitCumulationNodes(methods, types, cumul, packages, NoopSink())
        session.classRegistry.finish(Long.MAX_VALUE)
    }

    private fun emitCumulationNodes(
        methods: Collection<FrameRef>,
        types: Collection<ClassRecord>,
        cumul: ClassRecord,
        packages: HashMap<String, FrameRef>,
        sink: JfrSink,
    ) {
        val methodRegistry = session.methodDescRegistry
        val classRegistry = session.classRegistry
        for (type in types) {
            if (sink.isEnabled()) {
                val mapped = sink.deobfuscate(type.className)
                if (mapped !== type.className) type.className = internName(mapped!!)
            }
            classRegistry.addClassDesc(type)

            // Each class gets its own synthetic method, named after the class and held by cumul.
            // Its id is linked to the class through putHandle and stored with setRetainedSize.
            val node = FrameRef(allocateId(), type.className, "()V", cumul)
            methodRegistry.putMethodDesc(node)
            session.putHandle(node.methodId, type)
            type.setRetainedSize(node.methodId)

            val packageName = ClassNameUtil.getPackageName(type.className)
            // Classes whose package name is empty share the [default package] method, and the
            // package method's id is stored with setShallowSize.
            val key = if (packageName == "") "[default package]" else packageName
            val parent = packages.getOrPut(key) { FrameRef(allocateId(), key, "()V", cumul) }
            methodRegistry.putMethodDesc(parent)
            type.setShallowSize(parent.methodId)
        }

        // Renames each method in place through the sink when it has a holder class, then registers
        // it again.
        for (m in methods) {
            val holder = m.type
            if (sink.isEnabled() && holder != null) {
                val renamed = sink.findMethodSignature(holder.className, false, m.methodName, m.methodSignature)
                if (renamed.newDescriptor !== m.methodSignature) {
                    m.methodSignature = internName(renamed.newDescriptor)
                }
                if (renamed.newName !== m.methodName) {
                    m.methodName = internName(renamed.newName)
                }
            }
            methodRegistry.putMethodDesc(m)
        }
    }
}
