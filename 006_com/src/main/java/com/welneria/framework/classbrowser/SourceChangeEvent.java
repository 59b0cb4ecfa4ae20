/*
 * Tells listeners that a class source changed and whether trees built from it need a full rebuild
 * rather than an incremental refresh.
 */
package com.welneria.framework.classbrowser;

import java.util.EventObject;

public class SourceChangeEvent extends EventObject
{
   private boolean fullRescan;

   public SourceChangeEvent(Object source, boolean fullRescan)
   {
      super(source);
      this.fullRescan = fullRescan;
   }

   public boolean getFullRescan()
   {
      return fullRescan;
   }
}
