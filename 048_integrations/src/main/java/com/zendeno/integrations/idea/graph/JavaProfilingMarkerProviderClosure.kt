package com.zendeno.integrations.idea.graph

import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiClass

/**
 * Key of the implicit default constructor of a class, for example "a.B.<init>()"; read under a read action.
 */
internal class JavaProfilingMarkerProviderClosure(private val psiClass: PsiClass, private val index: MethodNodeIndex) :
    Computable<String?> {
    override fun compute(): String? {
        val sb = StringBuilder()
        sb.append(index.getCache(psiClass).getClassName(psiClass))
        // The '.' is added only when the class name is non-empty, otherwise the key is just "<init>()".
        if (sb.isNotEmpty()) sb.append('.')
        sb.append("<init>()")
        return sb.toString()
    }
}
