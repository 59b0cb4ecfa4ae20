/*
 * Supplies a character value editor to the shared value-editor filter panel, registered with the
 * CHARACTER filter target.
 */
package com.zendeno.frontend.heapfilter;

import com.zendeno.frontend.valueeditor.CharacterValueEditor;
import com.zendeno.frontend.valueeditor.ValueEditor;

public class CharacterFilterPanel extends ValueEditorFilterPanel
{
    public CharacterFilterPanel(FilterContext filterContext)
    {
        super(filterContext, FilterTarget.CHARACTER);
    }

    @Override
    protected ValueEditor createValueEditor()
    {
        return new CharacterValueEditor();
    }
}
