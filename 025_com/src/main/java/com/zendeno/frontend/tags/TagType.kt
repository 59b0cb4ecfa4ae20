/*
 * Light- and dark-theme background colours for each tag kind.
 */
package com.zendeno.frontend.tags

import java.awt.Color

enum class TagType(val lightColor: Color, val darkColor: Color) {

    POSITIVE(Color(230, 255, 230), Color(54, 77, 54)),
    NEUTRAL(Color(255, 255, 230), Color(77, 77, 54)),
    NEGATIVE(Color(255, 230, 230), Color(77, 54, 54));
}
