/*
 * Node of the dominator tree in the biggest-objects panel, shown either as a list tree or as a
 * tree map. Each node wraps a heap entry, which is null at the root. In tree-map mode it carries
 * TreeMapNodeInfo: the size starts at the entry's retained size, and the level is set from the
 * path depth whenever the node gets a parent. Expansion is offered only for entries with dominated
 * objects, and it is limited at a lone placeholder child or 25 levels below the panel's base
 * level. Tooltips and the session are reached through the model's BiggestObjectsPanel.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.treemap.TreeMapNodeInfo;
import com.welneria.framework.gui.treemap.TreeMapNumber;
import com.zendeno.core.heap.ClassGroupEntry;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.frontend.ui.components.SizeFormatter;
import com.zendeno.frontend.ui.components.units.TreeScope;
import com.zendeno.frontend.views.heapwalker.session.HeapWalkerSession;
import com.zendeno.frontend.views.heapwalker.trees.references.PlaceholderNode;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferenceTreeNode;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class DominatorTreeNode extends ReferenceTreeNode {
    private DominatorTreeModel model;

    public DominatorTreeNode(HeapEntry object, DominatorTreeModel model) {
        super(object);
        this.model = model;
        initialize();
        // The entry-less root gets no initial tree-map size.
        if (object != null && isTreeMapMode()) {
            TreeMapNodeInfo levelInfo = getTreeMapInfo();
            levelInfo.size = object.getRetainedSize();
        }
    }

    public DominatorTreeModel getModel() {
        return model;
    }

    @Override
    protected boolean isExpandable(HeapEntry object) {
        return object.hasDominatedObjects();
    }

    /**
     * The level is the path length minus 1, so the root is 0 and its children are 1. When the new
     * parent still reports isLeaf, the parent's tree-map size is reduced by its own direct size;
     * for example, retained 1000 with direct 40 leaves 960. The cast requires that parent to be a
     * DominatorTreeNode.
     */
    @Override
    public void setParent(MutableTreeNode newParent) {
        super.setParent(newParent);
        if (isTreeMapMode()) {
            TreeMapNodeInfo levelInfo = getTreeMapInfo();
            levelInfo.level = new TreeMapNumber(getPath().length - 1);
            if (newParent != null && newParent.isLeaf()) {
                DominatorTreeNode parent = (DominatorTreeNode) getParent();
                HeapEntry parentObject = parent.getEntry();
                if (parentObject != null) {
                    levelInfo = parent.getTreeMapInfo();
                    levelInfo.size -= parentObject.getDirectSize();
                }
            }
        }
    }

    @Override
    protected boolean isTreeMapMode() {
        return model != null && model.isTreeMapMode();
    }

    @Override
    public boolean isExpansionLimited() {
        // The && binds tighter than ||. Expansion is limited either when the only child is a
        // PlaceholderNode, or at 25 or more levels below the base level; for example, level 28
        // with base 3 gives 25.
        return getChildCount() == 1 && getChildAt(0) instanceof PlaceholderNode ||
                getRelativeLevel() >= 25;
    }

    /**
     * Returns 0 when no level is set. Any exception is printed with the node's path and also
     * yields 0, so depth then never limits expansion.
     */
    private int getRelativeLevel() {
        try {
            TreeMapNodeInfo levelInfo = getTreeMapInfo();
            if (levelInfo.level == null) return 0;
            return (int) levelInfo.level.getValue() - getOwner().getLevelSettings().getBaseLevel();
        } catch (Exception e) {
            System.err.println(new TreePath(getPath()));
            e.printStackTrace();
            return 0;
        }
    }

    private BiggestObjectsPanel getOwner() {
        return (BiggestObjectsPanel) model.getPanel();
    }

    @Override
    public String getShortName() {
        // Keeps only the text after the last dot, so "java.util.HashMap" becomes "HashMap"; a name
        // without a dot is kept whole.
        String name = getDisplayName();
        int index = name.lastIndexOf('.');
        if (index > -1) name = name.substring(index + 1);
        return name;
    }

    /**
     * Builds an HTML tooltip. The object ID appears only when the view settings ask for it, and
     * the percentage only when getPercentText is non-empty. If reading the depth fails, the number
     * is left out but " levels" is still appended.
     */
    @Override
    public String getToolTipText() {
        StringBuilder tip = new StringBuilder("<html><b>");
        tip.append(getDisplayName());
        tip.append("</b><br>");
        BiggestObjectsPanel owner = getOwner();
        HeapEntry obj = getEntry();
        if (owner.getViewSettings().isShowObjectIds()) {
            tip.append("<br>Object ID: ");
            tip.append(owner.getSession().getObjectId(obj));
        }
        SizeFormatter.appendSize(tip, obj.getRetainedSize(), TreeScope.SIZE,
                owner.getViewSettings().isSizeInBytes());
        String percent = getPercentText();
        if (percent.length() > 0) {
            tip.append(" (");
            tip.append(percent);
            tip.append("%)");
        }
        tip.append("<br>Depth: ");
        try {
            TreeMapNodeInfo levelInfo = getTreeMapInfo();
            tip.append((int) levelInfo.level.getValue());
        } catch (Exception e) {
            System.err.println(new TreePath(getPath()));
            e.printStackTrace();
        }
        tip.append(" levels");
        return tip.toString();
    }

    @Override
    protected HeapWalkerSession getSession() {
        return getOwner().getSession();
    }


    @Override
    public String getKindName() {
        HeapEntry obj = getEntry();
        if (obj instanceof ClassGroupEntry) {
            return describeKind(obj);
        }
        return super.getKindName();
    }


    /**
     * Casts without a check, so callers must pass a ClassGroupEntry. The class-loader test runs
     * before the class test, and anything else is reported as "instances".
     */
    public static String describeKind(HeapEntry obj) {
        ClassGroupEntry clsObj = (ClassGroupEntry)obj;
        if (clsObj.isClassLoader())
            return "classLoader";
        else if (clsObj.isClass())
            return "class";
        return "instances";
    }

    @Override
    public TreeModel getTreeModel() {
        return getModel();
    }
}
