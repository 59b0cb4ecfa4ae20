package com.zendeno.views.options;

import com.zendeno.display.units.ScaleKind;
import com.zendeno.display.units.ScaleOption;

/**
 * A scale option of the view options (FrequencyScale), known to the settings as a ScaleOption.
 */
public interface Scale extends ScaleOption {

    ScaleKind getKind();

    Enum[] getEnumValues();

    @Override
    Scale nextSmallerScale();

    @Override
    default ScaleKind getScaleKind() {
        return getKind();
    }

    @Override
    default Enum[] getValues() {
        return getEnumValues();
    }
}
