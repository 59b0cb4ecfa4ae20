/*
 * Fills a combo box with a tree of class nodes and their method nodes, built from the class file
 * the controller currently shows. It keeps the bytecode and source panels in step with the chosen
 * item. showMethod rebuilds the tree, preselects a class or method and then runs the selection
 * handler; later picks go through the same handler. When the found source belongs to another
 * class, that class becomes the top node and the shown class appears beneath it as an inner class.
 * Source lines are placed from line number tables plus a text search of the controller's source
 * lines.
 */
package com.zendeno.frontend.classbrowser;

import com.zendeno.frontend.FrontendMessages;
import com.welneria.framework.listener.ClassFinder;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;
import org.gjt.jclasslib.structures.attributes.CodeAttribute;
import org.gjt.jclasslib.structures.attributes.InnerClassesAttribute;
import org.gjt.jclasslib.structures.attributes.InnerClassesEntry;
import org.gjt.jclasslib.structures.attributes.LineNumberTableAttribute;
import org.gjt.jclasslib.structures.attributes.LineNumberTableEntry;

public class ClassTreePanel extends JPanel
{
    /**
     * Supplies the current class file, location and source lines, and the bytecode and source
     * panels that selections drive.
     */
    private ViewerFrame controller;

    private MethodChooserCombo treeBox;

    public ClassTreePanel(ViewerFrame controller) {
        this.controller = controller;

        createTreeBox();
        layoutComponents();
        addListeners();
    }

    private void createTreeBox() {
        treeBox = new MethodChooserCombo();
        treeBox.setEditable(false);
    }

    private void layoutComponents() {
        setLayout(new BorderLayout(3, 0));
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        add(new JLabel(FrontendMessages.getMessage("show.label")), BorderLayout.WEST);
        add(treeBox, BorderLayout.CENTER);
    }

