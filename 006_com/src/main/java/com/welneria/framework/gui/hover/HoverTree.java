/*
 * Extends JTree with hover support by creating a TreeHover in every constructor through an
 * overridable factory method, then passes the Hoverable calls on to it. Unlike the table classes,
 * it does not listen for model changes.
 */
package com.welneria.framework.gui.hover;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public class HoverTree extends JTree implements Hoverable {
    /**
     * Set by installHover during construction, from whatever createHoverHandler returns.
     */
    private TreeHover hoverHandler;

    public HoverTree(Vector value) {
        super(value);
        installHover();
    }

    public HoverTree(Hashtable value) {
        super(value);
        installHover();
    }

    public HoverTree(Object[] value) {
        super(value);
        installHover();
    }

    public HoverTree(TreeNode newRoot, boolean asksAllowsChildren) {
        super(newRoot, asksAllowsChildren);
        installHover();
    }

    public HoverTree(TreeNode root) {
        super(root);
        installHover();
    }

    public HoverTree(TreeModel newModel) {
        super(newModel);
        installHover();
    }

    public HoverTree() {
        super();
        installHover();
    }

    private void installHover() {
        hoverHandler = createHoverHandler();
    }

    /**
     * Subclasses can override this to supply their own TreeHover; it is called from the
     * constructor, so an override runs before the subclass's own fields have been initialised.
     */
    protected TreeHover createHoverHandler() {
        return new TreeHover(this);
    }

    @Override
    public void setEnabled2(boolean hoverEnabled) {
        hoverHandler.setEnabled2(hoverEnabled);
    }

    @Override
    public boolean isEnabled2() {
        return hoverHandler.isEnabled2();
    }

    @Override
    public int getThreshold() {
        return hoverHandler.getThreshold();
    }

    @Override
    public void dismiss() {
        // There is no null guard here, unlike the table variants, so the handler must already
        // exist.
        hoverHandler.dismiss();
    }

    @Override
    public void setThreshold(int newThreshold) {
        hoverHandler.setThreshold(newThreshold);
    }

    @Override
    public void setDelay(int delay) {
        hoverHandler.setDelay(delay);
    }
}
