/*
 * A navigation item labelled jump to execution site that carries the NodeAnnotation it points to,
 * which getSite returns.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.navigation.NavigationItem;
import com.zendeno.core.util.code.site.NodeAnnotation;

public class JumpToSiteItem extends NavigationItem {

    private NodeAnnotation site;
    
    public JumpToSiteItem(NodeAnnotation site) {
        super("jump to execution site");
        this.site = site;
    }

    public NodeAnnotation getSite() {
        return site;
    }
    
}
