/*
 * Text combo editor whose filter field is switched to exact EQUALS matching when the editor is
 * created.
 */
package com.zendeno.frontend.settings.editor;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.frontend.d.b.grid.ColumnBase;

public class ExactMatchEditor<T> extends TextComboEditor<T> {
    public ExactMatchEditor(EditorHost<T> host, ColumnBase<T> context) {
        super(host, context);

        getCombo().getFilterField().setOperator(FilterOptions.MatchMode.EQUALS);
    }
}
