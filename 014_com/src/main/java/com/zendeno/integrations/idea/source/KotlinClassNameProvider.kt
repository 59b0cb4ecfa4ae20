/*
 * Maps a Kotlin PSI element to the dotted JVM class name that its code compiles into.
 * getJvmClassName first finds the nearest enclosing file, class or object, property, named
 * function, lambda or init block, then checks a weak-keyed cache before calling computeClassName.
 * computeClassName walks outward until an element decides the class: a file gives its file class
 * name from JvmFileClassUtil, and a class or object is mapped through the debugger type mapper. A
 * lambda or a local or nameless function gets its generated anonymous class, and an init block in
 * a companion object goes to the outer class. PSI access mostly runs inside
 * ComputationRunner.compute.
 */
package com.zendeno.integrations.idea.source

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.zendeno.annotations.Instrumented
import org.jetbrains.kotlin.codegen.binding.CodegenBinding
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.idea.debugger.evaluate.KotlinDebuggerCaches
import org.jetbrains.kotlin.psi.KtAnonymousInitializer
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunctionLiteral
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.psiUtil.getContainingClassOrObject
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.org.objectweb.asm.Type
import java.util.WeakHashMap

@Instrumented
class KotlinClassNameProvider {

  companion object {
    // PSI element kinds that can determine the JVM class of the code they contain
    private val elementTypes: Array<Class<out PsiElement>> = arrayOf(
      KtFile::class.java,
      KtClassOrObject::class.java,
      KtProperty::class.java,
      KtNamedFunction::class.java,
      KtFunctionLiteral::class.java,
      KtAnonymousInitializer::class.java
    )

    /**
     * Returns the instance held by the project's service manager.
     */
    fun getInstance(project: Project): KotlinClassNameProvider {
      return ServiceManager.getService(project, KotlinClassNameProvider::class.java)
    }

    /**
     * The element itself is returned when it already has one of the listed kinds; otherwise its
     * nearest ancestor of those kinds is returned, or null if there is none.
     */
    private fun findEnclosingElement(element: PsiElement): PsiElement? {
      for (aClass in elementTypes) {
        if (aClass.isInstance(element)) {
          return element
        }
      }
      return ComputationRunner.compute<PsiElement?, Exception> {
        PsiTreeUtil.getNonStrictParentOfType(element, *elementTypes)
      }
    }
  }

  /**
   * Weak keys let entries disappear once their PSI elements are no longer referenced elsewhere.
   */
  private val cache: MutableMap<PsiElement, String?> = WeakHashMap<PsiElement, String?>()

  fun getJvmClassName(element: PsiElement): String? {
    try {
      val enclosingElement = ComputationRunner.compute<PsiElement?, Exception> {
        findEnclosingElement(
          element
        )
      } as PsiElement?

      if (enclosingElement == null) {
        return null
      }

      val result = cache[enclosingElement]

      // A stored null counts as a miss, so an element whose name could not be found is recomputed
      // on every call.
      if (result != null) {
        return result
      }

      // Turns an internal name such as "com/example/MainKt" into "com.example.MainKt".
      val className = computeClassName(enclosingElement)?.replace('/', '.')
      cache[enclosingElement] = className
      return className
    } catch (e: Throwable) {
      // The error is printed and then rethrown, so callers still see the failure.
      e.printStackTrace()
      throw e
    }
  }

  private fun computeClassName(element: PsiElement?): String? {
    var element: PsiElement? = element
    // Each pass either returns or moves outward. A property inside class Foo falls through to the
    // last step, which reaches Foo, and the next pass maps it.
    while (true) {
      if (element == null) {
        return null
      }
      if (element is KtFile) {
        // Any exception while reading the file class name yields null instead of propagating.
        return try {
          val n = element
          ComputationRunner.compute<String, Exception> {
            JvmFileClassUtil.getFileClassInternalName(
              n
            )
          }!!.toDottedName()
        } catch (e: Exception) {
          null
        }
      }
      if (element is KtClassOrObject) {
        val classOrObject = element
        val insideClassName = ComputationRunner.compute<String?, Exception> { mapClassName(classOrObject) }
        return insideClassName
      }
      if (element is KtNamedFunction) {
        val function: KtNamedFunction = element
        val typeMapper = KotlinDebuggerCaches.getOrCreateTypeMapper(function)
        // The enclosing name serves ordinary functions; a top-level function resolves through its
        // KtFile to the file class.
        val className: String? = computeClassName(getParentElement(function))
        // anonymous and local functions are compiled into their own classes
        if (ComputationRunner.compute<Boolean, Exception> { function.getName() == null || function.isLocal() }!!) {
          // The binding context supplies the class generated for this function, which becomes the
          // result.
          return CodegenBinding.asmTypeForAnonymousClass(typeMapper.getBindingContext(), function).getInternalName()
            .toDottedName()
        } else {
          return className
        }
      } else if (element is KtAnonymousInitializer) {
        val initializer = element
        val containingClassOrObject = ComputationRunner.compute<KtDeclaration, Exception> {
          (initializer as KtAnonymousInitializer).getContainingDeclaration()
        } as KtDeclaration?
        // initializers of a companion object are attributed to the class that contains it
        if (containingClassOrObject is KtObjectDeclaration && isCompanion(containingClassOrObject)) {
          // An init block inside the companion object of class Foo moves to Foo, so the next pass
          // maps Foo.
          element =
            ComputationRunner.compute<PsiElement?, Exception> {
              containingClassOrObject.getContainingClassOrObject()
            }
        } else {
          // Otherwise the walk continues at the declaration holding the init block, usually its
          // own class or object.
          element = containingClassOrObject
        }
        continue
      } else if (element is KtFunctionLiteral) {
        val functionLiteral = element
        val typeMapper = KotlinDebuggerCaches.getOrCreateTypeMapper(functionLiteral)
        return ComputationRunner.compute<String, Exception> {
          CodegenBinding.asmTypeForAnonymousClass(
            typeMapper.getBindingContext(), functionLiteral
          ).getInternalName().toDottedName()
        }
      }

      // Properties and other elements fall back to their nearest enclosing kind.
      element = getParentElement(element)
    }
  }

  private fun mapClassName(obj: KtClassOrObject): String? {
    val typeMapper = KotlinDebuggerCaches.getOrCreateTypeMapper(obj)
    val bindingContext = typeMapper.getBindingContext()
    // Without a class descriptor in the binding context there is no name to map, so null is
    // returned.
    val descriptor = bindingContext[BindingContext.CLASS, obj]
    if (descriptor != null) {
      val asmType = typeMapper.mapClass(descriptor)
      // Only object types give a name, and getClassName already uses dots.
      return if (asmType.getSort() == Type.OBJECT) asmType.getClassName() else null
    }

    return null
  }

  private fun isCompanion(declaration: KtObjectDeclaration): Boolean {
    return ComputationRunner.compute<Boolean, Exception?> { declaration.isCompanion() }!!
  }

  /**
   * Searching from the parent keeps the element from matching itself again, which would loop
   * forever.
   */
  private fun getParentElement(element: PsiElement): PsiElement? {
    return ComputationRunner.compute<PsiElement?, Exception> {
      findEnclosingElement(
        element.parent
      )
    } as PsiElement?
  }

  private fun String.toDottedName(): String {
    return replace('/', '.')
  }

}
