/*
 * Pairs of light and dark colors that ToneDescriptionItem wraps in LightOrDarkColor for tag
 * labels.
 */
package com.zendeno.frontend.panels

import java.awt.Color

enum class Tone(val lightColor: Color, val darkColor: Color) {
  POSITIVE(Color(230, 255, 230), Color(54, 77, 54)),
  NEUTRAL(Color(255, 255, 230), Color(77, 77, 54)),
  NEGATIVE(Color(255, 230, 230), Color(77, 54, 54))
}
