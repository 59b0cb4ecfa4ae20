/*
 * A Swing text pane whose editor kit picks the view for each document element, so the constructor
 * flag decides how text lines are laid out. The pane installs a styled editor kit whose only
 * change is a custom view factory. The factory maps element names to views. With wrap set, text
 * content gets a label view with no horizontal minimum, which lets lines shrink and break. Without
 * it, each paragraph gets a view that lays out at an almost unlimited width and reports its
 * preferred size as its minimum.
 */
package com.welneria.framework.gui

import javax.swing.JTextPane
import javax.swing.text.BoxView
import javax.swing.text.ComponentView
import javax.swing.text.Element
import javax.swing.text.IconView
import javax.swing.text.LabelView
import javax.swing.text.ParagraphView
import javax.swing.text.StyledEditorKit
import javax.swing.text.View
import javax.swing.text.ViewFactory

open class WrappingTextPane(wrap: Boolean) : JTextPane() {
  init {
    setEditorKit(WrappingEditorKit(wrap))
  }

  private class WrappingEditorKit(wrap: Boolean) : StyledEditorKit() {
    private val viewFactory = WrappingViewFactory(wrap)
    override fun getViewFactory(): ViewFactory = viewFactory
  }

  private class WrappingViewFactory(private val wrap: Boolean) : ViewFactory {
    override fun create(element: Element): View {
      // Unknown or unnamed elements fall back to a plain label view, so the factory never returns
      // null.
      return when (element.name) {
        null -> LabelView(element)
        "component" -> ComponentView(element)
        "icon" -> IconView(element)
        "content" -> if (wrap) ZeroMinSpanLabelView(element) else LabelView(element)
        "paragraph" -> if (wrap) ParagraphView(element) else WrappingParagraphView(element)
        "section" -> BoxView(element, View.Y_AXIS)
        else -> LabelView(element)
      }
    }
  }

  // A zero horizontal minimum span lets the text shrink to the available width and wrap.
  private class ZeroMinSpanLabelView(element: Element) : LabelView(element) {
    override fun getMinimumSpan(axis: Int): Float {
      return when (axis) {
        X_AXIS -> 0f
        Y_AXIS -> super.getMinimumSpan(axis)
        else -> throw IllegalArgumentException("Invalid axis: $axis")
      }
    }
  }

  private class WrappingParagraphView(element: Element) : ParagraphView(element) {
    override fun isVisible(): Boolean {
      return true
    }

    override fun getMinimumSpan(axis: Int): Float {
      // The minimum equals the preferred span, so the paragraph is never squeezed below its full
      // unbroken line length.
      return getPreferredSpan(axis)
    }

    /**
     * Only the horizontal axis can take extra space. Growing the pane widens the paragraph, but
     * its height stays fixed.
     */
    override fun getResizeWeight(axis: Int): Int {
      return when (axis) {
        X_AXIS -> 1
        Y_AXIS -> 0
        else -> throw IllegalArgumentException("Invalid axis: $axis")
      }
    }

    override fun getAlignment(axis: Int): Float {
      return if (axis == X_AXIS) {
        0f
      } else {
        super.getAlignment(axis)
      }
    }

    // lays out with a practically unlimited width so that lines are not broken
    override fun layout(width: Int, height: Int) {
      // Int.MAX_VALUE - 1 leaves one unit of headroom below the integer limit.
      super.layout(Int.MAX_VALUE - 1, height)
    }
  }
}