    private void addListeners() {
        // Only SELECTED events count, so deselecting the old item does not cause a second update.
        treeBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                onSelectionChanged();
            }
        });
    }

    public void clearTree() {
        // An empty root leaves the combo with nothing to choose.
        treeBox.setTreeModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        treeBox.setSelectedItem(null);
    }

    public void showMethod(String methodName, String methodDescriptor) {
        ClassFile classFile = controller.getClassFile();

        if (classFile == null) {
            clearTree();
        } else {
            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

            ClassLocator location = controller.getLocation();
            // Dotted name of the class whose source was found. It is compared below with the shown
            // class after its internal '/' name is converted.
            String locationName = location != null ? ClassFinder.joinName(location.getPackageName(), location.getClassName()) : null;
            ClassFile sourceClassFile = null;

            try {
                // the source file is named after another class, so show that class as the top level
                if (location != null &&
                    !locationName.equals(classFile.getThisClassName().replace('/', '.'))) {

                    // Loads with the location's source roots as classpath and the controller's
                    // source path as JDK home. A failure is reported on the frame and leaves
                    // sourceClassFile null.
                    sourceClassFile = ClassLocator.loadClassFile(location.getPackageName(),
                                                                 location.getClassName(),
                                                                 location.getSourceRoots(),
                                                                 controller.getSourcePath(),
                                                                 controller.getFrame());
                }

                // Collects the internal names of every class added, so the shown class is not
                // added twice when it was already reached as an inner class.
                List<String> classNames = new ArrayList<>();
                if (sourceClassFile != null) {
                    controller.updateTitle(sourceClassFile.getThisClassName().replace('/', '.'));
                    addClassNode(sourceClassFile, rootNode, classNames);
                }
                if (sourceClassFile == null || !classNames.contains(classFile.getThisClassName())) {
                    addClassNode(classFile, rootNode, classNames);
                }

            } catch (InvalidByteCodeException e) {
                e.printStackTrace();
            }

            // The model is built even when a bytecode error cut the tree short, so the partial
            // tree is still shown.
            DefaultTreeModel model = new DefaultTreeModel(rootNode);
            treeBox.setTreeModel(model);

            // onSelectionChanged is called explicitly so the panels follow the preselected node.
            selectNode(methodName, methodDescriptor);
            onSelectionChanged();
        }
    }

    /**
     * Inner classes are added before methods, so they appear first under the class; the name is
     * recorded only after all children.
     */
    private void addClassNode(ClassFile classFile, DefaultMutableTreeNode parentNode, List<String> classNames) throws InvalidByteCodeException {
        ClassFileTreeNode newNode = new ClassFileTreeNode(classFile);
        parentNode.add(newNode);
        addInnerClasses(classFile, newNode, classNames);
        addMethodNodes(classFile, newNode);
        classNames.add(classFile.getThisClassName());
    }

    private void addInnerClasses(ClassFile classFile, ClassFileTreeNode newNode, List<String> classNames) throws InvalidByteCodeException {
        InnerClassesAttribute innerClassesAttribute = (InnerClassesAttribute)classFile.findAttribute(InnerClassesAttribute.class);
        if (innerClassesAttribute == null) return;

        InnerClassesEntry[] inners = innerClassesAttribute.getClasses();
        String name = classFile.getThisClassName();
        for (InnerClassesEntry entry : inners) {
            // An outer index of 0 marks anonymous or local classes, which are skipped. Entries
            // whose outer class is some other class are skipped too, including this class's own
            // entry, so recursion only descends.
            int index = entry.getOuterClassInfoIndex();
            if (index != 0 && classFile.getConstantPoolEntryName(index).equals(name)) {
                String innerClassName = classFile.getConstantPoolEntryName(entry.getInnerClassInfoIndex());
                ClassFile innerFile;

                // Reuses the controller's instance, because selectNode finds the shown class by
                // object identity.
                if (innerClassName.equals(controller.getClassFile().getThisClassName())) {
                    innerFile = controller.getClassFile();
                } else {
                    String n = innerClassName.replace('/', '.');
                    innerFile = ClassLocator.loadClassFile(ClassFinder.getPackageName(n),
                                                     ClassFinder.getSimpleName(n),
                                                     controller.getClasspath(),
                                                     controller.getSourcePath(),
                                                     null);
                }
                // Classes that cannot be loaded are left out of the tree.
                if (innerFile != null) {
                    addClassNode(innerFile, newNode, classNames);
                }
            }
        }
    }

    private void addMethodNodes(ClassFile classFile, ClassFileTreeNode classFileNode) throws InvalidByteCodeException {
        MethodInfo[] methods = classFile.getMethods();
        ArrayList<MethodTreeNode> nodes = new ArrayList<>(methods.length);

        for (MethodInfo method : methods) {
            // Only methods with a Code attribute get a node, so abstract and native methods are
            // left out.
            if (method.findAttribute(CodeAttribute.class) != null) {
                nodes.add(new MethodTreeNode(method));
            }
        }

        Collections.sort(nodes);

        for (MethodTreeNode methodNode : nodes) {
            classFileNode.add(methodNode);
        }
    }

    private void selectMethod(ClassFile classFile, MethodInfo method) {
        try {
            controller.getBytecodePanel().displayClassFile(classFile, method.getName(), method.getDescriptor());
        } catch (InvalidByteCodeException e) {
            e.printStackTrace();
        }

        if (controller.getLocation() != null) {
            controller.getSourcePanel().goToLine(findMethodLine(method));
        }
    }

    private void selectClass(ClassFile classFile) {
        if (controller.getLocation() != null) {
            controller.getSourcePanel().goToLine(findClassLine(classFile));
        }
        controller.getBytecodePanel().displayClassFile(classFile, null, null);
    }

    /**
     * Takes the smallest line among methods that have one, then walks back to a line containing "
     * class ". If no method has a line, MAX_VALUE is returned, which goToLine ignores.
     */
    private int findClassLine(ClassFile classFile) {
        MethodInfo[] methods = classFile.getMethods();
        int lineNumber = Integer.MAX_VALUE;
        for (MethodInfo method : methods) {
            int methodLineNumber = findMethodLine(method);
            if (methodLineNumber >= 0) {
                lineNumber = Math.min(methodLineNumber, lineNumber);
            }
        }
        String[] sourceLines = controller.getSourceLines();
        if (lineNumber < sourceLines.length) {
            // walk back from the first method to the class declaration
            while (lineNumber > 0 && !sourceLines[lineNumber].contains(" class ")) {
                --lineNumber;
            }
        }
        return lineNumber;
    }

    /**
     * Returns the 1-based line of the method's declaration, or -1 when its name, code, line table
     * or a matching source line is missing.
     */
    private int findMethodLine(MethodInfo method) {
        String methodName = "";
        try {
            methodName = method.getName();
        } catch (InvalidByteCodeException e) {
            e.printStackTrace();
        }
        String methodDisplayName = methodDisplayName(method);
        if (methodDisplayName == null) return -1;

        CodeAttribute codeAttribute = (CodeAttribute)method.findAttribute(CodeAttribute.class);
        if (codeAttribute == null) return -1;

        LineNumberTableAttribute lineNumberTableAttribute = (LineNumberTableAttribute)codeAttribute.findAttribute(LineNumberTableAttribute.class);
        if (lineNumberTableAttribute == null) return -1;

        LineNumberTableEntry[] lineNumberTable = lineNumberTableAttribute.getLineNumberTable();
        String[] sourceLines = controller.getSourceLines();

        int lineNumber = Integer.MAX_VALUE;
        if (methodName.equals("<init>") && lineNumberTable.length > 0) {
            lineNumber = lineNumberTable[0].getLineNumber();

        } else {
            for (LineNumberTableEntry entry : lineNumberTable) {
                lineNumber = Math.min(lineNumber, entry.getLineNumber());
            }
            if (lineNumber < sourceLines.length) {
                // walk back to the opening brace, then to the line with the method name
                while (lineNumber > 0 && sourceLines[lineNumber - 1].indexOf('{') <= -1) {
                    --lineNumber;
                }
                while (lineNumber > 0 && !sourceLines[lineNumber - 1].contains(methodDisplayName)) {
                    --lineNumber;
                }
            }
        }
        // Catches the MAX_VALUE left by an empty line table, as well as lines past the end of the
        // loaded source.
        if (lineNumber >= sourceLines.length) return -1;

        return lineNumber;
    }

    private void selectNode(String methodName, String methodDescriptor) {
        TreeModel treeModel = treeBox.getTreeModel();
        ClassFile classFile = controller.getClassFile();

        ClassFileTreeNode classNode = null;
        // A depth-first search is needed because the shown class may sit below the source file's
        // class.
        for (Enumeration eTreeNode = ((DefaultMutableTreeNode)treeModel.getRoot()).depthFirstEnumeration(); eTreeNode.hasMoreElements();) {
            Object item = eTreeNode.nextElement();
            if (item instanceof ClassFileTreeNode && ((ClassFileTreeNode)item).getClassFile() == classFile) {
                classNode = (ClassFileTreeNode)item;
                break;
            }
        }
        if (classNode == null) return;

        if (methodName == null) {
            selectClass(classFile);
            treeBox.selectNode(classNode);

        } else {
            int childCount = classNode.getChildCount();
            for (int i = 0; i < childCount; i++) {
                TreeNode treeNode = classNode.getChildAt(i);
                if (treeNode instanceof MethodTreeNode) {
                    MethodTreeNode methodNode = (MethodTreeNode)treeNode;
                    if (methodNode.getMethodName().equals(methodName)) {
                        // A prefix match, so a descriptor without a return type such as "(I)" also
                        // matches "(I)V". The first matching child wins, and nothing is selected
                        // if none match.
                        if (methodNode.getDescriptor().startsWith(methodDescriptor)) {
                            treeBox.selectNode((MethodTreeNode)treeNode);
                            break;
                        }
                    }
                }
            }
        }
        treeBox.requestFocus();
    }

    private String methodDisplayName(MethodInfo method) {

        String methodName;

        try {
            methodName = method.getName();
        } catch (InvalidByteCodeException e) {
            return null;
        }

        // Constructors are searched by the class name and static initializers by the word
        // "static", the text each shows in source.
        if (methodName.equals("<init>")) {
            return controller.getClassName();
        } else if (methodName.equals("<clinit>")) {
            return "static";
        } else {
            return methodName;
        }
    }

    private void onSelectionChanged() {
        // The combo may hold a tree node or a TreePath, so a node is turned into its path first.
        Object selection = treeBox.getSelectedItem();
        if (selection instanceof DefaultMutableTreeNode) {
            selection = new TreePath(((DefaultMutableTreeNode)selection).getPath());
        }

        if (selection == null) return;

        TreePath path = (TreePath)selection;
        Object lastElement = path.getLastPathComponent();
        if (lastElement instanceof MethodTreeNode) {
            // Method nodes are only added directly under class nodes, so the parent holds the
            // class to display.
            ClassFileTreeNode parent = (ClassFileTreeNode)path.getParentPath().getLastPathComponent();
            MethodInfo method = ((MethodTreeNode)lastElement).getMethodInfo();
            selectMethod(parent.getClassFile(), method);

        } else if (lastElement instanceof ClassFileTreeNode) {
            ClassFileTreeNode parent = (ClassFileTreeNode)lastElement;
            selectClass(parent.getClassFile());
        }
    }
}
