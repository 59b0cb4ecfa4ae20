/*
 * Builds a tree of classes and their methods for the class shown in a ClassViewerFrame, puts it in
 * a MethodComboBox, and turns a selection into navigation in the frame's bytecode and source
 * panels. showElement reads the frame's class file. When the source location names a different
 * class, that class is read and added first, so the viewed class can appear beneath it as a nested
 * node. Each class node receives its nested classes, then its methods that have code, in sorted
 * order. Selections from the combo box, the show button or showElement itself go through
 * showSelected, which shows the bytecode and scrolls the source to a line worked out from line
 * number tables and the source text.
 */
package com.zendeno.frontend.classbrowser;

import com.jidesoft.swing.JideButton;
import com.zendeno.frontend.FrontendUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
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

import com.welneria.framework.util.ClassNameUtil;
import com.welneria.framework.listener.ClassFinder;

public class ClassTreePanel extends JPanel implements ActionListener, ItemListener {

    private static final Icon startIcon = FrontendUtil.loadImage("start_16.png");

    /**
     * The frame whose class file, source location, source lines and panels this panel reads and
     * drives; it is set once in the constructor.
     */
    private ClassViewerFrame viewer;

    /**
     * Holds the current tree model; its selected item is either a tree node or a TreePath, and
     * showSelected accepts both.
     */
    private MethodComboBox elementBox;
    /**
     * Re-applies the current selection; it stays disabled until showSelected finds something
     * selected.
     */
    private JideButton showButton;

    public ClassTreePanel(ClassViewerFrame viewer) {
        this.viewer = viewer;
        // Components must exist before they are laid out and before listeners are attached to
        // them.
        createComponents();
        layoutComponents();
        addListeners();
    }

    private void createComponents() {
        elementBox = new MethodComboBox();
        elementBox.setEditable(false);

        showButton = new JideButton(startIcon);
        showButton.setButtonStyle(2);
        // Starts disabled because no element is selected before the first showElement.
        showButton.setEnabled(false);
        showButton.setToolTipText("Show the selected element in the source viewer");
    }

