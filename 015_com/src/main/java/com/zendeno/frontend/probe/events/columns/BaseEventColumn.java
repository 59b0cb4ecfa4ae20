/*
 * Common base that fixes the row type of event columns to ClassControlObject.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.ui.views.table.ColumnBase;

public abstract class BaseEventColumn extends ColumnBase<ClassControlObject> {
    protected BaseEventColumn(String name) {
        super(name);
    }
}
