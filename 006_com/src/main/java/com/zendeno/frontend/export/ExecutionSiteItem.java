package com.zendeno.frontend.export;

import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.zendeno.core.util.collections.ids.IdSet;

/**
 * Hyperlink that carries the execution site as an IdSet.
 */
public class ExecutionSiteItem extends Hyperlink {
    
    private IdSet site;

    public ExecutionSiteItem(IdSet site) {
        super("jump to execution site");
        this.site = site;
    }
    
    public IdSet getSite() {
        return site;
    }

}
