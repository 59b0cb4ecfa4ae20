/*
 * Reads execution sites until a false boolean, folding each into an earlier site of the same
 * thread when their call paths match. Repeated samples of one stack thus become a single site with
 * summed totals. Each call tree is treated as one chain through first children: mergeIfMatch
 * compares the chains, and mergeCounts adds values and counts level by level. Sites that match
 * nothing are appended in arrival order.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.ExecutionSite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeMergeResponse extends ProfilingData {
    private List items = new ArrayList();

    public List getItems() {
        return items;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);

        while (in.readBoolean()) {
            ExecutionSite item = new ExecutionSite();
            item.read(in);
            if (!mergeIfMatch(items, item)) {
                items.add(item);
            }
        }
    }

    /**
     * Returns true after merging item into the first earlier site that has the same thread id and
     * whose first-child chain matches level by level and ends at the same depth. The two roots
     * themselves are not compared.
     */
    private boolean mergeIfMatch(List items, ExecutionSite item) {
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            ExecutionSite site = (ExecutionSite) iter.next();
            if (site.getThreadId() == item.getThreadId()) {
                // perhaps match and merge
                CallNode2 siteNode = item.getCallTree();
                CallNode2 previousNode = site.getCallTree();
                boolean mismatch = false;
                while (!mismatch && siteNode.getChildCount() > 0
                        && previousNode.getChildCount() > 0) {
                    siteNode = siteNode.getChild(0);
                    previousNode = previousNode.getChild(0);
                    // Since && binds tighter than ||, a level mismatches when node ids differ, or
                    // when line numbers differ and both are non-negative; a negative line number
                    // on either side never causes a mismatch.
                    if (!siteNode.getData().getNodeId().equals(
                            previousNode.getData().getNodeId())
                            || siteNode.getData().getLineNumber() != previousNode
                                    .getData().getLineNumber()
                            && siteNode.getData().getLineNumber() >= 0
                            && previousNode.getData().getLineNumber() >= 0) {
                        mismatch = true;
                    } else if (siteNode.getLineNumber() < 0) {
                        // When the incoming node's line number is negative, the stored node's line
                        // number is set to -5 during the walk, before the final depth check
                        // decides whether to merge.
                        previousNode.getData().setLineNumber((short)-5);
                    }
                }
                // Both chains must end at the same depth. A matching prefix of a shorter or longer
                // chain is not merged, and the search moves on to later sites.
                if (!mismatch && siteNode.getChildCount() == 0
                        && previousNode.getChildCount() == 0) {
                    mergeCounts(site.getCallTree(), item.getCallTree());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds value and count from newNode into oldNode at the root and at each first-child level
     * below it. newNode's chain must be at least as deep, which mergeIfMatch ensures by requiring
     * equal depth. For example, an old chain with values 3 and 2 and a new chain with 1 and 4
     * leave the old chain with 4 and 6.
     */
    private void mergeCounts(CallNode2 oldNode, CallNode2 newNode) {
        oldNode.getData().setValue(
                oldNode.getData().getValue() + newNode.getData().getValue());
        oldNode.getData().setCount(
                oldNode.getData().getCount() + newNode.getData().getCount());

        while (oldNode.getChildCount() > 0) {
            oldNode = oldNode.getChild(0);
            newNode = newNode.getChild(0);
            oldNode.getData().setValue(
                    oldNode.getData().getValue() + newNode.getData().getValue());
            oldNode.getData().setCount(
                    oldNode.getData().getCount() + newNode.getData().getCount());
        }
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }
}
