/*
 * Accumulates description items in call order: plain tags via addTag, tone-colored entries with
 * descriptions via addEntry.
 */
package com.zendeno.frontend.panels

internal class ItemCollector {
  val items: MutableList<DescriptionItem> = ArrayList()

  fun addTag(text: String) {
    items.add(TagItem(text))
  }

  fun addEntry(text: String, tone: Tone, description: String) {
    items.add(ToneDescriptionItem(text, tone, description))
  }
}
