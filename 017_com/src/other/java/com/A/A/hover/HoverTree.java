package com.A.A.hover;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Add hover popup support to a JTree.
 *
 */
public class HoverTree extends JTree implements HoverSupport {

    /**
     * Created in every constructor; all HoverSupport methods forward to it.
     */
    private TreeHoverController controller;

    public HoverTree() {
        super();
        initController();
    }

    public HoverTree(TreeModel model) {
        super(model);
        initController();
    }

    public HoverTree(TreeNode root) {
        super(root);
        initController();
    }

    public HoverTree(TreeNode root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
        initController();
    }

    public HoverTree(Hashtable value) {
        super(value);
        initController();
    }

    public HoverTree(Object[] value) {
        super(value);
        initController();
    }

    public HoverTree(Vector value) {
        super(value);
        initController();
    }

    /**
     * Runs after the JTree constructor; an overriding createController therefore runs before a
     * subclass's own fields are initialized.
     */
    private void initController() {
        controller = createController();
    }

    /**
     * Override to supply a customised TreeHoverController.
     */
    protected TreeHoverController createController() {
        return new TreeHoverController(this);
    }

    public void setHoverEnabled(boolean hoverEnabled) {
        controller.setHoverEnabled(hoverEnabled);
    }

    public boolean isHoverEnabled() {
        return controller.isHoverEnabled();
    }

    public int getDirection() {
        return controller.getDirection();
    }

    public void hidePopup() {
        controller.hidePopup();
    }

    public void setDirection(int direction) {
        controller.setDirection(direction);
    }

    /**
     * Set the delay controlling the length of time this component is required
     * to live in the hover state before a popup appears.
     *
     * Use <code>setHoverEnabled(boolean)</code> to disable hovering.
     *
     * @param delay The delay before the popup appears.
     */
    public void setDelay(int delay) {
        // Forwarded to the controller, which owns the hover timer; the value is in milliseconds.
        controller.setDelay(delay);
    }
}