    private void layoutComponents() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        add(new JLabel("Show: "), BorderLayout.WEST);
        add(elementBox, BorderLayout.CENTER);
        add(showButton, BorderLayout.EAST);
    }

    private void addListeners() {
        elementBox.addItemListener(this);
        showButton.addActionListener(this);
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // A combo box fires DESELECTED for the old item and SELECTED for the new one; reacting
        // only to SELECTED navigates once per change.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            showSelected();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == showButton) {
            showSelected();
        }
    }

    /**
     * Installs an empty root and clears the selection, so the combo box no longer holds nodes of
     * the previous class while a new tree is built.
     */
    public void clearTree() {
        TreeNode root = new DefaultMutableTreeNode();
        TreeModel model = new DefaultTreeModel(root);
        elementBox.setTreeModel(model);
        elementBox.setSelectedItem(null);
    }

    /**
     * A null methodName selects the class node itself (see selectNode); without a class file the
     * tree is only cleared.
     */
    public void showElement(String methodName, String descriptor) {
        ClassFile classFile = viewer.getClassFile();
        if (classFile == null) {
            clearTree();
            return;
        }
        
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        try {
            // Collects the slash-separated names of classes already added, so the viewed class is
            // not added a second time when the outer class's tree already reached it.
            List addedClasses = new ArrayList();
            
            SourceLocation sourceLocation = viewer.getSourceLocation();
            // Dotted qualified name of the class the source file is named after, which differs
            // from the viewed class for a nested class such as Outer$Inner.
            String sourceClassName = sourceLocation != null ?
                                     ClassNameUtil.getQualifiedName(sourceLocation.getPackageName(), sourceLocation.getClassName()) : null;
            ClassFile sourceFile = null;
            // The class file's name uses slashes, so it is converted before the comparison; the
            // outer class is read only when the two names differ.
            if (sourceLocation != null && !sourceClassName.equals(classFile.getThisClassName().replace('/', '.'))) {
                sourceFile = SourceLocation.readClassFile(sourceLocation.getPackageName(), sourceLocation.getClassName(),
                                                          sourceLocation.getSourcePath(), viewer.getWindowHandle());
            }
            
            if (sourceFile != null) {
                viewer.updateTitle(sourceFile.getThisClassName().replace('/', '.'));
                addClassTree(sourceFile, root, addedClasses);
            }
            
            // The viewed class becomes a top-level node of its own when no outer class was read,
            // or when walking that class's nested classes did not add it.
            if (sourceFile == null || !addedClasses.contains(classFile.getThisClassName())) {
                addClassTree(classFile, root, addedClasses);
            }
        } catch (InvalidByteCodeException e) {
            e.printStackTrace();
        }

        TreeModel newModel = new DefaultTreeModel(root);
        elementBox.setTreeModel(newModel);
        
        // The new model must be set before selectNode, which searches elementBox's model;
        // showSelected then navigates to whatever got selected.
        selectNode(methodName, descriptor);
        showSelected();
    }

    /**
     * Nested class nodes are added before method nodes, so they come first among a class node's
     * children; the class name is recorded only after its whole subtree is built.
     */
    private void addClassTree(ClassFile classFile, DefaultMutableTreeNode parent, List addedClasses) throws InvalidByteCodeException {
        ClassTreeNode classNode = new ClassTreeNode(classFile);
        parent.add(classNode);

        addInnerClasses(classFile, classNode, addedClasses);
        addMethods(classFile, classNode);
        
        addedClasses.add(classFile.getThisClassName());
    }

    /**
     * The InnerClasses attribute can also list classes that enclose this one or are merely
     * referenced. Only entries whose inner simple name and outer name both resolve, and whose
     * outer name equals this class's name, are added.
     */
    private void addInnerClasses(ClassFile classFile, ClassTreeNode classNode, List addedClasses) throws InvalidByteCodeException {

        InnerClassesAttribute innerClassesAttribute = 
            (InnerClassesAttribute)classFile.findAttribute(InnerClassesAttribute.class);
        if (innerClassesAttribute == null) {
            return;
        }
        InnerClassesEntry[] innerClasses = innerClassesAttribute.getClasses();
        String className = classFile.getThisClassName();

        for (int i = 0; i < innerClasses.length; i++) {
            InnerClassesEntry innerClassesEntry = innerClasses[i];

            int outerClassIndex = innerClassesEntry.getOuterClassInfoIndex();
            String outerClassName = classFile.getConstantPoolEntryName(outerClassIndex);
            String innerName = classFile.getConstantPoolEntryName(innerClassesEntry.getInnerNameIndex());
            if (innerName == null || outerClassName == null || !outerClassName.equals(className)) {
                continue;
            }

            int classIndex = innerClassesEntry.getInnerClassInfoIndex();
            String innerClassName = classFile.getConstantPoolEntryName(classIndex);
            ClassFile nestedClassFile;
            // The viewed class reuses the frame's already loaded ClassFile object, because
            // selectNode finds its node by identity with viewer.getClassFile().
            if (innerClassName.equals(viewer.getClassFile().getThisClassName())) {
                nestedClassFile = viewer.getClassFile();
            }
            else {
                // Other nested classes are read by package and simple name from the frame's source
                // path list. With a null owner, a failed read shows no message and returns null,
                // so the class is skipped.
                String fullyQualifiedClassName = innerClassName.replace('/', '.');
                String pkg = ClassNameUtil.getPackageName(fullyQualifiedClassName);
                String innerClass = ClassFinder.getSimpleName(fullyQualifiedClassName);
                nestedClassFile =
                     SourceLocation.readClassFile(pkg, innerClass, viewer.getSourcePath(), null);
            }
            if (nestedClassFile == null) {
                continue;
            }
            // The recursion lets classes nested several levels deep get their own subtrees.
            addClassTree(nestedClassFile, (DefaultMutableTreeNode)classNode, addedClasses);
        }
    }

    /**
     * Only methods with a Code attribute get a node, which leaves out abstract and native methods.
     * The nodes are sorted by MethodTreeNode's natural ordering before they are appended.
     */
    private void addMethods(ClassFile classFile, ClassTreeNode classNode) throws InvalidByteCodeException {

        MethodInfo[] methods = classFile.getMethods();
        ArrayList methodList = new ArrayList(methods.length);
        for (int i = 0; i < methods.length; i++) {
            MethodInfo methodInfo = methods[i];

            CodeAttribute codeAttribute = (CodeAttribute)methodInfo.findAttribute(CodeAttribute.class);
            if (codeAttribute == null) {
                continue;
            }

            methodList.add(new MethodTreeNode(methods[i]));
        }
        Collections.sort(methodList);
        for (Iterator it = methodList.iterator(); it.hasNext(); ) {
            MethodTreeNode methodNode = (MethodTreeNode)it.next();
            classNode.add(methodNode);
        }
    }

    /**
     * Scrolls the source only when a source was located; scrollToLine ignores the -1 that
     * findMethodLine returns when it finds no line.
     */
    private void showMethod(ClassFile classFile, MethodInfo methodInfo) {

        // Show bytecode

        try {
            viewer.getBytecodePanel().showClassFile(classFile, methodInfo.getName(), methodInfo.getDescriptor());
        } catch (InvalidByteCodeException err1) {
            err1.printStackTrace();
        }

        // Show source

        if (viewer.getSourceLocation() != null) {
            int lineNumber = findMethodLine(methodInfo);
            viewer.getSourcePanel().scrollToLine(lineNumber);
        }
    }

    private void showClassSource(ClassFile classInfo) {
        if (viewer.getSourceLocation() != null) {
            int lineNumber = findClassLine(classInfo);
            viewer.getSourcePanel().scrollToLine(lineNumber);
        }
        viewer.getBytecodePanel().showClassFile(classInfo, null, null);
    }

    /**
     * Takes the smallest method line, then walks back while sourceLines[minimum] lacks " class ".
     * Example: if minimum is 12 and index 3 is the first index at or below 12 whose text holds "
     * class ", the result is 3. Methods without a line (-1) are ignored. If no method has a line,
     * MAX_VALUE is returned, and scrollToLine ignores it.
     */
    private int findClassLine(ClassFile classInfo) {
        MethodInfo[] methods = classInfo.getMethods();
        int minimum = Integer.MAX_VALUE;
        for (int i = 0; i < methods.length; i++) {
            int lineNumber = findMethodLine(methods[i]);
            if (lineNumber < 0) {
                continue;
            }
            minimum = Math.min(lineNumber, minimum);
        }

        String[] sourceLines = viewer.getSourceLines();
        if (minimum < Integer.MAX_VALUE && minimum < sourceLines.length) {
            // walk back to the class declaration
            while (minimum > 0 && sourceLines[minimum].indexOf(" class ") <= -1) {
                minimum--;
            }
        }

        return minimum;
    }

    /**
     * Returns a 1-based line near the method header, or -1 when the method has no source name, no
     * code, no line table, or its line falls outside the loaded source.
     */
    private int findMethodLine(MethodInfo methodInfo) {

        // Stays empty if the name cannot be read, so the constructor branch below is not taken.
        String methodName = "";
        try {
            methodName = methodInfo.getName();
        } catch (InvalidByteCodeException err2) {
            err2.printStackTrace();
        }

        // The name as written in the source text: the class name for constructors and "static" for
        // static initializers.
        String sourceMethodName = getMethodName(methodInfo);
        if (sourceMethodName == null) {
            return -1;
        }

        CodeAttribute codeAttribute = (CodeAttribute)methodInfo.findAttribute(CodeAttribute.class);
        if (codeAttribute == null) {
            return -1;
        }
        LineNumberTableAttribute lineNumberTableAttribute = 
            (LineNumberTableAttribute)codeAttribute.findAttribute(LineNumberTableAttribute.class);
        if (lineNumberTableAttribute == null) {
            return -1;
        }

        LineNumberTableEntry[] entries = lineNumberTableAttribute.getLineNumberTable();
        String[] sourceLines = viewer.getSourceLines();

        int lineNumber = Integer.MAX_VALUE;
        // A constructor uses its first line-table entry directly and skips the walk-back below.
        if (methodName.equals("<init>") && entries.length > 0) {
            lineNumber = entries[0].getLineNumber();
        }
        else {
            for (int i = 0; i < entries.length; i++) {
                lineNumber = Math.min(lineNumber, entries[i].getLineNumber());
            }

            if (lineNumber < sourceLines.length) {
                // walk back to the opening brace, then to the line with the method name
                while (lineNumber > 0 && sourceLines[lineNumber - 1].indexOf('{') <= -1) {
                    lineNumber--;
                }
                while (lineNumber > 0 && sourceLines[lineNumber - 1].indexOf(sourceMethodName) <= -1) {
                    lineNumber--;
                }
            }
        }

        // A line at or past the end of the source gives -1, including MAX_VALUE when a
        // non-constructor has an empty line table.
        return lineNumber < sourceLines.length ? lineNumber : -1;
    }

    /**
     * Searches depth first for the node whose ClassFile is the frame's own object. With a method
     * name, it selects the first direct method child whose name matches and whose descriptor
     * starts with the given one, so "(I)" matches "(I)V". If nothing matches, the selection stays
     * empty.
     */
    private void selectNode(String methodName, String descriptor) {

        TreeModel model = elementBox.getTreeModel();
        ClassFile classFile = viewer.getClassFile();

        ClassTreeNode classNode = null;
        Enumeration enumeration = ((DefaultMutableTreeNode)model.getRoot()).depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            Object object = enumeration.nextElement();
            if (object instanceof ClassTreeNode && ((ClassTreeNode)object).getClassFile() == classFile) {
                classNode = (ClassTreeNode)object;
                break;
            }
        }
        if (classNode == null) {
            return;
        }

        if (methodName == null) {
            showClassSource(classFile);
            elementBox.selectNode(classNode);
        }
        else {
            int count = classNode.getChildCount();
            for (int i = 0; i < count; i++) {
                TreeNode child = classNode.getChildAt(i);
                if (!(child instanceof MethodTreeNode)) {
                    continue;
                }
                MethodTreeNode methodNode = (MethodTreeNode)child;
                if (methodNode.getMethodName().equals(methodName) &&
                    methodNode.getDescriptor().startsWith(descriptor)) {
                    elementBox.selectNode((MethodTreeNode)child);
                    break;
                }
            }
        }

        // Focus moves to the combo box even when no method matched.
        elementBox.requestFocus();
    }

    /**
     * Maps JVM special names to what the source text shows: "<init>" becomes the frame's class
     * name and "<clinit>" becomes "static". findMethodLine uses the result for its text search.
     * Returns null when the name cannot be read.
     */
    private String getMethodName(MethodInfo methodInfo) {

        String methodName;
        try {
            methodName = methodInfo.getName();
        } catch (InvalidByteCodeException e1) {
            return null;
        }
        if (methodName.equals("<init>")) {
            methodName = viewer.getClassName();
        }
        else if (methodName.equals("<clinit>")) {
            methodName = "static";
        }

        return methodName;
    }

    /**
     * A selected node is turned into its path from the root. A method leaf's parent on that path
     * is taken as its class node, which holds because addMethods appends methods directly under
     * class nodes. The show button is enabled exactly when something is selected.
     */
    private void showSelected() {

        Object path = elementBox.getSelectedItem();
        if (path instanceof DefaultMutableTreeNode) {
            path = new TreePath(((DefaultMutableTreeNode)path).getPath());
        }
        if (path != null) {
            TreePath treePath = (TreePath)path;
            Object leafItem = treePath.getLastPathComponent();
            if (leafItem instanceof MethodTreeNode) {
                ClassTreeNode classNode = (ClassTreeNode)treePath.getParentPath().getLastPathComponent();
                MethodInfo methodComponent = ((MethodTreeNode)leafItem).getMethodInfo();
                showMethod(classNode.getClassFile(), methodComponent);
            }
            else if (leafItem instanceof ClassTreeNode) {
                showClassSource(((ClassTreeNode)leafItem).getClassFile());
            }
            showButton.setEnabled(true);
        }
        else {
            showButton.setEnabled(false);
        }
    }
}
