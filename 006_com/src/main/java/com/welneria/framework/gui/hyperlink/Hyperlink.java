/*
 * Represents one piece of link text and the pixel spans where that text is drawn in a StyledLabel.
 * computeRanges measures every occurrence once and caches the spans until clearRanges drops them.
 * containsX then tests a label-local x against those spans. HyperlinkMouseHandler toggles the
 * active flag while a press on this link is in progress.
 */
package com.welneria.framework.gui.hyperlink;

import com.welneria.framework.gui.ColorPalette;
import com.welneria.framework.gui.StyledLabelUtil;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;

import java.util.ArrayList;
import java.util.List;

public abstract class Hyperlink {

    /**
     * Style suffixes built from color tags of the normal and pressed palette colors, for use in
     * label style markup.
     */
    public static final String STYLE_PRIMARY = ":u," + StyledLabelUtil.colorTag(ColorPalette.normalColor) + "}";
    public static final String STYLE_SECONDARY = ":u," + StyledLabelUtil.colorTag(ColorPalette.pressedColor) + "}";

    private String text;
    /**
     * A list of HyperlinkRange objects, or null when not yet computed; while null, containsX
     * always returns false.
     */
    private List ranges;

    private boolean active = false;

    protected Hyperlink ( final String text ) {
        this.text = text;
    }

    public String getText () {
        return text;
    }

    public boolean containsX ( final int x ) {
        if (ranges != null) {
            for ( final Object o : ranges ) {
                final HyperlinkRange range = (HyperlinkRange)o;
                if (range.contains(x)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void computeRanges ( final StyledLabel label ) {
        // Ranges are measured only once, so clearRanges must run before the label's text or layout
        // changes are reflected.
        if (ranges != null) {
            return;
        }

        ranges = new ArrayList();

        int foundIdx = -1;
        // Each search restarts one past the previous match, so every occurrence gets a range. For
        // label text "a docs b docs" and link "docs", matches at 2 and 9 each give startX as the
        // width of the text before the match and endX as startX plus the width of the four link
        // characters.
        while ((foundIdx = label.getText().indexOf(text,foundIdx+1)) >= 0) {

            final StyleRange[] styleRanges = label.getStyleRanges();

            final int startX = StyledLabelUtil.measureWidth(label, styleRanges, 0, foundIdx);
            final int endX = startX + StyledLabelUtil.measureWidth(label, styleRanges, foundIdx, foundIdx + text.length());
            ranges.add(new HyperlinkRange(startX, endX));
        }
    }

    public boolean isActive () {
        return active;
    }

    public void setActive ( final boolean active ) {
        this.active = active;
    }

    @Override public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Hyperlink that = (Hyperlink)o;

        if (!text.equals(that.text)) return false;

        return true;
    }

    @Override public int hashCode () {
        int result = text.hashCode();
        result = 31 * result + ( ranges != null ? ranges.hashCode() : 0 );
        return result;
    }

    public void clearRanges () {
        this.ranges = null;
    }

    @Override public String toString () {
        return "StyledLabelHyperlink{" +
               "text='" + text + '\'' +
               ", ranges=" + ranges +
               ", active=" + active +
               '}';
    }
}
