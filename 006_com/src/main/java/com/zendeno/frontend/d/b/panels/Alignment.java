/*
 * Layout presets for TextButtonPanel: MigLayout column, row and left/right label constraints, plus
 * whether the button fills.
 */
package com.zendeno.frontend.d.b.panels;

public enum Alignment
{
    TOP_LEFT("", "", "split", "", true),
    /**
     * Growing cells and push gaps on both sides center the split label-button-label row; TOP_LEFT
     * keeps the default placement.
     */
    CENTER("[grow]", "[grow]", "gapleft push, split", "gapright push", false);

    String colConstraints;
    String rowConstraints;
    String leftConstraints;
    String rightConstraints;
    boolean fillButton;

    Alignment(String colConstraints, String rowConstraints, String leftConstraints, String rightConstraints,
            boolean fillButton)
    {
        this.colConstraints = colConstraints;
        this.rowConstraints = rowConstraints;
        this.leftConstraints = leftConstraints;
        this.rightConstraints = rightConstraints;
        this.fillButton = fillButton;
    }
}
