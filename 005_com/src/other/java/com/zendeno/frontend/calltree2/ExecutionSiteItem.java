/*
 * Wraps an execution site with the chain of call tree nodes leading to it and prepares a short
 * list model for display. Both are built once in the constructor, the chain first because the
 * model is made from it.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ExecutionSite;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

public class ExecutionSiteItem {
    public static final int VISIBLE_NODE_LIMIT = 4;

    private ExecutionSite site;
    private CallTreeContext owner;
    private DefaultListModel<Object> model;
    private List<CallTreeNode2> children;

    public ExecutionSiteItem(ExecutionSite site, CallTreeContext owner) {
        this.site = site;
        this.owner = owner;
        children = collectChildren();
        model = buildModel();
    }

    private List<CallTreeNode2> collectChildren() {
        List<CallTreeNode2> result = new ArrayList<>();
        CallTreeNode2 treeNode = site.getCallTree();
        // Follows only the first child at each level down to a leaf; the root itself is never
        // added.
        while (treeNode.getChildCount() > 0) {
            treeNode = treeNode.getChild(0);
            // Inner nodes are always kept, while the final leaf is kept only when the session
            // finds no class for its method id.
            if (treeNode.getChildCount() > 0 || owner.getSessionPanel().findClass(treeNode.getMethodId()) == null) {
                result.add(treeNode);
            }
        }
        return result;
    }

    public ExecutionSite getSite() {
        return site;
    }

    public DefaultListModel<Object> getModel() {
        return model;
    }

    private DefaultListModel<Object> buildModel() {
            int nodeCount;

            DefaultListModel<Object> model = new DefaultListModel<>();
            
            nodeCount = children.size();
            
            if (nodeCount == 0) {
                // An empty chain shows a single top-level message instead of nodes.
                model.addElement(CommonMessages.getString("top.level.of.call.tree"));
            } else {
                if (nodeCount > VISIBLE_NODE_LIMIT) {
                    model.addElement(buildSummary());
                }
                
                // Shows at most the last four nodes; with 6 nodes the summary reads "... 2 more
                // nodes ..." and indices 2 to 5 follow, while 3 nodes start at index 0 with no
                // summary.
                for (int i = nodeCount - Math.min(VISIBLE_NODE_LIMIT, nodeCount); i < nodeCount; i++) {
                    model.addElement(children.get(i));
                }
            }

            return model;
    }
    
    private String buildSummary() {
        StringBuilder result;
        
        result = new StringBuilder();
        result.append("... ");
        result.append(children.size() - VISIBLE_NODE_LIMIT);
        result.append(" more nodes");
        result.append(" ...");
        
        return result.toString();
    }
}
