/*
 * Declares a reset hook and a ReferenceSelector accessor that filter panels receive.
 */
package com.zendeno.frontend.filter.range;

import com.zendeno.frontend.display.base.ReferenceSelector;

public interface FilterHost {
    void reset();
    
    ReferenceSelector getFilter();
}
