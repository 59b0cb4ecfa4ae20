/*
 * Re-assigns descriptor ids so that call-tree nodes read from a profile point into one shared,
 * deduplicated set of class and method descriptors. remapNodeIds walks a tree and maps each node
 * through the profile's method descriptors into the interned set; interning a method first interns
 * its class. Classes are keyed by name and kind, and methods by name, signature and interned class
 * id. Every new id comes from one counter, so class and method ids never overlap, and view exposes
 * the interned maps to MethodMappingProvider readers.
 */
package com.zendeno.frontend.mcp.calltree

import com.zendeno.core.comm.descriptions.DescriptionBuilder
import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.ExecutionSiteDescriptor
import com.zendeno.core.model.FilterLevel
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.NodeKind
import com.zendeno.core.response.tree.ClassRootNode
import com.zendeno.core.util.NoOpVisitor
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import java.util.function.Function

/**
 * Cache descriptors by id.
 * Class descriptor and method descriptor dedup separately.
 */
class DescriptorCache {
    /**
     * Volatile so that a change is seen by threads reading it through view.getClassCategory.
     */
    @Volatile
    var mode: FilterLevel = FilterLevel.DEFAULT
    /**
     * Shared by classes and methods; after init it is 3, since the synthetic class takes 1 and its
     * method takes 2.
     */
    private var nextId = 1L
    /**
     * Interned classes by their new id; view returns this map itself, so later interning shows
     * through it.
     */
    private val classDescs = Long2ObjectOpenHashMap<ClassInfo>()
    private val methodDescs = Long2ObjectOpenHashMap<MethodDescriptor2>()
    /**
     * Dedup lookups: an equal identifier returns the existing descriptor instead of drawing a new
     * id.
     */
    private val methodCache = HashMap<MethodIdentifier, MethodDescriptor2>()
    private val classCache = HashMap<ClassIdentifier, ClassInfo>()

    init {
        // The id passed here is discarded: internMethod re-interns this class and gives it a fresh
        // id from nextId.
        val javaLangObject = ClassInfo(1L, NodeKind.SYNTHETIC_NODE, "_zendeno_synthetic")
        internMethod(MethodDescriptor2(1L, "", "()V", javaLangObject))
    }

    private data class ClassIdentifier(val name: String, val componentType: NodeKind)
    private data class MethodIdentifier(val name: String, val signature: String, val commonClassId: Long)

    /**
     * The two getAll* methods copy into arrays at call time; every other method besides the three
     * map getters returns an empty result.
     */
    val view: MethodMappingProvider = object : MethodMappingProvider {
        override fun getClassCategory(): FilterLevel = mode
        override fun getClassIdToClassDesc(): Long2ObjectMap<ClassInfo> = classDescs
        override fun getMethodIdToMethodDesc(): Long2ObjectMap<MethodDescriptor2> = methodDescs
        override fun getAllClassDescs(): Array<ClassInfo> = classDescs.values.toTypedArray()
        override fun getAllMethodDescs(): Array<MethodDescriptor2> = methodDescs.values.toTypedArray()
        override fun getPackageRootNode() = ClassRootNode()
        override fun getSiteIdToExecutionSiteDescriptor(): Long2ObjectMap<ExecutionSiteDescriptor> = Long2ObjectOpenHashMap()
        override fun getMatchingEntries(methodName: String?) = emptyList<Any>()
        override fun describeMethod(methodName: String?, descriptionBuilder: DescriptionBuilder?) = ""
        override fun getClassMethodDescIdToClassDesc(): Long2ObjectMap<ClassInfo> = Long2ObjectOpenHashMap()
        override fun getArrayRootNode() = ClassRootNode()
        override fun getCallSiteMethodIdToMethodDesc(): Long2ObjectMap<MethodDescriptor2> = Long2ObjectOpenHashMap()
    }

    fun remapNodeIds(node: CallTreeNode2, profileData: MethodMappingProvider) {
        node.accept(object : NoOpVisitor<CallTreeNode2>() {
            private val idMap = HashMap<Long, Long>()
            // Memoized per traversal, so each distinct key is resolved and interned only once per
            // call to remapNodeIds.
            private val remapper = Function<Long, Long> { classIdOfMethod(it, profileData) }
            override fun postVisit(visited: CallTreeNode2) {
                visited.setMethodId(idMap.computeIfAbsent(visited.getTime(), remapper))
            }
        })
    }

    private fun classIdOfMethod(methodId: Long, profileData: MethodMappingProvider): Long {
        // Both 0 and an id missing from the profile map to 0, so they collapse into the same
        // result.
        if (methodId == 0L) return 0L
        val methodDesc = profileData.methodIdToMethodDesc[methodId] ?: return 0
        return internMethod(methodDesc).getMethodId()
    }

    @Synchronized
    private fun internClassDesc(classDesc: ClassInfo): ClassInfo {
        // A null name becomes "" and a null trace mode becomes NONE, so such classes merge with
        // ones that carry those values.
        val classClientId = ClassIdentifier(classDesc.getName() ?: "", classDesc.getTraceMode() ?: NodeKind.NONE)
        return classCache[classClientId] ?: ClassInfo(
            nextId++,
            classClientId.componentType,
            classClientId.name
        ).also { classDescs.put(it.getId(), it); classCache[classClientId] = it }
    }

    /**
     * Calls internClassDesc under the same lock; synchronized methods are reentrant, so this does
     * not deadlock.
     */
    @Synchronized
    private fun internMethod(methodDesc: MethodDescriptor2): MethodDescriptor2 {
        val classDesc
                = methodDesc.getClassRef()
        // The class is interned first because its new id is part of the method key; a method with
        // no class uses 0.
        val internedClass: ClassInfo? = classDesc?.let { internClassDesc(it) }
        val methodClientId = MethodIdentifier(methodDesc.getMethodName() ?: "", methodDesc.getMethodSignature() ?: "", internedClass?.getId() ?: 0L)
        return methodCache[methodClientId] ?: MethodDescriptor2(
            nextId++,
            methodClientId.name,
            methodClientId.signature,
            internedClass
        ).also { methodDescs.put(it.getMethodId(), it); methodCache[methodClientId] = it }
    }
}
