/*
 * Undo and redo support keyed to the GraphUndoEdit class, with undo and redo names taken from the
 * message bundle. isSignificant always returns true.
 */
package com.zendeno.frontend.graph.view;

import com.welneria.framework.gui.undo.UndoRedoSupport;
import com.zendeno.frontend.FrontendMessages;

public class GraphUndoRedoAction extends UndoRedoSupport<GraphUndoEdit> {
   @Override
   protected Class<GraphUndoEdit> getEditClass() {
      return GraphUndoEdit.class;
   }

   @Override
   public String getUndoPresentationName() {
      return FrontendMessages.getMessage("graph.undo.description");
   }

   @Override
   public String getRedoPresentationName() {
      return FrontendMessages.getMessage("graph.redo.description");
   }

   @Override
   public boolean isSignificant() {
      return true;
   }
}
