/*
 * Reference tree model that forwards loaded data to its ReferenceTreePanel. Single references,
 * batches of references and whole paths each go to the matching panel method. The depth limit is
 * kept in the panel settings as the warning threshold, and reloads are posted to the Swing event
 * thread.
 */
package com.zendeno.frontend.heapwalker.references3;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.core.model.ReferencePath;
import com.zendeno.frontend.tree.objects.AbstractObjectTree;
import com.zendeno.frontend.tree.objects.ObjectTreePanel;

import java.util.Collection;

import javax.swing.SwingUtilities;

public abstract class TreeModelBase extends AbstractObjectTree {
    //~ Constructors ---------------------------------------------------------------------------------------------------

    protected TreeModelBase(ReferenceTreePanel view) {
        super(view);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    public abstract int getReferenceCount(HeapItemDump object);

    protected ReferenceTreePanel getPanel2() {
        // This calls super.getPanel() because getPanel below is overridden to call this method;
        // without super the two would recurse forever.
        return (ReferenceTreePanel) super.getPanel();
    }

    @Override
    protected int getLimit() {
        // No limit is stored here; getLimit and setLimit share the panel settings' warning
        // threshold.
        return getPanel2().getSettings3().getWarningThreshold();
    }

    @Override
    protected void setLimit(int newDepth) {
        getPanel2().getSettings3().setWarningThreshold(newDepth);
    }

    @Override
    protected void loadReference(ReferenceEntry reference, HeapItemDump interestingClass) {
        getPanel2().addReference(reference, interestingClass);
    }

    @Override
    protected void loadReferences(Collection referenceList, HeapItemDump interestingClass) {
        getPanel2().setReferenceBatch(referenceList, interestingClass);
    }

    @Override
    protected void loadInstance(ReferencePath root, HeapItemDump interestingClass) {
        getPanel2().loadTree(root, interestingClass);
    }

    @Override
    protected void reload() {
        // The tree update runs later on the event thread, not inside this call.
        SwingUtilities.invokeLater(new ReloadRunnable(this));
    }

    @Override
    protected ObjectTreePanel getPanel() {
        return getPanel2();
    }
}
