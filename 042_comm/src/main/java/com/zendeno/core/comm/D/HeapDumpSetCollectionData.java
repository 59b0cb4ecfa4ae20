/*
 * Collects identified entries, each numbered by its 1-based position, together with an empty-list
 * message, a capped flag and group settings. addEntry wraps the supplied data and numbers the new
 * entry from the current list size, while setGroupName renumbers every entry to match its present
 * position.
 */
package com.zendeno.core.comm.D;

import com.zendeno.core.comm.data.AgentCommand;

import java.util.ArrayList;
import java.util.Comparator;

public class HeapDumpSetCollectionData extends AgentCommand {
  /**
   * The arguments are swapped in Long.compare, so sorting puts entries with the larger Љ() value
   * first; sorting does not update entry indices.
   */
  public static final Comparator<Entry> COMPARATOR_BY_SIZE = new Comparator<Entry>() {
    public int compare(Entry e1, Entry e2) {
      return Long.compare(e2.getHeapDumpSetData().Љ(), e1.getHeapDumpSetData().Љ());
    }
  };

  public static final int ENTRY_LIMIT = 500;

  private ArrayList<Entry> entries = new ArrayList<Entry>();
  private String emptyMessage;
  private boolean capped;
  private boolean useGroups;
  private String groupName = "Groups";

  public HeapDumpSetCollectionData(boolean useGroups) {
    this.useGroups = useGroups;
  }

  public HeapDumpSetCollectionData() {
  }

  public HeapDumpSetCollectionData(String emptyMessage) {
    this.emptyMessage = emptyMessage;
  }


  public boolean isUseGroups() {
    return useGroups;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
    renumberEntries();
  }

  public String getEmptyMessage() {
    return emptyMessage;
  }

  public void setEmptyMessage(String emptyMessage) {
    this.emptyMessage = emptyMessage;
  }

  /**
   * Indices start at 1: adding to an empty list gives index 1, and the next add gives 2.
   */
  public void addEntry(String identifier, com.zendeno.core.D.A_2 heapDumpSetData) {
    entries.add(new Entry(entries.size() + 1, identifier, new k(heapDumpSetData)));
  }

  public ArrayList<Entry> getEntries() {
    return entries;
  }

  public boolean ˑ() {
    return false;
  }

  public boolean ˠ() {
    return false;
  }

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
   * Replaces the list as given without renumbering, so indices keep whatever values the new
   * entries carry.
   */
  public void setEntries(ArrayList<Entry> entries) {
    this.entries = entries;
  }

  /**
   * Rewrites each index as position plus one, so three entries sorted into index order 3, 1, 2
   * become 1, 2, 3.
   */
  private void renumberEntries() {
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = entries.get(i);
      entry.index = i + 1;
    }
  }

  public static class Entry {
    private int index;
    private String identifier;
    private k heapDumpSetData;

    /**
     * Private, so only code inside the outer class creates entries, which happens in addEntry.
     */
    private Entry(int index, String identifier, k heapDumpSetData) {
      this.index = index;
      this.identifier = identifier;
      this.heapDumpSetData = heapDumpSetData;
    }

    public int getIndex() {
      return index;
    }

    public String getIdentifier() {
      return identifier;
    }

    public k getHeapDumpSetData() {
      return heapDumpSetData;
    }

    public String toString() {
      return "Entry{" +
          "identifier='" + identifier + '\'' +
          ", heapDumpSetData=" + heapDumpSetData +
          '}';
    }
  }
}
