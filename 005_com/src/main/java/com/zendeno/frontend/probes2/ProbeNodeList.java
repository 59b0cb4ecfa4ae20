/*
 * Selector bar over a probe view's nodes. Its entries always come straight from the container's
 * ProbeModel node list, and no local copy is kept.
 */
package com.zendeno.frontend.probes2;

import com.zendeno.frontend.bookmarks.ViewSelectorBar;
import com.zendeno.frontend.views.probes.nodes.ProbeNodeBase;

import java.util.Iterator;
import java.util.List;

public class ProbeNodeList extends ViewSelectorBar<ProbeNodeBase> {
    private GcTabContainer view;

    public ProbeNodeList(GcTabContainer view) {
        this.view = view;
        this.build();
    }

    /**
     * Scans the nodes in order and returns the first whose key equals name. Returns null when
     * nothing matches, including when the list is empty.
     */
    public ProbeNodeBase findNode(String name) {
        Iterator iterator = this.getActions().iterator();

        ProbeNodeBase base;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            base = (ProbeNodeBase) iterator.next();
        } while (!base.getKey().equals(name));

        return base;
    }

    @Override
    protected List<ProbeNodeBase> getActions() {
        return this.view.getProbeModel().getNodeList();
    }
}
