package com.zendeno.frontend.mcp.calltree

import com.zendeno.agent.common.collections.HashItemMap
import com.zendeno.agent.common.collections.LongIdMap
import com.zendeno.agent.common.collections.LongMapper
import com.zendeno.core.data.access.ProbeResult
import com.zendeno.core.data.access.ProfileData
import com.zendeno.core.data.access.query.DescriptorStream
import com.zendeno.core.data.format.FormatContext
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.EntityDescriptor
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.NodeKind
import com.zendeno.core.model.ViewMode
import com.zendeno.core.util.NoOpVisitor
import java.util.function.Consumer
import java.util.function.Predicate
import java.util.stream.Stream

/**
 * Cache descriptors by id.
 * Class descriptor and method descriptor dedup separately.
 */
class DescriptorCache {
    @Volatile
    var mode: ViewMode = ViewMode.DEFAULT
    /**
     * One counter feeds both class and method ids, so a class id never equals a method id.
     */
    private var nextId = 1L
    private val classDescs = HashItemMap<ClassInfo>()
    private val methodDescs = HashItemMap<MethodDescriptor2>()
    private val methodCache = HashMap<MethodIdentifier, MethodDescriptor2>()
    private val classCache = HashMap<ClassIdentifier, ClassInfo>()

    /**
     * The ids passed here are discarded when interned: with nextId at 1, the class gets id 1 and
     * the method id 2.
     */
    init {
        val javaLangObject = ClassInfo(1L, NodeKind.SYNTHETIC_NODE, "_zendeno_synthetic", false)
        internMethod(MethodDescriptor2(1L, "", "()V", javaLangObject))
    }

    private data class ClassIdentifier(val name: String, val componentType: NodeKind)
    private data class MethodIdentifier(val name: String, val signature: String, val commonClassId: Long)

    /**
     * Only lookups by interned id and the find methods answer from the cache; streams, name
     * searches, formatting and resolve calls return empty, blank or null results.
     */
    val view: ProbeResult = object : ProbeResult {
        override fun getViewMode(): ViewMode = mode
        override fun getClassDesc(id: Long): ClassInfo? = classDescs[id]
        override fun getMethodDesc(id: Long): MethodDescriptor2? = methodDescs[id]
        override fun findClassDesc(pred: Predicate<ClassInfo>) = classDescs.values.firstOrNull { pred.test(it) }
        override fun findMethodDesc(pred: Predicate<MethodDescriptor2>): MethodDescriptor2? = methodDescs.values.firstOrNull { pred.test(it) }
        override fun getDescriptorStream() = DescriptorStream(Stream.empty())
        override fun forEachEntityDesc(consumer: Consumer<EntityDescriptor>) {}
        override fun findByName(name: String?) = emptyList<Any>()
        override fun format(text: String?, context: FormatContext?) = ""
        override fun resolveClassDesc(id: Long): ClassInfo? = null
        override fun resolveEntityDesc(id: Long): EntityDescriptor? = null
        override fun resolveMethodDesc(id: Long): MethodDescriptor2? = null
    }

    /**
     * Each method id is replaced after the node's children are visited. idMap resolves each source
     * id once per call, so repeated ids get the same interned id.
     */
    fun remapNodeIds(node: CallTreeNode2, profileData: ProfileData) {
        node.accept(object : NoOpVisitor<CallTreeNode2>() {
            private val idMap = LongIdMap()
            private val remapper = LongMapper { classIdOfMethod(it, profileData) }
            override fun postVisit(visited: CallTreeNode2) {
                visited.setMethodId(idMap.computeIfAbsent(visited.getTime(), remapper))
            }
        })
    }

    private fun classIdOfMethod(methodId: Long, profileData: ProfileData): Long {
        // Id 0 stays 0, and an id that profileData cannot resolve also maps to 0.
        if (methodId == 0L) return 0L
        val methodDesc = profileData.getMethodDesc(methodId) ?: return 0
        return internMethod(methodDesc).getMethodId()
    }

    @Synchronized
    private fun internClassDesc(classDesc: ClassInfo): ClassInfo {
        // Classes are keyed by name and kind only, with null name as "" and null kind as NONE. The
        // flag comes from the first descriptor seen for that key.
        val classClientId = ClassIdentifier(classDesc.getName() ?: "", classDesc.getTraceMode() ?: NodeKind.NONE)
        return classCache[classClientId] ?: ClassInfo(
            nextId++,
            classClientId.componentType,
            classClientId.name,
            classDesc.isFlagged()
        ).also { classDescs[it.getId()] = it; classCache[classClientId] = it }
    }

    /**
     * Also holds this monitor while calling internClassDesc, which re-enters it, so nextId stays
     * consistent.
     */
    @Synchronized
    private fun internMethod(methodDesc: MethodDescriptor2): MethodDescriptor2 {
        val classDesc
                = methodDesc.getClassRef()
        val internedClass: ClassInfo? = classDesc?.let { internClassDesc(it) }
        // The key uses the interned class id, or 0 without a class, so equal name and signature in
        // different classes stay separate.
        val methodClientId = MethodIdentifier(methodDesc.getMethodName() ?: "", methodDesc.getMethodSignature() ?: "", internedClass?.getId() ?: 0L)
        return methodCache[methodClientId] ?: MethodDescriptor2(
            nextId++,
            methodClientId.name,
            methodClientId.signature,
            internedClass
        ).also { methodDescs[it.getMethodId()] = it; methodCache[methodClientId] = it }
    }
}
