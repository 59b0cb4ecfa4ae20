/*
 * Finds the profiled method node for Java PSI elements by building the key the graph uses for
 * them. Every key builder runs under a read action. Each one starts from the class key given by
 * graph.getClassKeyResolver, not from PSI names.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.debugger.engine.JVMNameUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassInitializer
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiLambdaExpression
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.util.PsiTreeUtil
import com.zendeno.annotations.Instrumented
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode
import com.zendeno.integrations.idea.util.SignatureUtils

@Instrumented
class JavaProfilingMarkerProvider : PsiMarkerProvider() {
  override fun getMarkerElement(element: PsiElement) = element

  override fun getMarkerNode(element: PsiElement, graph: AppliedGraph): MethodNode<MethodDescriptor>? {
    val parent = element.parent

    // A class without declared constructors is looked up by its default constructor key. It
    // returns here even when nothing matches. Classes with constructors fall through.
    if (element is PsiClass) {
      val size = element.constructors.size

      if (size == 0) {
        return graph[getConstructorKey(element, graph)]
      }
    }

    // The method's name identifier, not the method element, maps to the method key.
    return if (element is PsiIdentifier && parent is PsiMethod) {
      graph[getMethodKey(parent, graph)]
    } else if (element is PsiLambdaExpression) {
      graph[getLambdaKey(element, graph)]
    } else {
      // Any other element is looked up together with its enclosing class and that class's key.
      // With no enclosing class there is no node.
      val psiClass = PsiTreeUtil.getParentOfType(element, PsiClass::class.java)

      if (psiClass != null) {
        graph[element, psiClass, graph.getClassKeyResolver(psiClass).getKey(psiClass)]
      } else {
        null
      }
    }
  }

  override fun getNavigationElement(element: PsiElement): PsiElement {
    return if (element is PsiMethod) {
      element.nameIdentifier ?: element
    } else {
      element
    }
  }

  /**
   * Example: class key a.B gives a.B.<init>(). The dot is added only if the resolver wrote
   * something.
   */
  private fun getConstructorKey(psiClass: PsiClass, graph: AppliedGraph) =
      ApplicationManager.getApplication().runReadAction(Computable<String> {
        buildString {
          append(graph.getClassKeyResolver(psiClass).getKey(psiClass))
          if (isNotEmpty()) {
            append('.')
          }

          append("<init>()")
        }
      })

  /**
   * The key is the class key, then a dot, the JVM method name and the signature cut at ')' by
   * SignatureUtils. A method with no containing class gets no class part and no dot.
   */
  private fun getMethodKey(method: PsiMethod, graph: AppliedGraph): String =
      ApplicationManager.getApplication().runReadAction(Computable<String> {
        buildString {
          method.containingClass?.also { psiClass ->
            append(graph.getClassKeyResolver(psiClass).getKey(psiClass))
          }

          if (isNotEmpty()) {
            append('.')
          }

          append(JVMNameUtil.getJVMMethodName(method))
          appendSignature(this, method)
        }
      })

  // Builds the synthetic "lambda$<owner>$<index>()" name; null if the lambda index cannot be determined
  private fun getLambdaKey(expression: PsiLambdaExpression, graph: AppliedGraph) =
      ApplicationManager.getApplication().runReadAction(Computable<String?> {
        buildString {
          PsiTreeUtil.getParentOfType(expression, PsiClass::class.java)?.let { psiClass ->
            val resolver = graph.getClassKeyResolver(psiClass)

            append(resolver.getKey(psiClass))
            append(".lambda$")

            // Owner part: a static initializer or static field gives static, and an instance field
            // or constructor gives new. Any other method gives its name, and anything else, such
            // as a lambda, gives null.
            when (val parent = PsiTreeUtil.getParentOfType(expression, PsiClassInitializer::class.java, PsiField::class.java,
              PsiMethod::class.java, PsiLambdaExpression::class.java)) {
              is PsiClassInitializer -> append("static")
              is PsiField -> if (parent.hasModifierProperty(PsiModifier.STATIC)) {
                append("static")
              } else {
                append("new")
              }
              is PsiMethod -> {
                if (parent.isConstructor) {
                  append("new")
                } else {
                  append(parent.name)
                }
              }
              else -> append("null")
            }

            append('$')

            // lambdaStart comes from the class descriptor and is 0 when there is none. The flag is
            // true only if the lambdas are contiguous or unknown and lambdaStart is not positive.
            val mappings = graph.descriptors[resolver.getKey(psiClass)]
            val lambdaStart = mappings?.lambdaStart ?: 0
            val internalIndex = resolver.getLambdaIndex(
              psiClass, expression, ((mappings?.lambdaContiguous ?: true) && lambdaStart <= 0))

            // A negative index makes the whole key null rather than a partial string.
            if (internalIndex < 0) {
              return@Computable null
            }

            // Example: index 1 in method run with lambdaStart 3 gives a.B.lambda$run$4().
            append(internalIndex + Math.max(0, lambdaStart))
            append("()")
          }
        }
      })

  private fun appendSignature(builder: StringBuilder, method: PsiMethod) {
    builder.append(SignatureUtils.truncateAt(JVMNameUtil.getJVMSignature(method).toString(), ')'))
  }
}
