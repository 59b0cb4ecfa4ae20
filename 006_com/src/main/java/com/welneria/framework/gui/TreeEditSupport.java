package com.welneria.framework.gui;

import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A hint next to an editable tree or list that explains how to edit it, and the support for
 * trees that start editing the row that gets selected: the tree that is in this mode is
 * attached, F2 starts editing, and {@link #cancelEditing()} ends it.
 */
public class TreeEditSupport extends HelpLabel {

    /**
     * The key that starts editing the selected row.
     */
    public static final KeyStroke EDIT_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);

    /**
     * The tree whose rows are edited when they are selected, if any.
     */
    private static WeakReference<JTree> attachedTree = new WeakReference<>(null);

    public TreeEditSupport(String hint, JComponent... components) {
        super(hint, components);
    }

    // ---- texts

    public void setMessage(String message, int width) {
        setHelpText(message, width);
    }

    public void setHintText(String hint) {
        setHelpText(hint);
    }

    /**
     * A bold title over the subtitle.
     */
    public static String createTitleText(String title, String subtitle) {
        return formatHtml(title, subtitle);
    }

    public static String createLink(String text, String topic) {
        return createHelpLink(text, topic);
    }

    // ---- editing on selection

    /**
     * The tree now edits the rows that get selected.
     */
    public static void attach(JTree tree) {
        attachedTree = new WeakReference<>(tree);
    }

    /**
     * No tree edits the rows that get selected any longer.
     */
    public static void reset() {
        attachedTree = new WeakReference<>(null);
    }

    /**
     * Whether a tree in the root pane edits the rows that get selected.
     */
    public static boolean isActive(JRootPane rootPane) {
        JTree tree = attachedTree.get();
        return tree != null && rootPane != null && SwingUtilities.getRootPane(tree) == rootPane;
    }

    /**
     * Cancels the editing of the attached tree and detaches it.
     */
    public static void cancelEditing() {
        JTree tree = attachedTree.get();
        if (tree != null && tree.isEditing()) {
            tree.cancelEditing();
        }
        reset();
    }
}
