/*
 * Pairs each tag type with a normal background color and a darker variant for dark themes.
 */
package com.zendeno.frontend.settings

import java.awt.Color

enum class TagType(val color: Color, val darkColor: Color) {
    POSITIVE(Color(230, 255, 230), Color(54, 77, 54)),
    NEUTRAL(Color(255, 255, 230), Color(77, 77, 54)),
    NEGATIVE(Color(255, 230, 230), Color(77, 54, 54))
}
