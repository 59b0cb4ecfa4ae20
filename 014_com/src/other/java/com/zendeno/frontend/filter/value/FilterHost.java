/*
 * Host callbacks for a filter panel: a refresh request and the current selection kind.
 */
package com.zendeno.frontend.filter.value;

import com.zendeno.frontend.widgets.SelectionSupport;

public interface FilterHost {

    void refresh();
    
    SelectionSupport.SelectionKind getSelectionKind();
    
}
