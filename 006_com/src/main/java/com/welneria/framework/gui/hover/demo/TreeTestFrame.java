/*
 * Standalone demo that shows a HoverTree of book titles in the left half of a split pane, with an
 * empty panel on the right. The model has a root holding two category nodes, and each category
 * holds BookInfo leaves whose toString gives the text shown. The root itself is hidden, so the two
 * categories become the top-level rows. Every row is drawn by TreeCellPanelRenderer at one fixed
 * height, and closing the window ends the process.
 */
package com.welneria.framework.gui.hover.demo;

import com.welneria.framework.gui.hover.HoverTree;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class TreeTestFrame extends JFrame {
    public TreeTestFrame() {
        super("TreeTest");
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("The Java Series");
        this.addBooks(root);
        HoverTree tree = new HoverTree(new DefaultTreeModel(root));
        tree.setCellRenderer(new TreeCellPanelRenderer(this));
        // With the root hidden, showing root handles gives the two top-level categories their own
        // expand controls.
        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);
        // Every row is given 31 pixels, whatever height the two-label panel prefers.
        tree.setRowHeight(31);
        JScrollPane scrollpane = new JScrollPane(tree);
        scrollpane.setBorder(BorderFactory.createEmptyBorder(10, 10, 1, 1));
        JSplitPane pane = new JSplitPane();
        pane.setLeftComponent(scrollpane);
        pane.setRightComponent(new JPanel());
        this.getContentPane().add(pane, "Center");
    }

    /**
     * Adds two categories under the root: seven books in the first and two in the second. Each
     * book is a leaf wrapping a BookInfo whose file name is resolved against the working
     * directory.
     */
    private void addBooks(DefaultMutableTreeNode root) {
        DefaultMutableTreeNode category = new DefaultMutableTreeNode("Books for Java Programmers");
        root.add(category);
        // middle refers to the current category, and leaf is reused for each new book node.
        DefaultMutableTreeNode middle = category;
        DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(new BookInfo(this, "The Java Tutorial: Object-Oriented Programming for the Internet", "tutorial.html"));
        middle.add(leaf);
        leaf = new DefaultMutableTreeNode(new BookInfo(this, "The Java Tutorial Continued: The Rest of the JDK", "tutorialcont.html"));
        middle.add(leaf);
        leaf = new DefaultMutableTreeNode(new BookInfo(this, "The JFC Swing Tutorial: A Guide to Constructing GUIs", "swingtutorial.html"));
        middle.add(leaf);
        leaf = new DefaultMutableTreeNode(new BookInfo(this, "The Java Programming Language", "arnold.html"));
        middle.add(leaf);
        leaf = new DefaultMutableTreeNode(new BookInfo(this, "The Java FAQ", "faq.html"));
        middle.add(leaf);
        leaf = new DefaultMutableTreeNode(new BookInfo(this, "The Java Class Libraries: An Annotated Reference", "chanlee.html"));
        middle.add(leaf);
        leaf = new DefaultMutableTreeNode(new BookInfo(this, "Concurrent Programming in Java: Design Principles and Patterns", "thread.html"));
        middle.add(leaf);
        category = new DefaultMutableTreeNode("Books for Java Implementers");
        root.add(category);
        middle = category;
        leaf = new DefaultMutableTreeNode(new BookInfo(this, "The Java Virtual Machine Specification", "vm.html"));
        middle.add(leaf);
        leaf = new DefaultMutableTreeNode(new BookInfo(this, "The Java Language Specification", "jls.html"));
        middle.add(leaf);
    }

    /**
     * The exit listener is attached first, then pack sizes the frame to the split pane's preferred
     * size before it is shown.
     */
    public static void main(String[] arguments) {
        JFrame frame = new TreeTestFrame();
        frame.addWindowListener(new TreeTestCloseListener());
        frame.pack();
        frame.setVisible(true);
    }
}
