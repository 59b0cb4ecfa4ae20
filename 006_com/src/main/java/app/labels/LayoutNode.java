/*
 * Node layout data with a style, a lazily created port list and per-side anchor intervals cached
 * on first request.
 */
package app.labels;

import app.curve.segment.Attr2;
import app.curve.segment.SortableItem;
import app.curve.segment.Style;
import app.geom.Interval;
import app.layout.NodeBounds;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.ListCell;

class LayoutNode extends AbstractLayoutNode implements LayoutItem
{
   /*
    * Ports of this node.
    */
   ChainList ports;

   /*
    * Cached anchors, one per side.
    */
   Interval[] anchors;

   /*
    * Element's style.
    */
   final Style style;

   /*
    * Creates a node with the given style, or the default style if none is given.
    */
   LayoutNode(Attr2 owner, SortableItem item, Style style2)
   {
      super(owner, item);

      // A null style is replaced, so getStyle never returns null.
      if (style2 == null)
      {
         style2 = Style.DEFAULT;
      }

      style = style2;
   }

   public Style getStyle()
   {
      return style;
   }

   public byte kind()
   {
      return 0;
   }

   public ListCell firstPort()
   {
      return (ports != null) ? ports.firstNode() : null;
   }

   public ListCell addPort(Edge edge)
   {
      if (ports == null)
      {
         // The list is created on the first added port; until then firstPort returns null and
         // portCount 0.
         ports = new ChainList();
      }

      return ports.addLastNode(edge);
   }

   public void removePort(ListCell cell)
   {
      ports.unlinkNode(cell);
   }

   public int portCount()
   {
      return (ports != null) ? ports.size() : 0;
   }

   /*
    * Uses cached values for each side.
    */
   public Interval anchorFor(int side, NodeBounds bounds)
   {
      boolean debug = LayoutBase.debugFlag;

      if (anchors == null)
      {
         // One slot per side, so side must be 0 to 3; other values throw
         // ArrayIndexOutOfBoundsException.
         anchors = new Interval[4];
      }

      // Each side is computed once, from the bounds of its first call; later calls return the
      // cached interval even if the bounds differ.
      if (anchors[side] == null)
      {
         // Sides 0 and 2 span the width, sides 1 and 3 the height; the third argument is 0 for
         // sides 0 and 3, the width for 1, the height for 2.
         switch (side)
         {
            case 0:
            {
               anchors[side] = new Interval(0, bounds.getWidth(), 0);

               if (!debug)
                  break;
            }

            case 1:
            {
               anchors[side] = new Interval(0, bounds.getHeight(), bounds.getWidth());

               if (!debug)
                  break;
            }

            case 2:
            {
               anchors[side] = new Interval(0, bounds.getWidth(), bounds.getHeight());

               if (!debug)
                  break;
            }

            case 3:
            {
               anchors[side] = new Interval(0, bounds.getHeight(), 0);
            }
         }
      }

      return anchors[side];
   }

   public Interval getAnchor(int side)
   {
      // Null until anchorFor has run for any side.
      if (anchors == null)
         return null;

      return anchors[side];
   }

}
