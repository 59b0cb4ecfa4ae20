/*
 * Builds a table of numbered entries, each wrapping a HeapDumpSetData made from an ObjectPage. It
 * also holds column names, a message for an empty table, a capped flag and an optional sort
 * column. Entries get 1-based indexes as they are added and are renumbered in list order whenever
 * the groups column is set. loadFromAnalysis fills each entry's data from a HeapAnalysis result
 * set and refreshes its size, and ENTRY_ORDER sorts entries largest first.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.Messages2;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Holds multiple {@link HeapDumpSetData} objects as numbered entries of a table.
 */
public class HeapDumpSetCollection extends NoDataRecord {

  /**
   * Sorts by size, largest first, then by instance count, largest first, on ties. For example,
   * sizes 100 and 40 put the 100 entry first. Two entries of size 50 with 7 and 3 instances put
   * the one with 7 first.
   */
  public static final Comparator<Entry> ENTRY_ORDER = (o1, o2) -> {
    int comp = Long.compare(o2.getSize(), o1.getSize()); //descending order
    if (comp == 0) {
      comp = Integer.compare(o2.getHeapDumpSetData().getInstanceCount(), o1.getHeapDumpSetData().getInstanceCount());
    }
    return comp;
  };

  public static final int DEFAULT_LIMIT = 500;

  private List<Entry> entries = new ArrayList<>();
  private String emptyMessage;
  private boolean capped;
  /**
   * Column titles come from Messages2 when the object is built, and configureColumns or
   * setGroupsColumn can replace them.
   */
  private String groupsColumn = Messages2.getString("groups.column");
  private String shallowSizeColumn = Messages2.getString("shallow.size.column");
  private String sortColumn = null;
  /**
   * True by default; only configureColumns changes it.
   */
  private boolean includeAll = true;
  private boolean groupable;
  /**
   * Stays null until setColumns is called.
   */
  private List<Column> columns;

  /**
   * Only this constructor sets groupable; the others leave it false.
   */
  public HeapDumpSetCollection(boolean groupable) {
    this.groupable = groupable;
  }

  public HeapDumpSetCollection() {
  }

  public HeapDumpSetCollection(String message) {
    emptyMessage = message;
  }

  public boolean isGroupable() {
    return groupable;
  }

  public String getGroupsColumn() {
    return groupsColumn;
  }

  public String getShallowSizeColumn() {
    return shallowSizeColumn;
  }

  public boolean isIncludeAll() {
    return includeAll;
  }

  /**
   * Configure names for the default columns and whether the "All" row is included.
   */
  public HeapDumpSetCollection configureColumns(String groups,
                                                String shallowSize, boolean add) {
    // Finishes in setGroupsColumn, so configuring the columns also renumbers the entries.
    shallowSizeColumn = shallowSize;
    includeAll = add;
    return setGroupsColumn(groups);
  }

  /**
   * Sets the name of the groups column and renumbers the entries.
   */
  public HeapDumpSetCollection setGroupsColumn(String groups) {
    this.groupsColumn = groups;
    renumberEntries();
    return this;
  }

  /**
   * Message to show if the collection is empty.
   */
  public String getEmptyMessage() {
    return emptyMessage;
  }

  public void setEmptyMessage(String emptyMessage) {
    this.emptyMessage = emptyMessage;
  }

  public String getSortColumn() {
    return sortColumn;
  }

  public void setSortColumn(String sortColumn) {
    this.sortColumn = sortColumn;
  }

  public Entry addEntry(String label, ObjectPage refs) {
    // Entries added this way get a limit of -1.
    return addEntryWithSize(label, refs, -1L);
  }

  public Entry addEntryWithSize(String label, ObjectPage refs, long limit) {
    // The index is the list size plus one, so indexes run 1, 2, 3 in insertion order. After the
    // list is reordered or replaced, indexes can differ from positions until setGroupsColumn
    // renumbers them.
    Entry entry = new Entry(entries.size() + 1, label, new HeapDumpSetData(refs), limit);
    entries.add(entry);
    return entry;
  }

  public List<Entry> getEntries() {
    return entries;
  }

  @Override
  public String toString() {
    return "HeapDumpSetCollectionData{" +
        "entries=" + entries +
        ", emptyMessage='" + emptyMessage + '\'' +
        ", capped=" + capped +
        '}';
  }

  public void setCapped(boolean capped) {
    this.capped = capped;
  }

  public boolean isCapped() {
    return capped;
  }

  /**
   * The given list is used as it is, and its entries keep their current indexes.
   */
  public void setEntries(List<Entry> entries) {
    this.entries = entries;
  }

  /**
   * Sets each index to its 1-based position. For example, after the list is sorted with
   * ENTRY_ORDER and setGroupsColumn is called, the largest entry gets index 1.
   */
  private void renumberEntries() {
    for (int i = 0; i < entries.size(); ++i) {
      entries.get(i).index = i + 1;
    }
  }

  /**
   * Loads the data set of every entry from the analysis and updates the entry's size.
   */
  public HeapDumpSetCollection loadFromAnalysis(HeapAnalysis analysis) {
    // Each entry's set number picks the result set to load. The size taken in the Entry
    // constructor was read before this load, so it is read again.
    for (Entry entry : entries) {
      entry.heapDumpSetData.loadFrom(analysis.getResultSet(entry.heapDumpSetData.getSetNumber()));
      entry.setSize(entry.heapDumpSetData.getInstanceSize());
    }
    return this;
  }

  public List<Column> getColumns() {
    return columns;
  }

  public void setColumns(Column... columns) {
    // Arrays.asList gives a fixed-size list backed by the argument array, so adding or removing
    // columns through getColumns throws.
    this.columns = Arrays.asList(columns);
  }

  /**
   * One numbered row holding a {@link HeapDumpSetData}.
   */
  public static class Entry {
    private int index;
    private String identifier;
    private HeapDumpSetData heapDumpSetData;
    private long size;
    private long limit;
    private List<Object> details;

    /**
     * A null data set leaves size at 0. Otherwise size starts as the set's instance size.
     */
    private Entry(int index, String identifier, HeapDumpSetData heapDumpSetData, long limit) {
      this.index = index;
      this.identifier = identifier;
      this.heapDumpSetData = heapDumpSetData;
      this.limit = limit;
      if (heapDumpSetData != null) {
        this.size = heapDumpSetData.getInstanceSize();
      }
    }

    public long getLimit() {
      return limit;
    }

    public long getSize() {
      return size;
    }

    public void setSize(long size) {
      this.size = size;
    }

    public int getIndex() {
      return index;
    }

    public String getIdentifier() {
      return identifier;
    }

    public HeapDumpSetData getHeapDumpSetData() {
      return heapDumpSetData;
    }

    public List<Object> getDetails() {
      return details;
    }

    /**
     * details stays null until the first detail is added, so getDetails can return null.
     */
    public void addDetail(Object detail) {
      if (details == null) {
        details = new ArrayList<>();
      }
      details.add(detail);
    }

    @Override
    public String toString() {
      return "Entry{" +
          "identifier='" + identifier + '\'' +
          ", heapDumpSetData=" + heapDumpSetData +
          '}';
    }
  }

  /**
   * A column name with a sortable flag, both fixed at construction.
   */
  public static class Column {
    private final String name;
    private final boolean sortable;

    public Column(String name, boolean sortable) {
      this.name = name;
      this.sortable = sortable;
    }

    public String getName() {
      return name;
    }

    public boolean isSortable() {
      return sortable;
    }
  }
}
