package com.zendeno.frontend.detail.tree;

import com.app.ui.TreeUtils.TreePathMapper;
import com.zendeno.core.model.CallTreeNode.NodeData;

import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Maps a path from an old tree model onto the equivalent nodes of a new model, one level at a
 * time.
 */
public class TreePathFinder implements TreePathMapper {

    /**
     * The first element always maps to the new root. The walk stops at the first element with no
     * match, so the result is the longest matching prefix, at least the root.
     */
    public TreePath map(TreePath treePath, TreeModel newModel) {
        Object[] elements = treePath.getPath();
        List list = new LinkedList();
        TreeNode parentFromOld = null;
        TreeNode matchingChild;
        int len = elements.length;

        for (int i = 0; i < len; i++) {
            if (i == 0) {
                matchingChild = (NodeStats)newModel.getRoot();
            }
            else {
                matchingChild = findMatchingChild((TreeNode)elements[i], parentFromOld, i);
            }

            if (matchingChild == null) {
                // this path is no longer accurate
                break;
            }

            list.add(matchingChild);
            parentFromOld = matchingChild;
        }

        return new TreePath(list.toArray());
    }

    /**
     * Only children of exactly the same runtime class are compared. NodeStats match by id and
     * line, annotation nodes by numeric id, and measure nodes by label. Null data or a null id on
     * either side ends the search with null, even if a later child would match.
     */
    private TreeNode findMatchingChild(TreeNode nodeFromOldModel, TreeNode parentFromNewModel, int i) {
        TreeNode nodeFromNewModel;
        int childCount = parentFromNewModel.getChildCount();

        for (int j=0; j<childCount; j++) {
            nodeFromNewModel = parentFromNewModel.getChildAt(j);
            if (nodeFromNewModel.getClass() == nodeFromOldModel.getClass()) {
                if (nodeFromNewModel instanceof NodeStats && nodeFromOldModel instanceof NodeStats) {
                    NodeData newEntry = ((NodeStats)nodeFromOldModel).getData();
                    NodeData oldEntry = ((NodeStats)nodeFromNewModel).getData();

                    if (oldEntry == null) {
                        System.out.println("child entry null " + j);
                        return null;
                    }
                    if (newEntry == null) {
                        System.out.println("old entry null " + j);
                        return null;
                    }

                    if (oldEntry.getId() == null){
                        System.out.println("child entry method id null " + j);
                        return null;
                    }
                    if (newEntry.getId() == null) {
                        System.out.println("old entry method id null " + j);
                        return null;
                    }

                    if (oldEntry.matchesIdAndLine(newEntry)) {
                        return nodeFromNewModel;
                    }
                }
                else if (nodeFromNewModel instanceof AnnotationNode && nodeFromOldModel instanceof AnnotationNode) {
                    if (((AnnotationNode)nodeFromOldModel).getId() == ((AnnotationNode)nodeFromNewModel).getId()) {
                        return nodeFromNewModel;
                    }
                }
                else if (nodeFromNewModel instanceof MeasureTreeNode && nodeFromOldModel instanceof MeasureTreeNode) {
                    if (((PayloadMeasureNode)nodeFromOldModel).getLabel().equals(((PayloadMeasureNode)nodeFromNewModel).getLabel())) {
                        return nodeFromNewModel;
                    }
                }
            }
        }

        return null;
    }

}
