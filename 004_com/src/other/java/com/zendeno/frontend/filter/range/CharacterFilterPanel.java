/*
 * Range filter editor for char values, always built for FilterType.CHARACTER.
 */
package com.zendeno.frontend.filter.range;

import com.zendeno.frontend.filter.range.value.CharacterValueEditor;
import com.zendeno.frontend.filter.range.value.ValueEditor;

public class CharacterFilterPanel extends RangeFilterEditor {

    public CharacterFilterPanel (FilterHost host) {
        super(host, FilterType.CHARACTER);
    }

    protected ValueEditor newValueEditor() {
        // A character-specific value editor handles the range input.
        return new CharacterValueEditor();
    }

}
