/*
 * Wraps one heap object as a node of a ReferenceTreeModel and gives the tree renderer its text,
 * always in plain style. Context lookups and getModel both go through the stored model, and the
 * constructor calls getView on it, so a node needs a non-null model.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.zendeno.core.heap.HeapObject;
import com.zendeno.frontend.ui.view.tree.text.DisplayTextProvider;
import com.zendeno.frontend.views.heapwalker.base.SnapshotContext;
import com.zendeno.frontend.views.heapwalker.objects.references.common.ObjectNode;

import java.util.Collections;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ReferenceNode extends ObjectNode implements DisplayTextProvider {
    private ReferenceTreeModel treeModel;

    public ReferenceNode(HeapObject node, ReferenceTreeModel treeModel) {
        super(node, treeModel.getView());
        this.treeModel = treeModel;
    }

    public ReferenceTreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    protected SnapshotContext getContext() {
        return treeModel.getView().getContext();
    }

    @Override
    public String getDisplayText(TreePath treePath) {
        // Text is produced only for objects that report having it. The session resolves this
        // single object first, so the text returned is the resolved one. A null return leaves the
        // renderer with no custom text.
        if (getObject().hasDisplayText()) {
            getContext().getHeapWalker().getSession().resolve(Collections.singletonList(getObject()));
            return getObject().getDisplayText();
        }
        return null;
    }

    @Override
    public DisplayTextProvider.TextStyle getStyle(TreePath treePath) {
        return DisplayTextProvider.TextStyle.PLAIN;
    }

    @Override
    public TreeModel getModel() {
        return getTreeModel();
    }
}
