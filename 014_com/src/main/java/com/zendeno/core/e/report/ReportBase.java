/*
 * Shared helpers for object-set reports. They filter a set against an IntFilter into a result set,
 * compose the empty-result and warning texts, and walk references from an object while a filter
 * matches. The snapshot and the object graph walker built from it are set once and shared with
 * subclasses.
 */
package com.zendeno.core.e.report;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.heap.collections.ObjectGraphWalker;
import com.zendeno.core.memory.IntStack;
import com.zendeno.core.analysis.record.RecordVisitor;
import com.zendeno.core.util.collections.IntFilter;
import com.zendeno.core.util.primitive.IntIterator;
import com.zendeno.core.util.primitive.IntSetBase;
import com.zendeno.core.messages.parameters.ReferencedObjectsType;
import com.zendeno.core.view.progress.ProgressPhase;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.IOException;

public class ReportBase
{
  protected final HeapAnalysis snapshot;
  protected final ObjectGraphWalker objectWalker;

  public ReportBase(HeapAnalysis snapshot)
  {
    this.snapshot = snapshot;
    objectWalker = new ObjectGraphWalker(snapshot);
  }

  /**
   * Keeps each object whose membership in matchingSet equals wantMatches; with wantMatches false,
   * only objects the filter does not contain are kept. Entries of -1 are skipped, and an empty
   * result returns emptyMessage.
   */
  protected ProfilingData collectMatching(HeapObjectSet objectSet, final IntFilter matchingSet, boolean wantMatches, String emptyMessage) throws IOException
  {
    HeapObjectSet hitSet = snapshot.createObjectSet(false);
    int size = objectSet.getCount();
    long completed = 0;
    for (IntIterator iter = objectSet.iterateObjects(); iter.hasNext();)
    {
      // Progress runs 0 to 100 over the set, e.g. the 3rd of 12 objects gives 25; the loop body
      // runs only when size is positive.
      snapshot.setProgress(ProgressPhase.CREATING_DATA_SET, ++completed * 100 / size);
      int rowIndex = iter.next();
      if (rowIndex == -1)
        continue;

      boolean isMatching = matchingSet.contains(rowIndex);
      if (wantMatches && isMatching || !wantMatches && !isMatching)
        hitSet.addEntry(snapshot.getEntryAt(rowIndex), rowIndex);
    }

    if (hitSet.isEmpty())
      return new HeapDumpSetCollection(emptyMessage);

    return new HeapDumpSetData(hitSet);
  }

  /**
   * Builds the empty-result text for a reference type, adding a plural "s" to set for the retained
   * variants. E.g. DIRECT_RETAINED with "thread" gives "...directly retained by threads in this
   * set."; any other type throws IllegalArgumentException.
   */
  static String noReferenceMessage(ReferencedObjectsType type, String set)
  {
    switch (type)
    {
    case DIRECT_ALL:
      return "There are no objects directly referenced by a " + set + " in this set.";
    case DIRECT_RETAINED:
      return "There are no objects directly retained by " + set + "s in this set.";
    case TRANSITIVE_RETAINED:
      return "There are no objects retained by " + set + "s in this set.";
    default:
      throw new IllegalArgumentException(type.toString());
    }
  }

  static String allRetainedMessage(String set)
  {
    return "All objects in this set are retained by " + set + "s.";
  }

  /**
   * Returns the warning text only when retained data is wanted, static use is off and the snapshot
   * is merged; otherwise it returns null, meaning no warning.
   */
  static String unremovedWarning(HeapAnalysis snapshot, boolean wantRetained)
  {
    String message = null;
    if (wantRetained && !snapshot.isUseStatic() && snapshot.isMerged())
      message = "You have to select \"Remove unreferenced\" during snapshot opening for retained calculations.";
    return message;
  }

  /**
   * Walks references depth-first with an explicit stack. The walk starts at rowIndex only if the
   * filter matches it, and it pushes each non-negative referenced index the filter matches. The
   * walk keeps no visited set of its own, so it ends only if matches eventually rejects the
   * indexes it reaches.
   */
  protected void markReachable(final IntFilter matchingSet, int rowIndex) throws IOException
  {
    if (!matchingSet.matches(rowIndex))
      return;

    final IntStack stack = new IntStack();
    stack.push(rowIndex);
    RecordVisitor visitor = new RecordVisitor()
    {
      @Override
      public boolean visitRef(int refIndex, int fieldIndex, boolean fieldWasSet) throws IOException
      {
        if (refIndex >= 0 && matchingSet.matches(refIndex))
          stack.push(refIndex);

        return true;
      }
    };

    while (!stack.isEmpty())
    {
      rowIndex = stack.pop();
      snapshot.visitRecord(rowIndex, visitor);
    }
  }

  /**
   * Contains a key when the second filter contains it and the first does not. The filter can only
   * be queried, so add, iterator and size throw.
   */
  protected static class ExcludingFilter extends IntSetBase implements IntFilter
  {
    private final IntFilter included;
    private final IntFilter excluded;

    public ExcludingFilter(IntFilter included, IntFilter excluded)
    {
      this.included = included;
      this.excluded = excluded;
    }

    @Override
    public boolean contains(int key)
    {
      return excluded.contains(key) && !included.contains(key);
    }

    @Override
    public void add(int key)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public IntIterator iterator()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public int size()
    {
      throw new UnsupportedOperationException();
    }
  }
}
