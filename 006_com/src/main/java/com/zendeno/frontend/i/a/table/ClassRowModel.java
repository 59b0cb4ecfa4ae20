/*
 * Table model whose rows are HitCounter objects keyed by class id. Names are looked up through the
 * owning view's frame session view, and each row's value is the counter's count.
 */
package com.zendeno.frontend.i.a.table;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HitCounter;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.gui.base.panels.ValueMetric;

public class ClassRowModel extends RowModelBase {
    private ClassesTableView owner;

    public ClassRowModel(ClassesTableView owner, ValueMetric left, ValueMetric right) {
        super(owner, left, right);
        this.owner = owner;
    }

    @Override
    protected String getNameHeader() {
        return "Class";
    }

    @Override
    public String getItemName(int modelRow) {
        // Going through getRowName means name lookups by row, which indexOfName uses to find a
        // row, return the looked-up class name rather than casting to NameCounter.
        return getRowName(getRow(modelRow));
    }

    @Override
    protected String getRowName(Object obj) {
        Long classId = ((HitCounter) obj).getId();
        HeapClassData clazz = ((FrontendFrame) owner.getFrame()).getSessionView().getClassById(classId);
        // A class id the session view can't find gets a fixed placeholder name instead of null.
        if (clazz == null) {
            return  "<unknown class>";
        }
        return clazz.getName();
    }

    @Override
    protected long getSelfValue(Object obj) {
        return ((HitCounter) obj).getCount();
    }
}
