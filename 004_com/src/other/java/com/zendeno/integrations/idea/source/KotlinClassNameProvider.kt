/*
 * Maps a Kotlin PSI element to the JVM class name its code compiles into, as a per-project
 * service. getJvmClassName first narrows the element to the nearest file, class or object,
 * property, named function, lambda or init block, then looks the result up in a weak cache or
 * computes it. computeClassName climbs the tree until one of these cases settles the name, using
 * the Kotlin type mapper for classes and anonymous classes. PSI reads go through
 * PsiReadAction.compute, and slash-separated internal names are turned into dotted names.
 */
package com.zendeno.integrations.idea.source

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.zendeno.annotations.IntegrationTag
import org.jetbrains.kotlin.codegen.binding.CodegenBinding
import org.jetbrains.kotlin.codegen.state.KotlinTypeMapper
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.idea.debugger.evaluate.KotlinDebuggerCaches
import org.jetbrains.kotlin.psi.KtAnonymousInitializer
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.org.objectweb.asm.Type
import java.util.WeakHashMap

@IntegrationTag
class KotlinClassNameProvider {
    /**
     * Weak keys let an entry drop out once its PSI element is no longer referenced elsewhere.
     */
    private val cache = WeakHashMap<PsiElement, String?>()
    
    companion object {
        // Any element of one of these types stops the upward search in findSupportedParent.
        private val elementTypes = arrayOf<Class<out PsiElement>>(
                KtFile::class.java, KtClassOrObject::class.java, KtProperty::class.java, KtNamedFunction::class.java,
                KtFunctionLiteral::class.java, KtAnonymousInitializer::class.java)
        
        fun getInstance(project: Project): KotlinClassNameProvider =
                ServiceManager.getService(project, KotlinClassNameProvider::class.java)

        // Returns the element itself when it already matches, else its nearest matching ancestor,
        // or null if none exists.
        private fun findSupportedParent(element: PsiElement): PsiElement? =
                if (elementTypes.any { it.isInstance(element) }) element
                else PsiReadAction.compute { PsiTreeUtil.getNonStrictParentOfType(element, *elementTypes) }
    }

    /**
     * Returns null when no supported ancestor exists; any failure is printed and then rethrown to
     * the caller.
     */
    fun getJvmClassName(element: PsiElement): String? {
        try {
            return PsiReadAction.compute { findSupportedParent(element) }?.let { cachingFindClassName(it) }
        } catch (e: Throwable) {
            e.printStackTrace()
            throw e
        }
    }
    
    private fun cachingFindClassName(original: PsiElement): String? {
        // getOrPut treats a stored null as absent, so elements whose name resolves to null are
        // recomputed on every call.
        return cache.getOrPut(original) { computeClassName(original)?.replace('/', '.') }
    }

    /**
     * Each pass of the loop either returns or moves next one step outward; running past the tree
     * root yields null.
     */
    private fun computeClassName(start: PsiElement?): String? {
        var next = start
        while (true) {
            val element = next ?: return null
            // Top-level code compiles into the file's facade class; any failure while resolving
            // that name gives null.
            if (element is KtFile) {
                return try {
                    toDottedName(PsiReadAction.compute { JvmFileClassUtil.getFileClassInternalName(element) })
                } catch (e: Exception) {
                    null
                }
            }
            if (element is KtClassOrObject) return PsiReadAction.compute { mapClassName(element) }
            // A local function gets its own anonymous class; any other function resolves to the
            // class found for its container.
            if (element is KtNamedFunction) {
                val typeMapper = KotlinDebuggerCaches.getOrCreateTypeMapper(element)
                val enclosingClassName = computeClassName(element.containingElement)
                return if (PsiReadAction.compute { element.isLocal }) mapAnonymousClassName(element, typeMapper) else enclosingClassName
            }
            if (element is KtAnonymousInitializer) {
                val declaration: KtDeclaration? = PsiReadAction.compute { element.containingDeclaration }
                // initializers of companion objects end up in the enclosing class
                next = if (declaration is KtObjectDeclaration && declaration.isCompanionObject) {
                    PsiReadAction.compute { declaration.containingClassOrObject }
                } else declaration
                continue
            }
            if (element is KtFunctionLiteral) {
                val typeMapper = KotlinDebuggerCaches.getOrCreateTypeMapper(element)
                return PsiReadAction.compute { mapAnonymousClassName(element, typeMapper) }
            }
            // Properties and every other element fall through here and resolve through their
            // container.
            next = element.containingElement
        }
    }

    private fun mapClassName(obj: KtClassOrObject): String? {
        val typeMapper = KotlinDebuggerCaches.getOrCreateTypeMapper(obj)
        (typeMapper.bindingContext.get(BindingContext.CLASS, obj))?.let { descriptor ->
            val asmType = typeMapper.mapClass(descriptor)
            // Only object types carry a class name; any other sort gives null.
            if (asmType.sort == Type.OBJECT) {
                return asmType.className
            }
        }
        return null
    }

    private fun mapAnonymousClassName(element: KtElement, typeMapper: KotlinTypeMapper): String {
        return CodegenBinding.asmTypeForAnonymousClass(typeMapper.bindingContext, element).internalName.replace('/', '.')
    }
    
    private val KtObjectDeclaration.isCompanionObject: Boolean get() = PsiReadAction.compute { isCompanion() }
    /**
     * When the parent is a property, the property is skipped and its own parent is returned, so
     * property code resolves to the class or file that holds it.
     */
    private val PsiElement.containingElement: PsiElement? get() = PsiReadAction.compute {
        val parent = parent
        if (parent is KtProperty && PsiTreeUtil.isContextAncestor(parent, this, true)) {
            parent.parent
        } else parent
    }
    
    private fun toDottedName(name: String) = name.replace('/', '.')
}
