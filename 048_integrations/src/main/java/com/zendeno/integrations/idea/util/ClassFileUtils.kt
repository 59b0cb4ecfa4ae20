/*
 * Reads compiled classes from a project's module output folders with jclasslib, and turns JVM
 * method data into readable forms: the first source line of a method, and a parameter list from a
 * descriptor.
 */
package com.zendeno.integrations.idea.util

import com.intellij.openapi.compiler.CompilerPaths
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.zendeno.integrations.idea.logException
import java.io.File
import org.gjt.jclasslib.io.ClassFileReader
import org.gjt.jclasslib.structures.ClassFile
import org.gjt.jclasslib.structures.MethodInfo
import org.gjt.jclasslib.structures.attributes.CodeAttribute
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute

/**
 * Converts the name to a relative path (a.b.C becomes a/b/C.class on Unix), checks each module's
 * production folder and then its test folder, and parses the first file that exists; returns null
 * when none exists or when an exception is logged.
 */
fun loadClassFile(className: String, project: Project): ClassFile? {
    try {
        val path = className.replace(".", File.separator) + ".class"
        val modules = ModuleManager.getInstance(project).modules.flatMap {
            listOf(
                CompilerPaths.getModuleOutputDirectory(it, false),
                CompilerPaths.getModuleOutputDirectory(it, true)
            )
        }.filterNotNull()
        val file = modules.map { File(it.path, path) }.firstOrNull { it.exists() }

        return file?.let { ClassFileReader.readFromFile(it) }
    } catch (e: Exception) {
        logException(e)
        return null
    }
}

/**
 * Returns the smallest line number in the method's line number table; null when the method, its
 * Code attribute or the table is absent or empty.
 */
fun getLineNumber(methodInfo: MethodInfo?): Int? {
    val code = methodInfo?.findAttribute(CodeAttribute::class.java) as CodeAttribute?
    val lines = code?.findAttribute(LineNumberTableAttribute::class.java) as LineNumberTableAttribute?

    return lines?.lineNumberTable?.map { it.lineNumber }?.minOrNull()
}

/**
 * Writes an object type in descriptor form, so java.lang.String becomes Ljava/lang/String;.
 */
fun StringBuilder.appendParameterTypeToDescriptor(parameterType: String) {
    append("L")
    append(parameterType.replace('.', '/'))
    append(";")
}

/**
 * Scans until the first ')' or space and builds a comma-separated, parenthesised list; for
 * example, (I[Ljava/lang/String;)V gives (int,java.lang.String[]). Unrecognised characters,
 * including the leading '(', are skipped.
 */
fun parseMethodDescriptor(descriptor: String): String {
    var afterL = false
    var nDims = 0
    val result = mutableListOf<String>()
    var lastType = StringBuilder()

    mainLoop@
    for (i in descriptor.indices) {
        val c = descriptor[i]
        when {
            c == ')' -> break@mainLoop
            c == ' ' -> break@mainLoop
            // Inside an object type, slashes become dots until ';' closes the name.
            afterL && c != ';' -> {
                lastType.append(if (c == '/') '.' else c)
            }
            else -> {
                // 'L' and '[' produce no type yet and continue to the next character; ';' yields
                // an empty string because the class name is already in lastType.
                val type = when (c) {
                    'L' -> {
                        afterL = true
                        null
                    }
                    '[' -> {
                        nDims++
                        null
                    }
                    ';' -> {
                        afterL = false
                        ""
                    }
                    'I' -> "int"
                    'C' -> "char"
                    'Z' -> "boolean"
                    'B' -> "byte"
                    'J' -> "long"
                    'F' -> "float"
                    'D' -> "double"
                    'S' -> "short"
                    else -> null
                } ?: continue
                lastType.append(type)
                // Each '[' seen before the element type adds one [] pair, and the count then
                // resets for the next parameter.
                for (j in 0 until nDims) {
                    lastType.append("[]")
                }
                nDims = 0
                result.add(lastType.toString())
                lastType = StringBuilder()
            }
        }
    }

    return result.joinToString(",", "(", ")")
}
