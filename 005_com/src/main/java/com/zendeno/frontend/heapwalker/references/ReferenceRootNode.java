/*
 * Root of a reference tree with no entry. It reports zero referenced objects and a null type, and
 * its attributes are the view's request parameters.
 */
package com.zendeno.frontend.heapwalker.references;

import com.zendeno.core.heap2.ReferenceType;

import java.util.Map;

public class ReferenceRootNode extends ReferenceNode {

    public ReferenceRootNode(ReferenceTreeModel model) {
        super(null, model);
    }

    @Override
    public long getReferencedCount() {
        return 0;
    }

    @Override
    public ReferenceType getType() {
        return null;
    }

    @Override
    public void addAttributes(Map<String, String> map) {
        getModel().getView().fillRequestParams(map);
    }
}
