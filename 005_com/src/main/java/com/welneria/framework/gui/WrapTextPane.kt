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
* A text pane whose view factory controls whether its content wraps.
*/
open class WrapTextPane(
    wrap: Boolean
) : JTextPane() {

    init {
        editorKit = WrapEditorKit(wrap)
    }

    /**
     * An editor kit that creates a wrap-enabled view factory.
     */
    private class WrapEditorKit(wrap: Boolean) : StyledEditorKit() {
        private val viewFactory: WrapViewFactory

        init {
            viewFactory = WrapViewFactory(wrap)
        }

        override fun getViewFactory(): ViewFactory {
            return viewFactory
        }
    }

    /**
     * A view factory that is set to a specific wrapping mode
     */
    private class WrapViewFactory(private val wrap: Boolean) : ViewFactory {
        override fun create(element: Element): View {
            return when (element.name) {
                // In wrap mode, text views may shrink to zero width so the paragraph can break
                // lines; otherwise default label views are kept.
                AbstractDocument.ContentElementName -> when {
                    wrap -> FlexLabelView(element)
                    else -> LabelView(element)
                }
                // Without wrapping, the paragraph uses the unbounded layout so each line stays on
                // one row.
                AbstractDocument.ParagraphElementName -> when {
                    wrap -> ParagraphView(element)
                    else -> FlexParagraphView(element)
                }
                AbstractDocument.SectionElementName -> BoxView(element, View.Y_AXIS)
                StyleConstants.ComponentElementName -> ComponentView(element)
                StyleConstants.IconElementName -> IconView(element)
                else -> LabelView(element)

            }
        }
    }

    /**
     * A [javax.swing.text.ParagraphView] that is laid out without a width limit, so that its content does not wrap.
     */
    private class FlexParagraphView(elem: Element) : ParagraphView(elem) {
        /**
         * Always visible so empty paragraphs still take up a line.
         */
        override fun isVisible(): Boolean {
            return true
        }

        /**
         * Minimum equals preferred, so the view never shrinks below its full unwrapped width.
         */
        override fun getMinimumSpan(axis: Int): Float {
            return getPreferredSpan(axis)
        }

        /**
         * Any axis other than X_AXIS or Y_AXIS is rejected.
         */
        override fun getResizeWeight(axis: Int): Int {
            return when (axis) {
                X_AXIS -> 1 // Allow it to resize horizontally
                Y_AXIS -> 0 // This is not resizable in the vertical direction
                else -> throw IllegalArgumentException("Invalid axis: $axis")
            }
        }

        override fun getAlignment(axis: Int): Float {
            return when (axis) {
                // Aligns the paragraph to the left edge.
                X_AXIS -> 0F
                else -> super.getAlignment(axis)
            }
        }

        override fun layout(width: Int, height: Int) {
            // Lays out with an almost unlimited width so no line ever breaks; one below the
            // maximum leaves room for internal arithmetic.
            super.layout(Int.MAX_VALUE - 1, height)
        }
    }

    /**
     * By specifying a minimum span of 0 for the x axis this allows a [LabelView] to shrink down to a
     * very low width.
     */
    private class FlexLabelView(element: Element) : LabelView(element) {
        /**
         * A zero minimum width lets line breaking split the text at any available width.
         */
        override fun getMinimumSpan(axis: Int): Float {
            return when (axis) {
                X_AXIS -> 0F
                Y_AXIS -> super.getMinimumSpan(axis)
                else -> throw IllegalArgumentException("Invalid axis: $axis")
            }
        }
    }
}
