/*
 * Maps a Kotlin PSI element to the dotted JVM class name its code belongs to. getClassName reduces
 * the element to an ancestor, caches one result per ancestor and computes misses with
 * computeClassName. computeClassName walks up the parent chain until a recognised node decides the
 * answer. Files give their file class, classes and objects go through mapClassName, and named
 * functions and lambdas may give an anonymous class. Anonymous initializers redirect the walk to a
 * declaration.
 */
package com.zendeno.integrations.idea.source

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.zendeno.annotations.Marker
import org.jetbrains.kotlin.codegen.binding.CodegenBinding
import org.jetbrains.kotlin.fileClasses.FileClasses
import org.jetbrains.kotlin.fileClasses.NoResolveFileClassesProvider
import org.jetbrains.kotlin.idea.debugger.evaluate.KotlinDebuggerCaches
import org.jetbrains.kotlin.psi.KtAnonymousInitializer
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.org.objectweb.asm.Type
import java.util.WeakHashMap

/**
 * Obtain the class name for a Kotlin element.
 */
@Marker
class KotlinClassNameProvider {
    /**
     * Weak keys let entries vanish once a PSI element is collected; getOrPut treats a stored null
     * as absent, so null results are recomputed on every call.
     */
    private val classNameCache = WeakHashMap<PsiElement, String?>()

    fun getClassName(element: PsiElement): String? {
        try {
            // A null ancestor returns early, before the cache is touched.
            val supportedAncestor = runReadAction(KotlinClassNameProviderClosure2(element)) ?: return null
            return classNameCache.getOrPut(supportedAncestor, {
                computeClassName(supportedAncestor)?.replace('/', '.')
            })
        } catch (e: Throwable) {
            // The throwable is logged and then rethrown, so callers still see the failure.
            e.printStackTrace()
            throw e
        }
    }

    fun computeClassName(element: PsiElement?): String? {
        var previous = element
        // Only the initializer branch uses continue; types with no branch, such as KtProperty,
        // fall through to the parent step at the bottom.
        do {
            if (previous == null) {
                return null
            }

            if (previous is KtFile) {
                val fileClassInternalName = runReadAction {
                    FileClasses.getFileClassInternalName(NoResolveFileClassesProvider, previous as KtFile)
                }
                // An internal name such as "a/b/FooKt" becomes "a.b.FooKt".
                return fileClassInternalName.toDottedName()
            } else if (previous is KtClassOrObject) {
                return runReadAction { mapClassName(previous as KtClassOrObject) }
            } else if (previous is KtNamedFunction) {
                val typeMapper = KotlinDebuggerCaches.getOrCreateTypeMapper(previous)
                // The enclosing name is computed up front and serves as the fallback when the
                // function has no class of its own.
                val parentClassName = computeClassName(previous.parentElement)

                // When the closure yields true, the binding context supplies the function's
                // anonymous class, whose internal name is converted to dotted form.
                return if (runReadAction(KotlinClassNameProviderClosure5(previous))) {
                    val asmType = CodegenBinding.asmTypeForAnonymousClass(typeMapper.bindingContext, previous)
                    asmType.internalName.toDottedName()
                } else {
                    parentClassName
                }
            } else if (previous is KtAnonymousInitializer) {
                // The declaration picked here replaces the current node, and continue skips the
                // parent step so that declaration itself is examined on the next pass.
                previous =
                    when (val declaration = runReadAction(KotlinClassNameProviderClosure8(previous))) {
                        is KtObjectDeclaration -> if (declaration.isNamedObject) runReadAction(KotlinClassNameProviderClosure6(declaration)) else declaration
                        else -> declaration
                    }
                continue
            } else if (previous is KtFunctionLiteral) {
                val typeMapper = KotlinDebuggerCaches.getOrCreateTypeMapper(previous)
                return runReadAction {
                    CodegenBinding.asmTypeForAnonymousClass(typeMapper.bindingContext, previous as KtElement)
                        .internalName.toDottedName()
                }
            }

            // Stepping to the parent ends at a null parent, which returns null.
            previous = previous.parentElement
        } while (true)
    }

    internal fun mapClassName(ktClassOrObject: KtClassOrObject): String? {
        val typeMapper = KotlinDebuggerCaches.getOrCreateTypeMapper(ktClassOrObject)
        // An unresolved class has no descriptor, which yields null.
        val classDescriptor = typeMapper.bindingContext.get(BindingContext.CLASS,
            ktClassOrObject)
        if (classDescriptor != null) {
            val type = typeMapper.mapClass(classDescriptor)
            // Only object sorts produce a name; ASM's className is already dotted.
            if (type.sort == Type.OBJECT) {
                return type.className
            }
        }

        return null
    }

    private val KtObjectDeclaration.isNamedObject: Boolean
        get() = runReadAction(KotlinClassNameProviderClosure9(this))

    private val PsiElement.parentElement: PsiElement?
        get() = runReadAction(KotlinClassNameProviderClosure10(this))

    internal fun String.toDottedName(): String = replace('/', '.')

    companion object {
        fun getInstance(project: Project): KotlinClassNameProvider {
            return ServiceManager.getService(project, KotlinClassNameProvider::class.java)
        }

        // Used by findSupportedAncestor to decide whether an element is accepted as it is.
        internal val supportedElementTypes = arrayOf<Class<out PsiElement>>(
            KtFile::class.java,
            KtClassOrObject::class.java,
            KtProperty::class.java,
            KtNamedFunction::class.java,
            KtFunctionLiteral::class.java,
            KtAnonymousInitializer::class.java
        )

        // Returns the element itself if it is an instance of any listed type, otherwise the
        // closure's result.
        internal fun findSupportedAncestor(element: PsiElement): PsiElement? =
            if (supportedElementTypes.any { it.isInstance(element) }) {
                element
            } else {
                runReadAction(KotlinClassNameProviderClosure1(element))
            }
    }
}
