/*
 * Creates and caches class and method descriptors for JFR frames and types and registers them with
 * the profile database. The constructor uses ids 10 to 13 for the truncated and synthetic root
 * classes and their methods. resolveFrame and resolveType register descriptors at once and may
 * rename them through a RecordingWriter, while lookupFrame and lookupType only cache them in
 * methodNodes and typeNodes. flushNodes later writes every cached descriptor, adds a per-class and
 * per-package method under a new cumulation root, and invalidates the class view.
 */
package com.zendeno.core.jfr

import com.welneria.framework.listener.ClassFinder
import com.zendeno.core.CoreMessages
import com.zendeno.core.client.ProfileDatabase
import com.zendeno.core.mapping.NoopSink
import com.zendeno.core.mapping.RecordingWriter
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.NodeKind
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.IMCMethod
import org.openjdk.jmc.common.IMCType

class NodeFactory(private val database: ProfileDatabase) {

    private val lock: Any = Any()

    /**
     * One counter serves both class and method ids, so within one factory a class and a method
     * never get the same id.
     */
    private var nextNodeId: Long = 10L

    /**
     * Maps each string to the first equal instance seen, so later equal names share that one
     * object.
     */
    private val internPool: HashMap<String, String> = HashMap()

    val truncatedMethod: MethodDescriptor2

    private val truncatedNode: ClassInfo

    private val syntheticNode: ClassInfo

    /**
     * Keyed by the JFR method and shared by resolveFrame and lookupFrame, so whichever runs first
     * for a method fixes its descriptor.
     */
    private val methodNodes: HashMap<IMCMethod, MethodDescriptor2> = HashMap()

    /**
     * Keyed by the JFR type and filled by resolveType and lookupType; only resolveType registers
     * the entry with the class registry.
     */
    private val typeNodes: HashMap<IMCType, ClassInfo> = HashMap()

    /**
     * Returns the counter and then advances it, e.g. the first call returns 10 and leaves 11.
     */
    fun allocateId(): Long {
        val id = nextNodeId
        nextNodeId = id + 1
        return id
    }

    fun intern(s: String): String {
        return internPool.getOrPut(s) { s }
    }

    private fun internName(s: String): String {
        return intern(s)
    }

    /**
     * Property initializers above this block run first, so the counter is already 10 and the pool
     * and caches exist when these four ids are taken.
     */
    init {
        val truncatedClassId = allocateId()
        truncatedNode = createRootNode(truncatedClassId, NodeKind.TRUNCATED_TRACES, "_zendeno_truncated")
        val truncatedMethodId = allocateId()
        val truncatedMsg = CoreMessages.getString("truncated.traces")
        truncatedMethod = createMethodNode(truncatedMethodId, truncatedMsg, "()V", truncatedNode)
        val syntheticClassId = allocateId()
        syntheticNode = createRootNode(syntheticClassId, NodeKind.SYNTHETIC_NODE, "_zendeno_synthetic")
        val syntheticMethodId = allocateId()
        createMethodNode(syntheticMethodId, "", "()V", syntheticNode)
    }

    private fun createRootNode(id: Long, kind: NodeKind, name: String): ClassInfo {
        val classInfo = ClassInfo(id, kind, name)
        database.classRegistry().addClassDesc(classInfo)
        return classInfo
    }

    private fun createMethodNode(
        id: Long,
        name: String,
        signature: String,
        classInfo: ClassInfo
    ): MethodDescriptor2 {
        val descriptor = MethodDescriptor2(id, name, signature, classInfo)
        database.methodStore().addMethodDesc(descriptor)
        return descriptor
    }

    /**
     * Returns null when JfrHelpers.isUserMethod accepts the method; otherwise returns the cached
     * descriptor or, under the lock, builds one, remaps it through resolver if given and registers
     * it.
     */
    fun resolveFrame(frame: IMCFrame, resolver: RecordingWriter?): MethodDescriptor2? {
        val method = frame.method
        val res: MethodDescriptor2? = if (JfrHelpers.isUserMethod(method)) {
            null
        } else {
            synchronized(lock) {
                methodNodes.getOrPut(method!!) {
                    val type = method.type
                    val classInfo = resolveType(type, resolver)
                    val methodName = method.methodName ?: "<unknown>"
                    val formalDescriptor = method.formalDescriptor ?: ""
                    var name = methodName
                    var signature = formalDescriptor
                    if (resolver != null) {
                        val mapped = resolver.findMethodSignature(classInfo.className, false, name, signature)
                        // Identity comparison: a mapping that hands back the same instance counts
                        // as no change, so only new strings are interned.
                        if (mapped.newDescriptor !== signature) {
                            signature = internName(mapped.newDescriptor)
                        }
                        if (mapped.newName !== name) {
                            name = internName(mapped.newName)
                        }
                    }
                    val desc = MethodDescriptor2(allocateId(), name, signature, classInfo)
                    database.methodStore().addMethodDesc(desc)
                    desc
                }
            }
        }
        return res
    }

