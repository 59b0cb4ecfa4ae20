/*
 * Cache-entry visitor that removes purged referrer ids from an entry's three slots while keeping
 * the survivors packed from the left. It maps its own progress onto the first 70 percent of the
 * purge.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.cache.EntryVisitor;
import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.collections.api.sets.IntSet;

class PurgeListener extends EntryVisitor{
    final IntSet purgeSet;
    final BackrefIndex owner;

    PurgeListener(BackrefIndex owner, IntSet purgeSet) {
        this.owner = owner;
        this.purgeSet = purgeSet;
    }

    @Override
    public void visit(int index, Cursor2 entry) {
        int parent= (int)entry.getParent();
        int right = (int)entry.getRight();
        int left = (int)entry.getLeft();
        if(purgeSet.contains(parent)){
            parent=-1;
            entry.setParent(parent);
        }if(purgeSet.contains(right)){
            right=parent;
            parent=-1;
            entry.setRight(right);
            entry.setParent(parent);
        }if(purgeSet.contains(left)){
            entry.setLeft(right);
            entry.setRight(parent);
            entry.setParent(-1);
        }
    }

    @Override
    public void onProgress(int progress) {
        // Example: visiting progress 50 is reported as 35.
        owner.context.notifyProgressLong(ProgressState.PURGING_INDEX, (int)(progress * 0.7F));
    }
}
