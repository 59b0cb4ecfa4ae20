/*
 * Orders lambda PSI elements so that an enclosing lambda comes after every lambda nested inside
 * it; unrelated lambdas are ordered by text offset.
 */
package com.zendeno.integrations.idea.util

import com.intellij.psi.PsiLambdaExpression
import com.intellij.psi.util.PsiTreeUtil

internal object LambdaOffsetComparator : Comparator<PsiLambdaExpression> {

    override fun compare(o1: PsiLambdaExpression, o2: PsiLambdaExpression) = compareLambdas(o1, o2)

    fun compareLambdas(o1: PsiLambdaExpression, o2: PsiLambdaExpression): Int {
        return when {
            // With strict ancestry, if lambda A at offset 10 wraps lambda B at offset 20, then A
            // sorts after B.
            PsiTreeUtil.isAncestor(o1, o2, true) -> 1
            PsiTreeUtil.isAncestor(o2, o1, true) -> -1
            else -> o1.textOffset - o2.textOffset
        }
    }
}
