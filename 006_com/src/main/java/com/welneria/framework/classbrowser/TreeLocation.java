/*
 * A class source over a tree of nodes that each provide a File. findClass walks child names down
 * from the root node, iterateClasses collects every .class file in the tree, and populateTree
 * copies the directories and classes into a display model. collectClasses casts every node under
 * the root to FileProvider. Relative files are resolved against the base directory only when
 * classes are collected.
 */
package com.welneria.framework.classbrowser;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import com.welneria.framework.classsource.CancelCheck;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * Class source backed by a tree of nodes that provide files.
 */
public class TreeLocation extends AbstractClassSource {
    private DefaultMutableTreeNode rootNode;
    private File baseDir;

    /**
     * Returns the name components from the top down; for example, com/acme/Foo.class gives [com,
     * acme, Foo.class].
     */
    public static List splitPath(File path) {
        LinkedList l = new LinkedList();
        while (path != null) {
            l.addFirst(path.getName());
            path = path.getParentFile();
        }
        return l;
    }

    /**
     * Matches children by their toString text; the first match wins, and null means no child
     * matches.
     */
    public static DefaultMutableTreeNode findChild(DefaultMutableTreeNode current, String s) {
        int n = current.getChildCount();
        for (int i = 0; i < n; ++i) {
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) current.getChildAt(i);
            if (dmtn.toString().equals(s))
                return dmtn;
        }
        return null;
    }

    public void setRootNode(DefaultMutableTreeNode rootNode) {
        this.rootNode = rootNode;
    }

    public void setBaseDir(File baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public ClassEntry findClass(String className) {
        // Turns a dotted name into a relative file path; for example, com.acme.Foo walks com, then
        // acme, then Foo.class.
        List path = splitPath(new File(className.replace('.', '/') + ".class"));
        DefaultMutableTreeNode current = rootNode;
        for (Iterator it = path.iterator(); it.hasNext();) {
            String s = (String) it.next();
            current = findChild(current, s);
            if (current == null)
                return null;
        }
        File f = ((FileProvider) current).getFile();
        // A node with no file, or with a file that is missing or unreadable, counts as not found.
        if (f == null || !f.exists() || !f.canRead())
            return null;
        return new ClassEntry(this, f.getPath(), className);
    }

    @Override
    public Iterator iterateClasses() {
        List l = new LinkedList();
        collectClasses(rootNode, l, "");
        return l.iterator();
    }

    @Override
    public ClassFile readClassFile(String path) throws IOException, InvalidByteCodeException {
        return ClassFileReader.readFromFile(new File(path));
    }

    @Override
    public void populateTree(DefaultTreeModel treeModel, boolean onePackageOnly, CancelCheck cancelFlag) {
        TreeDirectoryNode root = (TreeDirectoryNode) treeModel.getRoot();
        pruneTree(rootNode, root, treeModel, onePackageOnly, cancelFlag);
    }

    private void pruneTree(DefaultMutableTreeNode from, TreeDirectoryNode to, DefaultTreeModel m, boolean onePackageOnly, CancelCheck cancelFlag) {
        for (int i = 0, n = from.getChildCount(); i < n; ++i) {
            // Cancellation is checked before each child, so it stops the copy between nodes and
            // leaves the part already built.
            if (cancelFlag != null && cancelFlag.isCancelled())
                break;
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) from.getChildAt(i);
            File provFile = ((FileProvider) child).getFile();
            if (provFile.isDirectory()) {
                TreeDirectoryNode newDir = findOrCreateNode(provFile.getName(), to, true, m, onePackageOnly);
                pruneTree(child, newDir, m, onePackageOnly, cancelFlag);
                // A directory with no class file beneath it, such as one holding only images, is
                // removed again; the model is notified only when onePackageOnly is false.
                if (newDir.getChildCount() == 0) {
                    int id = to.getIndex(newDir);
                    to.remove(newDir);
                    if (!onePackageOnly)
                        m.nodesWereRemoved(to, new int[] { id }, new Object[] { newDir });
                }
            } else if (provFile.getName().toLowerCase().endsWith(".class")) {
                // Only files ending in .class, in any letter case, become leaf nodes; all other
                // files are skipped.
                findOrCreateNode(toClassName(provFile.getName()), to, false, m, onePackageOnly);
            }
        }
    }

    private void collectClasses(DefaultMutableTreeNode from, List accum, String path) {
        for (int i = 0, n = from.getChildCount(); i < n; ++i) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) from.getChildAt(i);
            File provFile = ((FileProvider) child).getFile();
            // Resolves relative provider files against the base directory when one is set.
            if (provFile != null && !provFile.isAbsolute() && baseDir != null)
                provFile = new File(baseDir, provFile.getPath());
            // For a file Foo.class reached through com, toClassName receives com/Foo.class, and
            // ClassEntry then turns its slashes into dots.
            if (provFile != null && !provFile.isDirectory() && provFile.getName().toLowerCase().endsWith(".class"))
                accum.add(new ClassEntry(this, provFile.getPath(), toClassName((path.length() == 0 ? "" : path + "/") + provFile.getName())));
            // Recurses into every child, extending the path by the file name, or by the node text
            // when the node has no file.
            String name = provFile == null ? child.toString() : provFile.getName();
            collectClasses(child, accum, (path.length() == 0 ? "" : path + "/") + name);
        }
    }
}
