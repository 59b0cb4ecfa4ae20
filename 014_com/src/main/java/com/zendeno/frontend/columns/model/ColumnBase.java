/*
 * Common base for table columns whose rows are heap dump set items; subclasses supply only the
 * header name.
 */
package com.zendeno.frontend.columns.model;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.frontend.table.ColumnDefinition;

public abstract class ColumnBase extends ColumnDefinition<HeapDumpSetCollection.Item>
{
    protected ColumnBase(String displayName)
    {
        super(displayName);
    }
}
