/*
 * Renders one entry as a TagLabel colored by its tone's light/dark pair, lets the style attach the
 * description, and only then adds the label to the panel.
 */
package com.zendeno.frontend.panels

import com.welneria.framework.gui.TagLabel
import com.install4j.runtime.beans.LightOrDarkColor
import javax.swing.JPanel

internal class ToneDescriptionItem(
  text: String,
  val tone: Tone,
  val description: String
) : DescriptionItem(text) {
  override fun render(panel: JPanel, style: TooltipStyle) {
    val tagLabel = TagLabel(text, LightOrDarkColor(tone.lightColor, tone.darkColor))
    style.apply(description, tagLabel)
    panel.add(tagLabel)
  }
}
