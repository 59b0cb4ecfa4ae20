package com.zendeno.core.comm.data;

import com.zendeno.core.analysis.SortedNodeList;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Result of a heap inspection: titled sections of objects, each a labeled set, or only a message
 * when nothing was found. At most 500 groups are examined; truncated tells that more existed.
 */
public class InspectionMessage extends AgentCommand {

    /**
     * Largest total size first.
     */
    public static final Comparator<Section> SIZE_ORDER = new Comparator<Section>() {
        public int compare(Section a, Section b) {
            return Long.compare(b.getRows().getTotalSize(), a.getRows().getTotalSize());
        }
    };

    /**
     * Most objects first, equal counts by the larger total size.
     */
    public static final Comparator<Section> RESULT_ORDER = new Comparator<Section>() {
        public int compare(Section a, Section b) {
            int c = Integer.compare(b.getRows().getTotalCount(), a.getRows().getTotalCount());
            return c != 0 ? c : SIZE_ORDER.compare(a, b);
        }
    };

    private ArrayList<Section> sections = new ArrayList<Section>();
    private String title;
    private String message;
    private boolean truncated;
    private boolean outOfMemory;

    public InspectionMessage() {
    }

    public InspectionMessage(String message) {
        this.message = message;
    }

    /**
     * A result for an inspection that ran out of memory.
     */
    public InspectionMessage(boolean outOfMemory) {
        this.outOfMemory = outOfMemory;
    }

    public Section addSection(String label, SortedNodeList objects) {
        Section section = new Section(sections.size() + 1, label, new HeapDumpSetData(objects));
        sections.add(section);
        return section;
    }

    public Section addEntry(String label, SortedNodeList objects) {
        return addSection(label, objects);
    }

    public Section addResult(String label, SortedNodeList objects) {
        return addSection(label, objects);
    }

    public ArrayList<Section> getSections() {
        return sections;
    }

    public ArrayList<Section> getEntries() {
        return sections;
    }

    public ArrayList<Section> getResults() {
        return sections;
    }

    public void setEntries(ArrayList<Section> sections) {
        this.sections = sections;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public boolean isOutOfMemory() {
        return outOfMemory;
    }

    public String toString() {
        return "InspectionMessage{title=" + title + ", sections=" + sections + ", message='" + message + "', truncated=" + truncated + "}";
    }

    /**
     * One labeled set of objects in the result, numbered from 1 in the order added.
     */
    public static class Section {
        private final int number;
        private final String label;
        private final HeapDumpSetData rows;

        Section(int number, String label, HeapDumpSetData rows) {
            this.number = number;
            this.label = label;
            this.rows = rows;
        }

        public int getNumber() {
            return number;
        }

        public String getLabel() {
            return label;
        }

        public HeapDumpSetData getRows() {
            return rows;
        }

        public String toString() {
            return "Section{label='" + label + "', rows=" + rows + "}";
        }
    }
}
