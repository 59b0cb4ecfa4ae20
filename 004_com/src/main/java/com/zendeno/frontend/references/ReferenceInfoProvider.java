package com.zendeno.frontend.references;

import com.zendeno.core.events.ClassDesc;

/**
 * The methods available for obtaining information about selected references
 */
public interface ReferenceInfoProvider {
    /**
     * Class descriptor of the currently selected reference.
     */
    public ClassDesc getReferenceInfo();
}
