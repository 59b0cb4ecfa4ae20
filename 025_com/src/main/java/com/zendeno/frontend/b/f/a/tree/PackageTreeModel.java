/*
 * Builds a check-box package tree from fully qualified class names. Each name is split at dots:
 * every token but the last becomes a nested PackageNode, and the last is counted as a class on the
 * deepest package and its ancestors. Children are kept sorted by name. getLeafNodes and
 * getTotalClasses then report the topmost checked packages and how many classes they cover.
 */
package com.zendeno.frontend.b.f.a.tree;

import com.welneria.framework.util.ModificationListener;
import com.welneria.framework.gui.checktree.CheckTreeModel;
import com.zendeno.core.model.FilterLevel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class PackageTreeModel extends CheckTreeModel {
    private int classCount;
    
    /**
     * showJava selects the EXTENDED filter level instead of DEFAULT, and null or filtered names
     * are skipped entirely.
     */
    public PackageTreeModel(ModificationListener containerPanel, Iterator<String> classNames, boolean showJava) {
        super(null, containerPanel);
        PackageNode rootNode = new PackageNode(this);
        setRoot(rootNode);
        
        while(classNames.hasNext()) {
            String className = classNames.next();
            if (className == null || 
                    FilterLevel.isFiltered(className, showJava?FilterLevel.EXTENDED:FilterLevel.DEFAULT)) {
                continue;
            }
            StringTokenizer tokenizer = new StringTokenizer(className, ".");
            PackageNode node = rootNode;
            
            // For "com.acme.Foo", the node com and then com/acme are found or added, and Foo
            // counts on acme and its ancestors. A name without dots, such as "Foo", counts on the
            // root only.
            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (tokenizer.hasMoreTokens()) {
                    node = findOrAddChild(node, token);
                } else {
                    node.incrementClassCount();
                    // Counts every accepted class, regardless of what is checked.
                    ++classCount;
                }
                
            }
        }
    }
    
    public int getClassCount() {
        return classCount;
    }

    /**
     * The first pass reuses an existing child with an equal name, so classes in the same package
     * share one node. The second pass inserts the new child before the first non-package child, or
     * before the first child whose name compares greater (case-sensitive String order); for
     * example, with children "a" and "c", "b" goes at index 1. Otherwise the child is appended.
     */
    private PackageNode findOrAddChild(PackageNode parent, String token) {
        int childCount = parent.getChildCount();
        for(int i=0;i<childCount;++i) {
            TreeNode node = parent.getChildAt(i);
            if (node instanceof PackageNode) {
                PackageNode packageNode = (PackageNode) node;
                if (packageNode.getName().equals(token)) {
                    return packageNode;
                }
            }
        }
        
        PackageNode newChild = new PackageNode(token, this);
        boolean added = false;
        for(int i=0;i<childCount;++i) {
            TreeNode node = parent.getChildAt(i);
            if (!(node instanceof PackageNode)) {
                parent.insert(newChild, i);
                added = true;
                break;
            }
            PackageNode packageNode = (PackageNode) node;
            if (packageNode.getName().compareTo(token) > 0) {
                parent.insert(newChild, i);
                added = true;
                break;
            }
        }
        
        if (!added) {
            parent.add(newChild);
        }
        
        return newChild;
    }

    /**
     * Each counted node already includes its subpackages, and nodes under a checked parent are
     * excluded, so checking com (10 classes) that contains com.acme (4) gives 10, not 14.
     */
    public int getTotalClasses() {
        int result = 0;
        for(PackageNode node : getLeafNodes()) {
            result += node.getClassCount();
        }
        return result;
    }
    
    /**
     * Keeps only checked nodes whose parent is unchecked, in depth-first order.
     */
    public List<PackageNode> getLeafNodes() {
        List<PackageNode> result = new ArrayList<PackageNode>();
        Enumeration e = ((DefaultMutableTreeNode) root).depthFirstEnumeration();
        while(e.hasMoreElements()) {
            PackageNode node = (PackageNode) e.nextElement();
            if (node.isChecked() &&
                    !node.isParentChecked()) {
                result.add(node);
            }
        }
        return result;
    }

}