    private fun resolveType(type: IMCType, resolver: RecordingWriter?): ClassInfo {
        val cached = typeNodes[type]
        val classInfo: ClassInfo = if (cached == null) {
            val typeName = type.fullName
            val descriptor = ClassInfo.toTypeDescriptor(typeName)
            var className = descriptor
            if (resolver != null) {
                val mapped = resolver.deobfuscate(className)
                if (mapped !== className) {
                    className = internName(mapped!!)
                }
            }
            val created = ClassInfo(allocateId(), NodeKind.NONE, className)
            database.classRegistry().addClassDesc(created)
            typeNodes[type] = created
            created
        } else {
            cached
        }
        return classInfo
    }

    /**
     * Same caching as resolveFrame but with no lock, resolver or registration; these descriptors
     * reach the method store only through flushNodes.
     */
    fun lookupFrame(frame: IMCFrame): MethodDescriptor2? {
        val method = frame.method
        val res: MethodDescriptor2? = if (JfrHelpers.isUserMethod(method)) {
            null
        } else {
            methodNodes.getOrPut(method!!) {
                val id = allocateId()
                val methodName = method.methodName ?: "<unknown>"
                val formalDescriptor = method.formalDescriptor ?: ""
                val classInfo = lookupType(method.type)
                MethodDescriptor2(id, methodName, formalDescriptor, classInfo)
            }
        }
        return res
    }

    /**
     * Builds an unregistered ClassInfo of kind NONE from the type's descriptor; writeNodes
     * registers it later.
     */
    fun lookupType(type: IMCType): ClassInfo {
        val cached = typeNodes[type]
        val classInfo: ClassInfo = if (cached == null) {
            val created = ClassInfo(allocateId(), NodeKind.NONE, ClassInfo.toTypeDescriptor(type.fullName))
            typeNodes[type] = created
            created
        } else {
            cached
        }
        return classInfo
    }

    /**
     * The cached descriptors are written first with resolver, then the given collections with a
     * NoopSink in its place; both passes share packageNodes, so each package gets one method.
     */
    fun flushNodes(
        methods: Collection<MethodDescriptor2>,
        types: Collection<ClassInfo>,
        resolver: RecordingWriter
    ) {
        // Each call creates a fresh cumulation root, so every flush allocates new ids for it and
        // for all class and package methods.
        val cumulationClassId = allocateId()
        val root = createRootNode(cumulationClassId, NodeKind.CUMULATION_CLASS, "_zendeno_cumul_class")
        val packageNodes = HashMap<String, MethodDescriptor2>()
        val allMethods = methodNodes.values
        val allTypes = typeNodes.values
        writeNodes(allMethods, allTypes, root, packageNodes, resolver)
        writeNodes(methods, types, root, packageNodes, NoopSink())
        database.classRegistry().invalidateView(Long.MAX_VALUE)
    }

    private fun writeNodes(
        methods: Collection<MethodDescriptor2>,
        types: Collection<ClassInfo>,
        root: ClassInfo,
        packageNodes: HashMap<String, MethodDescriptor2>,
        resolver: RecordingWriter
    ) {
        val methodStore = database.methodStore()
        val classRegistry = database.classRegistry()
        // every class also gets a method node for itself and one shared per package
        for (classInfo in types) {
            if (resolver.isEnabled()) {
                val mapped = resolver.deobfuscate(classInfo.className)
                if (mapped !== classInfo.className) {
                    classInfo.setClassName(internName(mapped!!))
                }
            }
            classRegistry.addClassDesc(classInfo)
            // The class method is named after the class and belongs to root; its id is stored as
            // the instance size and mapped back to the class through putProbeClassDesc.
            val classMethod = MethodDescriptor2(allocateId(), classInfo.className, "()V", root)
            methodStore.addMethodDesc(classMethod)
            database.putProbeClassDesc(classMethod.id, classInfo)
            classInfo.setInstanceSize(classMethod.id)
            // An empty package name is replaced by the default package label, so all such classes
            // share one package method.
            var packageName = ClassFinder.getPackageName(classInfo.className)
            if (packageName == "") {
                packageName = "[default package]"
            }
            val key = packageName!!
            val packageMethod = packageNodes[key] ?: run {
                val created = MethodDescriptor2(allocateId(), packageName, "()V", root)
                packageNodes[key] = created
                created
            }
            methodStore.addMethodDesc(packageMethod)
            classInfo.setStaticSize(packageMethod.id)
        }
        // Each method is renamed in place when the resolver is enabled and it has a class, then
        // added to the method store.
        for (method in methods) {
            val classInfo = method.classInfo
            if (resolver.isEnabled() && classInfo != null) {
                val mapped = resolver.findMethodSignature(classInfo.className, false, method.methodName, method.methodSignature)
                if (mapped.newDescriptor !== method.methodSignature) {
                    method.setMethodSignature(internName(mapped.newDescriptor))
                }
                if (mapped.newName !== method.methodName) {
                    method.setMethodName(internName(mapped.newName))
                }
            }
            methodStore.addMethodDesc(method)
        }
    }
}
