/*
 * Finds anonymous classes, same-named local classes and non-serializable lambdas declared in a
 * class, and works out JVM binary names for PSI classes. getJvmClassName first asks the debugger's
 * JVMNameUtil. When that gives null, it starts from the display name and walks outward through the
 * enclosing classes. At each step, a block-local class is numbered by its position among the
 * same-named local classes of its parent, and the leading part of the name is then overwritten
 * with the parent's JVM name. getNonSerializableLambdas sorts its result with
 * LambdaOffsetComparator.
 */
package com.zendeno.integrations.idea.util

import com.intellij.debugger.engine.JVMNameUtil
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiAnonymousClass
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiCodeBlock
import com.intellij.psi.PsiDeclarationStatement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLambdaExpression
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiTreeUtil
import java.io.Serializable

const val LAMBDA_PREFIX = "lambda$"

fun PsiClass.getAnonymousClasses(): Array<PsiElement> {
    // The whole subtree is searched. An anonymous class inside another anonymous class is dropped,
    // because its nearest enclosing PsiClass is the outer anonymous class, not this receiver.
    return PsiTreeUtil.collectElements(this) { element ->
        when {
            element !is PsiAnonymousClass -> false
            // filter for directly declared anonymous classes
            PsiTreeUtil.getParentOfType(element, PsiClass::class.java) != this -> false
            else -> true
        }
    }
}

fun PsiClass.getLocalClasses(localClassName: String): Array<PsiElement> {
    // Classes are matched by simple name only. Same-named local classes in different methods of
    // this class therefore all appear, in tree order, and indexLocalClassName uses that order as
    // the number.
    return PsiTreeUtil.collectElements(this) { element ->
        when {
            element !is PsiClass -> false
            !element.isLocalClass() -> false
            element.name != localClassName -> false
            // filter for directly declared local classes
            PsiTreeUtil.getParentOfType(element, PsiClass::class.java) != this -> false
            else -> true
        }
    }
}

private fun PsiClass.isDeclaredInBlock() = parent.let {
    // A class counts as local only when its parent is a declaration statement placed directly in a
    // code block.
    it is PsiDeclarationStatement && it.parent is PsiCodeBlock
}

fun PsiElement.nextNonWhitespaceSibling(): PsiElement? {
    return PsiTreeUtil.skipSiblingsForward(this, PsiWhiteSpace::class.java)
}

fun PsiClass.getJvmClassName(): String {
    return JVMNameUtil.getClassVMName(this) ?: buildJvmName(getQualifiedDisplayName(), this)
}

private fun PsiClass.getQualifiedDisplayName() =
    JVMNameUtil.getJVMQualifiedName(this).getDisplayName(null) ?: "<unresolved>"

// local classes need special handling if after compilation there would be multiple classes with the same name
private fun buildJvmName(jvmName: String, pc: PsiClass): String {
    val parentClass = PsiTreeUtil.getParentOfType(pc, PsiClass::class.java)
    val localClassName = indexLocalClassName(jvmName, pc, parentClass)
    val replaceClassPrefix = localClassName.replaceClassPrefix(parentClass)
    // The recursion ends at the outermost class, where parentClass is null; each enclosing level
    // gets the same numbering and prefix step.
    return parentClass?.let { buildJvmName(replaceClassPrefix, it) } ?: replaceClassPrefix
}

internal fun indexLocalClassName(jvmName: String, psiClass: PsiClass, pc: PsiClass?): String {
    val localClassName = psiClass.name

    return when {
        // Named classes that are not block-local, and classes without a parent, keep the name
        // unchanged.
        localClassName == null || pc == null || !psiClass.isDeclaredInBlock() -> jvmName
        else -> {
            val localClasses = pc.getLocalClasses(localClassName)
            val i = localClasses.indexOf(psiClass)
            // Example: if the parent's local classes named Foo are found as [A, B] and psiClass is
            // B, then i is 1, so "Outer$Foo" becomes "Outer$2Foo".
            jvmName.replace("\$$localClassName", "\$${(i + 1)}$localClassName")
        }
    }
}

internal fun String.replaceClassPrefix(pc: PsiClass?): String {
    if (pc == null) {
        return this
    }
    val classToPrependParentName = JVMNameUtil.getClassVMName(pc) ?: pc.getQualifiedDisplayName()
    // The receiver must start with a prefix as long as the parent's name; that many leading
    // characters are replaced by the parent's JVM name.
    return classToPrependParentName + substring(classToPrependParentName.length)
}

fun getNonSerializableLambdas(psiClass: PsiClass, directOnly: Boolean): List<PsiLambdaExpression> {
    val project = psiClass.project
    val serializableClass = JavaPsiFacade.getInstance(project).elementFactory
        .createTypeByFQClassName(Serializable::class.java.name)
    // This collects lambdas at any depth, including those inside nested and anonymous classes.
    val lambdaExpressions = PsiTreeUtil.collectElementsOfType(psiClass, PsiLambdaExpression::class.java)
    return lambdaExpressions.filter {
        val type = it.functionalInterfaceType
        // A lambda whose functional interface type can't be resolved is skipped. With directOnly,
        // lambdas whose nearest enclosing class is not psiClass are dropped.
        type != null && !serializableClass.isAssignableFrom(type) &&
            (!directOnly || PsiTreeUtil.getParentOfType(it, PsiClass::class.java) == psiClass)
    }.sortedWith(LambdaOffsetComparator)
}

fun PsiClass.isLocalClass() = isDeclaredInBlock()
