/*
 * Row for one class that groups the call records belonging to it. Records are kept as a window on
 * a shared array for as long as each new record is the next array element; any other record copies
 * the window into an ArrayList. Its filter selects records of the same class.
 */
package com.zendeno.frontend.j.b.f.rows;

import com.zendeno.core.calltree.CallRecord;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.j.b.f.filter.MethodFilter;
import com.zendeno.frontend.j.b.f.filter.RecordFilter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class CallStackRow extends RowNode {
    private ClassData tree;
    private List<CallRecord> records;

    public CallStackRow(ClassData tree, CallRecord[] records, int recordIndex, Long id) {
        super(id);
        this.tree = tree;
        // The window starts at recordIndex with length 1, so the first child is
        // records[recordIndex].
        this.records = new ArrayWindowList(records, recordIndex, 1);
    }

    public ClassData getTree() {
        return tree;
    }

    public void addRecord(CallRecord rec) {
        // Stay on the shared array while records arrive contiguously, otherwise switch to an own list.
        if (records instanceof ArrayWindowList) {
            ArrayWindowList<CallRecord> wl = (ArrayWindowList) records;
            // Example: with the array [a,b,c,d] and a window [b], adding c extends the window to
            // [b,c]. Adding a afterwards does not match the next element d, so the records are
            // copied to [b,c,a]. The check compares references, not equals.
            if (wl.peekEnd() == rec)
                wl.extend();
            else {
                // Eight slots are kept beyond the current size, so a window of 2 gets capacity 10.
                records = new ArrayList<CallRecord>(wl.size() + 8);
                records.addAll(wl);
                records.add(rec);
            }
        }
        else
            records.add(rec);
    }

    @Override
    public String getLabel() {
        return tree.getClassName();
    }

    @Override
    public Icon getIcon() {
        return NodeIcons.classIcon;
    }

    @Override
    public List getChildren() {
        return records;
    }

    public void setChildren(List list) {
        // The children can only be changed through addRecord.
        throw new UnsupportedOperationException();
    }

    @Override
    public RecordFilter createFilter() {
        return new MethodFilter(tree);
    }

    @Override
    public void trim() {
        super.trim();
        // Only a copied ArrayList is trimmed; the window on the shared array is left as it is.
        if (records instanceof ArrayList)
            ((ArrayList) records).trimToSize();
    }
}
