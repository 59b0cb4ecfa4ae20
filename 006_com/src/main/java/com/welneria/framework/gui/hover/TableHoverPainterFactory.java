package com.welneria.framework.gui.hover;

/**
 * Popup whose panels paint table cells with a {@link TableHoverPainter}.
 */
class TableHoverPainterFactory extends Popup {
    
    /**
     * Builds the popup whose panels paint through TableHoverPainter.
     */
    public TableHoverPainterFactory(TableHoverTarget poTarget) {
        super(poTarget);
    }
    
    @Override
    protected PopupPanel createPanel(boolean pbPaintSourceContent) {
        // A panel that does not paint the source content gets its leftmost pixel clipped.
        return new TableHoverPainter((TableHoverTarget)source, !pbPaintSourceContent);
    }
}
