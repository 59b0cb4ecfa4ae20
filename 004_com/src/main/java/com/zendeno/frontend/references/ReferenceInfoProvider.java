package com.zendeno.frontend.references;

import com.zendeno.core.heap2.ClassRecord;

/**
 * The methods available for obtaining information about selected references
 */
public interface ReferenceInfoProvider {
    /**
     * Class descriptor of the currently selected reference.
     */
    public ClassRecord getReferenceInfo();
}
