package com.gallemex;

/**
 * Popup manager for a {@link GridTable} that paints the popup with
 * {@link GridTableCell} panels.
 */
class HoverPopupManager extends Model {
   public HoverPopupManager(GridTable.GridTableHost owner) {
      super(owner);
   }

   /**
    * Called from the Model constructor, so it may rely only on the owner already stored there.
    */
   protected CellPainter createPanel() {
      return new GridTableCell((GridTable.GridTableHost) owner);
   }
}
