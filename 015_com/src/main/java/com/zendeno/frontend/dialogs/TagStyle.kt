/*
 * Background colors for positive, neutral and negative tags: one pair for light themes and one for
 * dark.
 */
package com.zendeno.frontend.dialogs

import java.awt.Color

enum class TagStyle(val color: Color, val darkColor: Color) {
    POSITIVE(Color(230, 255, 230), Color(54, 77, 54)),
    NEUTRAL(Color(255, 255, 230), Color(77, 77, 54)),
    NEGATIVE(Color(255, 230, 230), Color(77, 54, 54))
}
