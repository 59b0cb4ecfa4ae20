/*
 * Wraps a named tag colored by its sentiment's light and dark values; addTo builds a ColoredTag,
 * attaches the description tooltip in the given style, then appends it to the panel.
 */
package com.zendeno.frontend.dialogs

import com.welneria.framework.annotations.HtmlText
import com.welneria.framework.gui.ColoredTag
import com.install4j.runtime.beans.LightOrDarkColor
import javax.swing.JPanel

private class FeatureEntry(name: String, val sentiment: Sentiment, @HtmlText val description: String) : FeatureItem(name) {
  override fun addTo(panel: JPanel, tooltipStyle: TooltipStyle) {
    val component = ColoredTag(name, LightOrDarkColor(sentiment.light, sentiment.dark))
    tooltipStyle.apply(description, component)
    panel.add(component)
  }
}
