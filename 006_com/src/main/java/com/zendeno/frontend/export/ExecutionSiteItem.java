package com.zendeno.frontend.export;

import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.zendeno.core.util.collection.ints.IntCollection;

/**
 * Hyperlink that carries the execution site as an IntCollection.
 */
public class ExecutionSiteItem extends Hyperlink {
    
    private IntCollection site;

    public ExecutionSiteItem(IntCollection site) {
        super("jump to execution site");
        this.site = site;
    }
    
    public IntCollection getSite() {
        return site;
    }

}
