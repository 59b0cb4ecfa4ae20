/*
 * Finds arrays of one kind that have identical contents within a set and reports them as groups.
 * The first pass covers the first half of progress: it hashes each qualifying array's serialized
 * value with Adler32 and buckets it by checksum and length in a DuplicateGroup. Buckets with more
 * than one member are sorted heaviest first, and at most 500 are kept. The second pass
 * reserializes their arrays and splits each bucket by exact bytes using ContentKey, so checksum
 * collisions do not merge different arrays. Each content group of two or more becomes a new view
 * in the result.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.comm.c.request.grouping.IndexedKindRequest;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.util.io.NullOutputStream;
import com.zendeno.agent.serial.SerialWriter;
import com.zendeno.agent.util.ChecksumOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class DuplicateArrayFinder {

  private HeapAnalysis session;

  public DuplicateArrayFinder(HeapAnalysis session) {
    this.session = session;
  }

	public ProfilingData findDuplicateArrays(ObjectSet set, IndexedKindRequest request) throws IOException {
 		HeapItemType kind = request.getKind();
	 	int minSize = request.getIndex();
 		// Without eager loading, only object arrays can be compared, because primitive values are
 		// not available.
 		if (!session.isEager() && kind != HeapItemType.OBJECT_ARRAY)
 			return new HeapDumpSetCollection("Primitive data is not available for this heap dump.");
    // Writes pass through the checksum only; the null stream discards the bytes.
    ChecksumOutputStream checksumOutput = new ChecksumOutputStream(new NullOutputStream(), new Adler32());
    SerialWriter checksumWriter = new SerialWriter(checksumOutput, session.getVersion());
    Map duplicateGroups = new HashMap();
    // reused as lookup key to avoid allocating one per array
    DuplicateGroup cmpGroup = new DuplicateGroup();
    int size = set.getSize();
    long count = 0;
    for (LongIterator cursor = set.getHeader(); cursor.hasNext();) {
      session.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 50 / size);
      int i = (int) cursor.next();
      ObjectRecord info = session.getHeapItem(i);
      // Skips arrays of other kinds and arrays whose shallow size is below the requested minimum.
      if (info.getKind() != kind || info.getShallowSize() < minSize)
        continue;
      ArrayElement arrayInfo = (ArrayElement) session.getItem(i, (ObjectSink) null);
      // Reset so that each checksum covers only one array.
      checksumOutput.reset();
      arrayInfo.readValue(checksumWriter, 0, Long.MAX_VALUE);
      int value = (int) checksumOutput.getChecksum();
      DuplicateGroup group = (DuplicateGroup) duplicateGroups.get(cmpGroup.update(value, arrayInfo.getLength()));
      if (group == null) {
        // A miss creates its own instance, because the map keeps the group as its key.
        group = new DuplicateGroup(value, arrayInfo.getLength());
        duplicateGroups.put(group, group);
      }
      group.addObject(i);
    }
    List duplicates = new ArrayList();
    for (Iterator iter = duplicateGroups.values().iterator(); iter.hasNext(); ) {
      DuplicateGroup group = (DuplicateGroup) iter.next();
      if (group.objectIds.size() > 1)
        duplicates.add(group);
    }
    duplicateGroups = null;
    // DuplicateGroup orders groups by descending length times member count.
    Collections.sort(duplicates);
    int totalCount = 0;
    count = 0;
    // totalCount sums the members of the kept groups, so the second phase's progress runs from 50
    // to 100.
    for (int i = 0; i < duplicates.size() && i < 500; ++i) {
      DuplicateGroup group = (DuplicateGroup) duplicates.get(i);
      totalCount += group.objectIds.size();
    }
    HeapDumpSetCollection data = new HeapDumpSetCollection();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    SerialWriter serialWriter = new SerialWriter(buffer, session.getVersion());
    for (int i = 0; i < duplicates.size() && i < 500; ++i) {
      DuplicateGroup group = (DuplicateGroup) duplicates.get(i);
      if (group.objectIds.size() <= 1) continue;
      Map typedGroups = new HashMap();
      for (IntIterator intIterator = group.objectIds.cursor(); intIterator.hasNext();) {
        session.notifyProgressLong(ProgressState.CREATING_DATA_SET, ++count * 50 / totalCount + 50);
        int id = intIterator.next();
        ArrayElement arrayInfo = (ArrayElement) session.getItem(id, (ObjectSink) null);
        // Reset so that the buffer holds only one array's value.
        buffer.reset();
        arrayInfo.readValue(serialWriter, 0, Long.MAX_VALUE);
        arrayInfo.resolveName(session.getClassIndex());
        // Truncated and complete arrays with equal bytes stay apart, because the flag is part of
        // the key.
        ContentKey keyGroup = new ContentKey(buffer.toByteArray(), arrayInfo.isTruncated(),
                                             (arrayInfo.isTruncated() ? "first 10000 entries of " : "") + arrayInfo.getName() +
                                             " with size " + arrayInfo.getLength());
        IdSet idGroup = (IdSet) typedGroups.get(keyGroup);
        if (idGroup == null) {
          idGroup = new IdSet();
          typedGroups.put(keyGroup, idGroup);
        }
        idGroup.add(id);
      }
      for (Iterator iterator = typedGroups.entrySet().iterator(); iterator.hasNext(); ) {
        Map.Entry mapEntry = (Map.Entry) iterator.next();
        IdSet ids = (IdSet) mapEntry.getValue();
        // A content group of one means its checksum and length match was a collision.
        if (ids.size() > 1) {
          ObjectSet view = session.addView(false);
          for (IntIterator intIterator = ids.cursor(); intIterator.hasNext();) {
            int id = intIterator.next();
            view.add(session.getHeapItem(id), id);
          }
          data.addEntry(((ContentKey) mapEntry.getKey()).description, view);
        }
      }
    }
    if (data.getEntries().size() == 0)
      data.setEmptyMessage("No duplicate " + kind.getTypeName() + " with minimum size " + minSize + " in this set.");
    // Marks the result as capped when more than 500 checksum groups existed.
    data.setCapped(duplicates.size() > 500);
    Collections.sort(data.getEntries(), HeapDumpSetCollection.ENTRY_SIZE_ORDER);
    data.withGroupsTitle("Duplicate Arrays");
    return data;
  }

}
