/*
 * Follows the chain of enclosing methods through JVM class files parsed with jclasslib, using a
 * caller-supplied readClass to load each class by name. loadEnclosingMethod reads a class and
 * passes it to resolveEnclosingMethodInfo, which reads the class's EnclosingMethod attribute and
 * builds the next EnclosingMethodInfo. It then calls loadEnclosingMethod again on that info, so
 * the search climbs outward until a class cannot be read or has no such attribute. Line numbers
 * come from minLineNumber, which takes the lowest entry in a method's line number table.
 * resolveMethodLine answers the line question directly for a single named method.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.ide.log
import org.gjt.jclasslib.structures.AccessFlag
import org.gjt.jclasslib.structures.ClassFile
import org.gjt.jclasslib.structures.MethodInfo
import org.gjt.jclasslib.structures.attributes.CodeAttribute
import org.gjt.jclasslib.structures.attributes.EnclosingMethodAttribute
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute
import org.gjt.jclasslib.structures.constants.ConstantClassInfo
import org.gjt.jclasslib.structures.constants.ConstantNameAndTypeInfo

/**
 * Loads class file and resolves line number of enclosing method
 */
suspend fun loadEnclosingMethod(
    enclosingMethod: EnclosingMethodInfo,
    readClass: suspend (String) -> ClassFile?,
): EnclosingMethodInfo? {
    val file = readClass(enclosingMethod.className)
    if (file == null) {
        log { "Class file not read" }
        return null
    }

    log { "Class file read" }

    return resolveEnclosingMethodInfo(file, enclosingMethod, readClass)
}

/**
 * Resolves line number of enclosing method
 */
private suspend fun resolveEnclosingMethodInfo(
    file: ClassFile,
    enclosingMethodInfo: EnclosingMethodInfo,
    readClass: suspend (String) -> ClassFile?,
): EnclosingMethodInfo? {
    // Without an EnclosingMethod attribute this level adds nothing, and null lets the caller's
    // fallback keep the info it already built.
    val attr = file.findAttribute(EnclosingMethodAttribute::class) ?: return null

    val className = enclosingClassName(file, attr, enclosingMethodInfo)
    val signature = enclosingMethodSignature(file, attr, enclosingMethodInfo)

    // The declaration line is looked up in this class, because the incoming info names a method of
    // this class; a line that is already known is kept.
    val info = EnclosingMethodInfo(
        className = className,
        lineNumber = -1,
        hasLineNumber = true,
        methodSignature = signature,
        methodDeclLineNumber = enclosingLine(file, enclosingMethodInfo)
    )

    // Recursing climbs one nesting level; if the next class cannot be read or has no attribute,
    // the info built here is the result.
    return loadEnclosingMethod(info, readClass) ?: info
}

private fun enclosingClassName(
    file: ClassFile,
    attribute: EnclosingMethodAttribute,
    enclosingMethodInfo: EnclosingMethodInfo,
): String {
    val classInfoIndex = attribute.classInfoIndex
    // A zero index falls back to the incoming name; otherwise the internal form is turned into
    // dotted form, so a/b/C becomes a.b.C.
    return if (classInfoIndex > 0) {
        (file.getConstantPoolEntry(classInfoIndex, ConstantClassInfo::class) as ConstantClassInfo).name.replace(
            '/',
            '.'
        )
    } else enclosingMethodInfo.className
}

private fun enclosingMethodSignature(
    file: ClassFile,
    attribute: EnclosingMethodAttribute,
    enclosingMethodInfo: EnclosingMethodInfo,
): MethodSignature? {
    val methodInfoIndex = attribute.methodInfoIndex
    // A zero method index means the attribute names no method, so the incoming signature is
    // reused.
    return if (methodInfoIndex != 0) {
        val nameAndTypeInfo =
            file.getConstantPoolEntry(methodInfoIndex, ConstantNameAndTypeInfo::class) as ConstantNameAndTypeInfo
        MethodSignature(nameAndTypeInfo.name, nameAndTypeInfo.descriptor)
    } else enclosingMethodInfo.methodSignature
}

private fun enclosingLine(file: ClassFile, enclosingMethodInfo: EnclosingMethodInfo): Int? {
    enclosingMethodInfo.methodDeclLineNumber?.let { return it }
    val signature = enclosingMethodInfo.methodSignature ?: return null
    return minLineNumber(findMethodInfo(file, signature))
}

private fun findMethodInfo(file: ClassFile, signature: MethodSignature): MethodInfo? {
    val methodName = signature.name
    val methodDescriptor = signature.descriptor
    val methods = file.methods

    // Descriptors match by prefix, so a signature descriptor "(I)" matches a method "(I)V";
    // synthetic methods are skipped on this first pass.
    methods.find { method ->
        !AccessFlag.SYNTHETIC.isSet(method.accessFlags) &&
                method.name == methodName && method.descriptor.startsWith(methodDescriptor)
    }?.let { return it }

    // A bridge method points to the real, non-bridge implementation with the same name
    methods.find { method ->
        AccessFlag.BRIDGE.isSet(method.accessFlags) &&
                method.name == methodName && method.descriptor.startsWith(methodDescriptor)
    } ?: return null

    // The bridge search only acts as a gate: once a bridge matches, the first non-bridge method
    // with the same name is returned, whatever its descriptor.
    return methods.find { method ->
        !AccessFlag.BRIDGE.isSet(method.accessFlags) &&
                method.name == methodName
    }
}

suspend fun resolveMethodLine(
    enclosingMethodInfo: EnclosingMethodInfo,
    readClass: suspend (String) -> ClassFile?,
): Int? {
    val file = readClass(enclosingMethodInfo.className)
    if (file == null) {
        log { "Class file not read" }
        return null
    }

    val signature = enclosingMethodInfo.methodDescriptor
    if (signature == null) {
        log { "Method signature is null" }
        return null
    }

    log { "get method info" }
    // Unlike findMethodInfo, this search does not filter synthetic or bridge methods and takes the
    // first prefix match.
    val methodInfo = file.methods.find { info ->
        info.name == enclosingMethodInfo.methodName && info.descriptor.startsWith(signature)
    }

    if (methodInfo == null) {
        log { "Method not found" }
    }

    // A missing method is only logged; minLineNumber then returns null for it.
    return minLineNumber(methodInfo)
}

fun minLineNumber(methodInfo: MethodInfo?): Int? {
    val codeAttribute = methodInfo?.findAttribute(CodeAttribute::class)
    val lineNumberTable = codeAttribute?.findAttribute(LineNumberTableAttribute::class)
    if (lineNumberTable == null) {
        log { "Line number table not found" }
    }
    // The smallest entry is the method's first source line: entries 12, 10 and 15 give 10, and an
    // empty table gives null.
    return lineNumberTable?.lineNumberTable?.minOfOrNull { it.lineNumber }
}
