/*
 * Resolves the method under the editor caret to a profiling call-graph node and hands that node to
 * a subclass. invoke reads the caret offset and the PSI element there. It then needs the project's
 * loaded node index and a ZendeNo line marker provider for the language at that offset.
 * findMethodNode climbs from that element through its parents until the provider maps one of them
 * to a node. onMethodFound is called only when a node is found, and the action serves as its own
 * handler.
 */
package com.zendeno.integrations.idea.graph

import com.intellij.codeInsight.CodeInsightActionHandler
import com.intellij.codeInsight.actions.BaseCodeInsightAction
import com.intellij.codeInsight.daemon.LineMarkerProviders
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilCore
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

@Suppress("UnstableApiUsage")
abstract class AbstractProfilingAction(text: String) : BaseCodeInsightAction(true), CodeInsightActionHandler {
    init {
        templatePresentation.text = text
    }

    protected override fun isValidForLookup(): Boolean {
        return true
    }

    protected override fun getHandler(): CodeInsightActionHandler {
        return this
    }

    /**
     * Returning false keeps invoke out of a write action, which fits because it only reads PSI and
     * the index.
     */
    override fun startInWriteAction(): Boolean {
        return false
    }

    abstract fun onMethodFound(
        methodNode: MethodNode<MethodDescriptor>,
        editor: Editor, element: PsiElement
    )

    override fun invoke(project: Project, editor: Editor, file: PsiFile) {
        val offset = editor.caretModel.offset
        // get the psi element at caret offset
        val element = file.findElementAt(offset) ?: return
        // With no profiling data loaded, the index is null and the action stops without any
        // message.
        val nodeIndex = GraphManager.getInstance(project).index ?: return
        val language = PsiUtilCore.getLanguageAtOffset(file, offset)
        // Without a ZendeNo line marker provider for the language nothing can be resolved and
        // the action does nothing.
        val lineMarkerProvider = LineMarkerProviders.INSTANCE.allForLanguageOrAny(language)
            .filterIsInstance<ZendeNoLineMarkerProvider>()
            .firstOrNull() ?: return
        val methodNode = findMethodNode(
            element, file, nodeIndex,
            lineMarkerProvider
        )
        if (methodNode != null) {
            onMethodFound(methodNode, editor, element)
        }
    }

    /**
     * Each recursive call moves one parent up, and the first ancestor the provider resolves wins.
     * If a node comes back for the element itself, no parents are checked. If nothing matches up
     * to the file root, where parent is null, the result is null.
     */
    private fun findMethodNode(
        element: PsiElement,
        file: PsiFile,
        nodeIndex: MethodNodeIndex,
        lineMarkerProvider: ZendeNoLineMarkerProvider
    ): MethodNode<MethodDescriptor>? {
        val methodCall = lineMarkerProvider.getCallerTarget(element)
        val node = lineMarkerProvider.findMethodNode(methodCall, nodeIndex)
        if (node == null) {
            val parent = element.parent
            if (parent != null) {
                return findMethodNode(parent, file, nodeIndex,
                    lineMarkerProvider
                )
            }
        }
        return node
    }
}
