/*
 * Follows EnclosingMethod attributes outward from a local or anonymous class, reading each class
 * through a caller-supplied suspend resolver that takes dotted names. resolveNavigationTarget
 * loads a class, and resolveEnclosingMethod builds the target one level out and then recurses. A
 * starting class without the attribute gives null. Line numbers come from the smallest entry of a
 * method's LineNumberTable.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.launcher.Debug
import org.gjt.jclasslib.structures.AccessFlag
import org.gjt.jclasslib.structures.ClassFile
import org.gjt.jclasslib.structures.MethodInfo
import org.gjt.jclasslib.structures.attributes.CodeAttribute
import org.gjt.jclasslib.structures.attributes.EnclosingMethodAttribute
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute
import org.gjt.jclasslib.structures.constants.ConstantClassInfo
import org.gjt.jclasslib.structures.constants.ConstantNameAndTypeInfo
import org.gjt.jclasslib.structures.findAttribute
import org.gjt.jclasslib.structures.getConstantPoolEntry

suspend fun resolveNavigationTarget(
    target: NavigationTarget,
    resolve: suspend (String) -> ClassFile?,
): NavigationTarget? {
    val classFile = resolve(target.className)
    if (classFile == null) {
        Debug.debug { "Class file not read" }
        return null
    }
    Debug.debug { "Class file read" }

    return resolveEnclosingMethod(classFile, target, resolve)
}

private suspend fun resolveEnclosingMethod(
    classFile: ClassFile,
    target: NavigationTarget,
    resolve: suspend (String) -> ClassFile?,
): NavigationTarget? {
    val attribute = classFile.findAttribute<EnclosingMethodAttribute>()
        ?: return null

    // lambdaStart and lambdaContiguous are fixed for enclosing targets, and the line is looked up
    // in the inner class, not the enclosing one.
    val enclosingTarget = NavigationTarget(
        className = resolveEnclosingClassName(classFile, attribute, target),
        lambdaStart = -1,
        lambdaContiguous = true,
        methodNameAndSignature = resolveEnclosingMethodSignature(classFile, attribute, target),
        lineNumber = resolveLineNumber(classFile, target),
    )

    // The walk ends at an enclosing class that cannot be read or has no attribute of its own, so
    // the outermost target built is returned.
    return resolveNavigationTarget(enclosingTarget, resolve)
        ?: enclosingTarget
}

private fun resolveEnclosingClassName(
    classFile: ClassFile,
    attribute: EnclosingMethodAttribute,
    target: NavigationTarget,
): String = when {
    // Pool class names use '/' and are converted to the dotted form; a zero index keeps the inner
    // class name.
    attribute.classInfoIndex > 0 -> {
        val classInfo = classFile.getConstantPoolEntry<ConstantClassInfo>(attribute.classInfoIndex)
        classInfo.name.replace('/', '.')
    }

    else -> target.className
}

private fun resolveEnclosingMethodSignature(
    classFile: ClassFile,
    attribute: EnclosingMethodAttribute,
    target: NavigationTarget,
): MethodNameAndSignature? = when {
    // Under the JVM spec a zero index means there is no immediately enclosing method or
    // constructor, so the inner target's method is kept.
    attribute.methodInfoIndex != 0 -> {
        val nameAndTypeInfo = classFile.getConstantPoolEntry<ConstantNameAndTypeInfo>(attribute.methodInfoIndex)
        MethodNameAndSignature(nameAndTypeInfo.name, nameAndTypeInfo.descriptor)
    }

    else -> target.methodNameAndSignature
}

/**
 * A known line wins and is carried to every outer level. Otherwise the result is the minimum line
 * of the matching method in this class, or null when there is no method.
 */
private fun resolveLineNumber(classFile: ClassFile, target: NavigationTarget): Int? =
    target.lineNumber ?: target.methodNameAndSignature?.let { methodNameAndSignature ->
        val methodInfo = findMatchingMethod(classFile, methodNameAndSignature)
        findMinLineNumber(methodInfo)
    }

private fun findMatchingMethod(classFile: ClassFile, target: MethodNameAndSignature): MethodInfo? {
    val name = target.name
    val signature = target.descriptor

    // Descriptors match by prefix, so a target of (I) matches both (I)V and (I)Ljava/lang/Object;.
    // Non-synthetic methods are tried first. Failing that, a matching bridge method redirects to
    // the first non-bridge method with the same name, whatever its descriptor.
    return classFile.methods.firstOrNull { method ->
        !AccessFlag.SYNTHETIC.isSet(method.accessFlags) &&
            method.name == name && method.descriptor.startsWith(signature)
    } ?: classFile.methods.firstOrNull { method ->
        AccessFlag.BRIDGE.isSet(method.accessFlags) &&
            method.name == name && method.descriptor.startsWith(signature)
    }?.let { bridgeMethod ->
        classFile.methods.firstOrNull { method ->
            !AccessFlag.BRIDGE.isSet(method.accessFlags) && method.name == name
        }
    }
}

/**
 * Null when the method, its Code attribute or its line table is absent, or when the table is
 * empty.
 */
fun findMinLineNumber(method: MethodInfo?): Int? =
    method?.findAttribute<CodeAttribute>()
        ?.findAttribute<LineNumberTableAttribute>()
        .also {
            if (it == null) {
                Debug.debug { "Line number table not found" }
            }
        }?.lineNumberTable?.minOfOrNull { it.lineNumber }

/**
 * Looks only at the target's own method, with no synthetic or bridge handling and no walk to
 * enclosing methods.
 */
suspend fun findLineNumber(target: NavigationTarget, resolve: suspend (String) -> ClassFile?): Int? {
    val classFile = resolve(target.className)
    if (classFile == null) {
        Debug.debug { "Class file not read" }
        return null
    }

    val methodSignature = target.methodDescriptor
    if (methodSignature == null) {
        Debug.debug { "Method signature is null" }
        return null
    }

    Debug.debug { "get method info" }
    val methodInfo = classFile.methods.find { method ->
        method.name == target.methodName && method.descriptor.startsWith(methodSignature)
    }
    if (methodInfo == null) {
        Debug.debug { "Method not found" }
    }

    return findMinLineNumber(methodInfo)
}
