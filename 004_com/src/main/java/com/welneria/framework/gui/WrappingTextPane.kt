package com.welneria.framework.gui

import javax.swing.JTextPane
import javax.swing.text.AbstractDocument
import javax.swing.text.BoxView
import javax.swing.text.ComponentView
import javax.swing.text.Element
import javax.swing.text.IconView
import javax.swing.text.LabelView
import javax.swing.text.ParagraphView
import javax.swing.text.StyleConstants
import javax.swing.text.StyledEditorKit
import javax.swing.text.View
import javax.swing.text.ViewFactory

/**
 * A [JTextPane] that either wraps text at the width of the pane or, when wrapping is disabled, keeps each paragraph
 * on a single line.
 */
open class WrappingTextPane(wrap: Boolean) : JTextPane() {
    init {
        // The editor kit is replaced in the constructor, so the wrap mode is fixed for the
        // lifetime of the pane.
        editorKit = WrappingEditorKit(wrap)
    }

    private class WrappingEditorKit(wrap: Boolean) : StyledEditorKit() {
        private val viewFactory: WrappingViewFactory = WrappingViewFactory(wrap)

        /**
         * The same factory instance is returned every time, so all views of a document use one
         * wrap setting.
         */
        override fun getViewFactory(): ViewFactory = viewFactory
    }

    private class WrappingViewFactory(private val wrap: Boolean) : ViewFactory {
        override fun create(element: Element): View {
            return when (element.name) {
                AbstractDocument.SectionElementName -> BoxView(element, View.Y_AXIS)
                StyleConstants.ComponentElementName -> ComponentView(element)
                StyleConstants.IconElementName -> IconView(element)
                // With wrapping, content views need a zero minimum width so a paragraph can be
                // narrowed below its longest word run.
                AbstractDocument.ContentElementName -> if (wrap) NonStretchingLabelView(element) else LabelView(element)
                AbstractDocument.ParagraphElementName ->
                    if (wrap) ParagraphView(element) else WrappingParagraphView(element)
                else -> LabelView(element)
            }
        }
    }

    /**
     * Reports no minimum width, so that long content can still be broken across lines when wrapping.
     */
    private class NonStretchingLabelView(element: Element) : LabelView(element) {
        override fun getMinimumSpan(axis: Int): Float =
            when (axis) {
                X_AXIS -> 0f
                Y_AXIS -> super.getMinimumSpan(axis)
                else -> throw IllegalArgumentException("Invalid axis: $axis")
            }
    }

    /**
     * A paragraph view that is laid out with a practically unlimited width, so that its lines are never wrapped.
     */
    private class WrappingParagraphView(element: Element) : ParagraphView(element) {
        override fun isVisible(): Boolean = true

        /**
         * Minimum equals preferred width, so the paragraph is never squeezed below the width of
         * its single line.
         */
        override fun getMinimumSpan(axis: Int): Float = getPreferredSpan(axis)

        override fun getResizeWeight(axis: Int): Int =
            when (axis) {
                // Only horizontal growth is allowed; the paragraph height stays fixed.
                X_AXIS -> 1
                Y_AXIS -> 0
                else -> throw IllegalArgumentException("Invalid axis: $axis")
            }

        /**
         * Left aligned horizontally so short lines do not drift when the pane is wider than their
         * content.
         */
        override fun getAlignment(axis: Int): Float = if (axis == X_AXIS) 0f else super.getAlignment(axis)

        // Lays out with the largest usable width instead of the given one
        override fun layout(width: Int, height: Int) {
            // One less than the maximum avoids overflow when the width is used in additions during
            // layout.
            super.layout(Int.MAX_VALUE - 1, height)
        }
    }
}
