// Stand-in for the jclasslib library's BrowserTreePane (not served): only the members this project calls.
package org.gjt.jclasslib.browser;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.gjt.jclasslib.structures.AttributeContainer;
import org.gjt.jclasslib.structures.AttributeInfo;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.ClassMember;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;
import org.gjt.jclasslib.util.UiDefaultsKt;

/** The tree of a class file's parts on the left of the browser. */
public class BrowserTreePane extends JPanel {

    /** What a tree node stands for: its label and the structure whose details it shows. */
    public record Node(String label, Object element) {
        @Override
        public String toString() {
            return label;
        }
    }

    /** The element of the "Interfaces" children: the constant-pool index of one interface. */
    record InterfaceIndex(int constantPoolIndex) {
    }

    private final BrowserComponent browser;
    private final DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode(new Node("", null)));
    private final JTree tree = new JTree(model);
    private DefaultMutableTreeNode methodsNode;
    private final Map<Integer, DefaultMutableTreeNode> constantNodes = new HashMap<>();

    BrowserTreePane(BrowserComponent browser) {
        super(new BorderLayout());
        this.browser = browser;
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        if (UiDefaultsKt.getTreeRowHeight() > 0) {
            tree.setRowHeight(UiDefaultsKt.getTreeRowHeight());
        }
        tree.addTreeSelectionListener(e -> {
            TreePath path = e.getNewLeadSelectionPath();
            if (path != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                browser.getDetailPane().show((Node) node.getUserObject());
                browser.getHistory().add(path);
            }
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * Selects the method with the given name and descriptor and shows its details. A null
     * descriptor takes the first method of that name; a descriptor without its return type
     * matches as a prefix. Nothing changes when no method matches.
     */
    public void showMethod(String methodName, String methodDescriptor) {
        if (methodsNode == null) {
            return;
        }
        DefaultMutableTreeNode prefixMatch = null;
        for (int i = 0; i < methodsNode.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) methodsNode.getChildAt(i);
            MethodInfo method = (MethodInfo) ((Node) child.getUserObject()).element();
            try {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                String descriptor = method.getDescriptor();
                if (methodDescriptor == null || descriptor.equals(methodDescriptor)) {
                    select(new TreePath(child.getPath()));
                    return;
                }
                if (prefixMatch == null && descriptor.startsWith(methodDescriptor)) {
                    prefixMatch = child;
                }
            } catch (InvalidByteCodeException e) {
                // a method whose name cannot be read matches nothing
            }
        }
        if (prefixMatch != null) {
            select(new TreePath(prefixMatch.getPath()));
        }
    }

    /** Selects the node of the constant-pool entry at the index, if there is one. */
    void showConstantPoolEntry(int index) {
        DefaultMutableTreeNode node = constantNodes.get(index);
        if (node != null) {
            select(new TreePath(node.getPath()));
        }
    }

    void select(TreePath path) {
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    TreePath getSelectionPath() {
        return tree.getSelectionPath();
    }

    /** Builds the tree for the class file and selects its general information. */
    void rebuild(ClassFile classFile) {
        constantNodes.clear();
        methodsNode = null;
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new Node("", classFile));
        if (classFile != null) {
            DefaultMutableTreeNode general = new DefaultMutableTreeNode(new Node("General Information", classFile));
            root.add(general);

            DefaultMutableTreeNode constantPool = category(root, "Constant Pool");
            CPInfo[] entries = classFile.getConstantPool();
            for (int i = 1; i < entries.length; i++) {
                if (entries[i] != null) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                            new Node("[" + i + "] " + entries[i].getTagVerbose(), entries[i]));
                    constantPool.add(node);
                    constantNodes.put(i, node);
                }
            }

            DefaultMutableTreeNode interfaces = category(root, "Interfaces");
            int[] interfaceIndexes = classFile.getInterfaces();
            for (int i = 0; i < interfaceIndexes.length; i++) {
                interfaces.add(new DefaultMutableTreeNode(new Node("Interface " + i + ": "
                        + name(classFile, interfaceIndexes[i]), new InterfaceIndex(interfaceIndexes[i]))));
            }

            DefaultMutableTreeNode fields = category(root, "Fields");
            addMembers(fields, classFile.getFields());
            methodsNode = category(root, "Methods");
            addMembers(methodsNode, classFile.getMethods());

            DefaultMutableTreeNode attributes = category(root, "Attributes");
            addAttributes(attributes, classFile);
        }
        model.setRoot(root);
        if (root.getChildCount() > 0) {
            select(new TreePath(((DefaultMutableTreeNode) root.getChildAt(0)).getPath()));
        } else {
            browser.getDetailPane().show(null);
        }
    }

    private static DefaultMutableTreeNode category(DefaultMutableTreeNode root, String label) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Node(label, label));
        root.add(node);
        return node;
    }

    private static void addMembers(DefaultMutableTreeNode parent, ClassMember[] members) {
        for (int i = 0; i < members.length; i++) {
            String label;
            try {
                label = "[" + i + "] " + members[i].getName();
            } catch (InvalidByteCodeException e) {
                label = "[" + i + "] <invalid name>";
            }
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Node(label, members[i]));
            parent.add(node);
            addAttributes(node, members[i]);
        }
    }

    private static void addAttributes(DefaultMutableTreeNode parent, AttributeContainer container) {
        AttributeInfo[] attributes = container.getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            String label;
            try {
                label = "[" + i + "] " + attributes[i].getName();
            } catch (InvalidByteCodeException e) {
                label = "[" + i + "] <invalid name>";
            }
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Node(label, attributes[i]));
            parent.add(node);
            if (attributes[i] instanceof AttributeContainer nested) {
                addAttributes(node, nested);
            }
        }
    }

    private static String name(ClassFile classFile, int index) {
        try {
            return classFile.getConstantPoolEntryName(index);
        } catch (InvalidByteCodeException e) {
            return "<invalid>";
        }
    }
}
