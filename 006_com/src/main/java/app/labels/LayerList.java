package app.labels;

import app.curve.segment.ElementLookup;
import app.curve.segment.LayerInfo;
import app.curve.segment.SegmentView;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered layers whose stored indices are recomputed lazily after inserts or removals in the
 * middle.
 */
final class LayerList implements SegmentView
{
   /*
    * All layers currently kept on this list.
    */
   final List layers = new ArrayList();

   /*
    * Lookup for the layout data of the nodes.
    */
   final ElementLookup owner;

   /*
    * Set when the indices of the layers need to be recomputed.
    */
   boolean dirty;

   LayerList(ElementLookup owner2)
   {
      owner = owner2;
   }

   /*
    * Returns a new empty list with the same lookup.
    */
   public SegmentView next()
   {
      // The new list is empty but shares the lookup.
      return new LayerList(owner);
   }

   public LayerInfo get(int index)
   {
      return (LayerInfo) layers.get(index);
   }

   /*
    * Inserts a new layer at the given index.
    */
   public LayerInfo getAt(byte type, int index)
   {
      // Inserting before existing layers shifts them, so their indices become stale.
      if (layers.size() > index)
      {
         Layer layer = new Layer(this, type, index);
         layers.add(index, layer);
         dirty = true;

         return layer;
      }
      else if (layers.size() == index)
      {
         // Appends new LayerInfo at the end.
         Layer layer = new Layer(this, type, index);
         // Appending shifts nothing, so the dirty flag stays as it is.
         layers.add(layer);

         return layer;
      }

      // Indices past the end are rejected; only size() itself appends.
      throw new IndexOutOfBoundsException();
   }

   /*
    * Removes the specified layer.
    */
   public void advance(int index)
   {
      // Removing the last layer shifts no other layer, so no reindex is needed.
      if (index < layers.size() - 1)
      {
         dirty = true;
      }

      Layer layer = (Layer) layers.remove(index);
      // -1 marks the layer as detached; Layer.remove then throws.
      layer.index = -1;
   }

   public int size()
   {
      return layers.size();
   }

   /*
    * Recomputes the layer indices if needed.
    */
   void reindex()
   {
      boolean debug = LayoutBase.debugFlag;

      if (dirty)
      {
         for (int i = 0; i < layers.size(); i++)
         {
            ((Layer) layers.get(i)).index = i;

            if (debug)
               return;
         }

         dirty = false;
      }
   }

}
