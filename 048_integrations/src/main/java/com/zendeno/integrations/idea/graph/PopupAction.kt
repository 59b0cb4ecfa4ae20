/*
 * Base action that, once a method node is found, opens the navigator built by createNavigator as a
 * popup at the caret.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.ui.awt.RelativePoint
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

abstract class PopupAction(text: String): AbstractProfilingAction(text) {

    override fun onMethodFound(methodNode: MethodNode<MethodDescriptor>, editor: Editor, element: PsiElement) {
        val caretModel = editor.caretModel
        // Caret position in pixels relative to the editor content component, which RelativePoint
        // then uses as its reference.
        val point = editor.visualPositionToXY(caretModel.visualPosition)
        createNavigator(methodNode).show(element, RelativePoint(editor.contentComponent, point))
    }

    abstract fun createNavigator(methodNode: MethodNode<MethodDescriptor>): AbstractCallGraph
}
