/*
 * Holds one line of label text with its advance width, taken from the font's string bounds, and
 * its ascent and descent, taken from a TextLayout, which together size and stack label lines.
 */
package app.layout3;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

class TextLine {
    double width;
    float ascent;
    float descent;
    String text;

    TextLine(String text, Font font, FontRenderContext frc) {
        this.text = text;
        TextLayout layout = new TextLayout(this.text, font, frc);
        this.width = font.getStringBounds(this.text, frc).getWidth();
        this.ascent = layout.getAscent();
        this.descent = layout.getDescent();
    }
}
