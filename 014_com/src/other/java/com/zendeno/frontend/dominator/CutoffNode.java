/*
 * Tree node for the objects that the biggest-objects summary only counts, holding their count,
 * total size and largest single size. It cannot be expanded, exposes the three values as
 * attributes and records its depth whenever it receives a parent.
 */
package com.zendeno.frontend.dominator;

import com.welneria.framework.gui.treemap.LayoutValue;
import com.zendeno.frontend.calltree.FilterNode;
import com.zendeno.frontend.heapwalker2.StatusNode;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class CutoffNode extends StatusNode implements FilterNode {
    private int objectCount;
    private long totalSizeBytes;
    private long maximumSingleSize;

    public CutoffNode(String message, int objectCount, long totalSizeBytes, long maximumSingleSize) {
        super(message);
        this.objectCount = objectCount;
        this.totalSizeBytes = totalSizeBytes;
        this.maximumSingleSize = maximumSingleSize;
    }

    @Override
    public void setParent(MutableTreeNode parent) {
        super.setParent(parent);
        // Depth is the path length minus one, so root, object, cutoff gives 3 − 1 = 2.
        getDepthState().depth = new LayoutValue(getPath().length - 1);
    }

    @Override
    public String getTitle() {
        return "Cutoff";
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder("<html><b>Cutoff</b><br>A set of many smaller objects that are too small to be resolved individually<br>See the tree view for more information");
        sb.append("<br>Depth: ");
        // If reading the depth fails, the path and stack trace go to standard error and the text
        // reads " levels" with no number.
        try {
            sb.append((int) getDepthState().depth.getValue());
        } catch (Exception ex) {
            System.err.println(new TreePath(getPath()));
            ex.printStackTrace();
        }
        sb.append(" levels");
        return sb.toString();
    }

    @Override
    public void putAttributes(Map<String, String> attr) {
        attr.put("objectCount", String.valueOf(this.objectCount));
        attr.put("totalSizeBytes", String.valueOf(this.totalSizeBytes));
        attr.put("maximumSingleSizeBytes", String.valueOf(this.maximumSingleSize));
    }

    @Override
    public String getKind() {
        return "cutoff";
    }

    @Override
    public boolean canExpand() {
        return false;
    }
}
