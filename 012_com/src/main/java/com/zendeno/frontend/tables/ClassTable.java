/*
 * Table of classes whose rows are IdCounter entries: each row's id is resolved to a class name
 * through the window's main panel, and its count is the primary value.
 */
package com.zendeno.frontend.tables;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.IdCounter;
import com.zendeno.frontend.FrontendWindow;

public class ClassTable extends ObjectTable
{
    private ClassesView frontend;

    public ClassTable(ClassesView view, MeasureUnit sizeRenderer, MeasureUnit countRenderer)
    {
        super(view, sizeRenderer, countRenderer);
        this.frontend = view;
    }

    protected String getNameHeader()
    {
        return "Class";
    }

    /**
     * Overridden so that row names go through getName's class lookup and not ObjectTable's cast to
     * NamedCounter.
     */
    public String getRowName(int row)
    {
        return getName(getRow(row));
    }

    protected String getName(Object o)
    {
        Long id = ((IdCounter) o).getKey();
        ClassInfo classInfo = ((FrontendWindow) frontend.getWindow()).getMainPanel().findClassInfo(id);
        // An id with no matching ClassInfo is shown as "<unknown class>"; isExcluded in
        // ObjectTable also tests this name.
        return classInfo == null ? "<unknown class>" : classInfo.getName();
    }

    protected long getPrimaryValue(Object o)
    {
        return ((IdCounter) o).getCount();
    }
}
