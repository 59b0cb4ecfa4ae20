/*
 * Keeps the ordered Level objects of one layering, together with the lookup they use to find node
 * info. Inserting a layer before the end, or removing any layer except the last, only sets dirty.
 * Layer indices are rewritten by reindex when a Level next asks for its index.
 */
package app.curve.segment;

import java.util.ArrayList;
import java.util.List;

final class LevelList implements SegmentView
{
  final List items = new ArrayList();
  final ElementLookup lookup;
  boolean dirty;

  LevelList(ElementLookup ctx)
  {
    lookup = ctx;
  }

  /**
   * Returns a new, empty list that shares this list's lookup.
   */
  public SegmentView next()
  {
    return new LevelList(lookup);
  }

  public LayerInfo get(int index)
  {
    return (LayerInfo)items.get(index);
  }

  /**
   * For example, with three layers, index 1 inserts the new layer in the middle and marks the list
   * dirty, index 3 appends it, and index 4 throws.
   */
  public LayerInfo getAt(byte kind, int index)
  {
    Level level;
    level = new Level(this, kind, index);
    if (items.size() > index)
    {
      items.add(index, level);
      dirty = true;
    } else if (items.size() == index)
    {
      items.add(level);
    } else
    {
      throw new IndexOutOfBoundsException();
    }
    return level;
  }

  public void advance(int index)
  {
    // Removing the last layer shifts no other layer, so only other removals need renumbering.
    if (index < items.size() - 1)
    {
      dirty = true;
    }
    ((Level)items.remove(index)).index = -1;
  }

  public int size()
  {
    return items.size();
  }

  void reindex()
  {
    boolean halt = Config.halt;
    if (dirty)
    {
      for (int i = 0; i < items.size(); ++i)
      {
        ((Level)items.get(i)).index = i;

        if (halt)
        {
          return;
        }

      }
      dirty = false;
    }
  }
}
