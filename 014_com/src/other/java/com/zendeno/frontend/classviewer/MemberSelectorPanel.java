/*
 * Row made of a "Show:" label, a ClassTreeComboBox of classes and methods, and a button, all
 * driven by a ViewerContext. refresh builds the tree from the context's class file, adding the
 * class named by its ClassLocation when that name differs, plus inner classes recursively and
 * methods that have code. It then selects the current member. Choosing an entry or pressing the
 * button sends a method or class to the class browser. When a class location is set, it also moves
 * the source panel to a line estimated from line-number tables and the source text.
 */
package com.zendeno.frontend.classviewer;

import com.jidesoft.swing.JideButton;
import com.zendeno.frontend.IconLoader;
import com.welneria.framework.util.ClassNames;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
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

public class MemberSelectorPanel extends JPanel implements ActionListener, ItemListener {
	private static final Icon goIcon = IconLoader.loadImage("start_16.png");

	private ViewerContext host;
	private ClassTreeComboBox elementChooser;
	private JideButton showSourceButton;

	public MemberSelectorPanel(ViewerContext host) {
		this.host = host;
		initComponents();
		layoutComponents();
		addListeners();
	}

	private void initComponents() {
		elementChooser = new ClassTreeComboBox();
		elementChooser.setEditable(false);

		showSourceButton = new JideButton(goIcon);
		showSourceButton.setButtonStyle(JideButton.FLAT_STYLE);
		// updateSelection enables the button once something is selected and disables it again when
		// the selection is empty.
		showSourceButton.setEnabled(false);
		showSourceButton.setToolTipText("Show the selected element in the source viewer");
	}

	private void layoutComponents() {
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		add(new JLabel("Show: "), BorderLayout.WEST);
		add(elementChooser, BorderLayout.CENTER);
		add(showSourceButton, BorderLayout.EAST);
	}

	private void addListeners() {
		elementChooser.addItemListener(this);
		showSourceButton.addActionListener(this);
	}

	public void itemStateChanged(ItemEvent e) {
		// Only SELECTED events act. A selection change that also fires DESELECTED for the old item
		// is therefore handled once.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			updateSelection();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == showSourceButton) {
			updateSelection();
		}
	}

	public void clearSelection() {
		// A root with no children leaves the chooser with nothing to show.
		elementChooser.setTreeModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		elementChooser.setSelectedItem(null);
	}

	public void refresh(String currentMethodName, String currentMethodSignature) {
		ClassFile classFile = host.getClassFile();
		ClassFile classFileFromJar = null;

		if (classFile == null) {
			clearSelection();
		} else {
			DefaultMutableTreeNode parent = new DefaultMutableTreeNode();

			ClassLocation classLocation = host.getClassLocation();

			// Holds the dot-separated qualified name built from the location's package and class
			// name.
			String simpleClassName = null;

			if (classLocation != null) {
				simpleClassName = ClassNames.getQualifiedName(classLocation.getPackageName(), classLocation.getClassName());
			}

			try {
				// The location's class is loaded separately only when its name differs from the
				// host class's name. For example, location "a.b.Outer" against host
				// "a/b/Outer$Inner", read as "a.b.Outer$Inner", loads Outer so it becomes the top
				// node.
				if (classLocation != null && !simpleClassName.equals(classFile.getThisClassName().replace('/', '.'))) {
					classFileFromJar = ClassLocation
							.loadClassFile(classLocation.getPackageName(), classLocation.getClassName(), classLocation.getClassPath(), host.getSearchPath(),
									host.getClassFileCache());
				}

				List<String> addedClasses = new ArrayList<String>();

				if (classFileFromJar != null) {
					host.setClassName(classFileFromJar.getThisClassName().replace('/', '.'));
					addClassNode(classFileFromJar, parent, addedClasses);
				}

				// addedClasses holds slash-form names. If the host class, such as
				// "a/b/Outer$Inner", was already added as an inner class of the loaded one, it is
				// not added a second time at top level.
				if (classFileFromJar == null || !addedClasses.contains(classFile.getThisClassName())) {
					addClassNode(classFile, parent, addedClasses);
				}
			} catch (InvalidByteCodeException e) {
				// A parse error stops the building, but the nodes added so far are still placed
				// into the model below.
				e.printStackTrace();
			}

			DefaultTreeModel treeModel = new DefaultTreeModel(parent);
			elementChooser.setTreeModel(treeModel);
			// selectNode searches the chooser's current model, so it must run after setTreeModel.
			// updateSelection then pushes the selected entry to the viewers.
			selectNode(currentMethodName, currentMethodSignature);
			updateSelection();
		}

	}

	/**
	 * Inner classes are added before methods, so nested class nodes come first under their parent.
	 * The recursion through addInnerClasses reaches any depth.
	 */
	private void addClassNode(ClassFile classFile, DefaultMutableTreeNode parent, List<String> addedClasses)
			throws InvalidByteCodeException {
		ClassNode classNode = new ClassNode(classFile);
		parent.add(classNode);
		addInnerClasses(classFile, classNode, addedClasses);
		addMethodNodes(classFile, classNode);
		addedClasses.add(classFile.getThisClassName());
	}

	private void addInnerClasses(ClassFile classFile, ClassNode classNode, List<String> addedClasses)
			throws InvalidByteCodeException {
		InnerClassesAttribute innerClassesAttribute = (InnerClassesAttribute) classFile
				.findAttribute(InnerClassesAttribute.class);
		if (innerClassesAttribute == null) {
			return;
		}

		InnerClassesEntry[] entries = innerClassesAttribute.getClasses();
		String className = classFile.getThisClassName();
		for (InnerClassesEntry entry : entries) {
			int outerClassInfoIndex = entry.getOuterClassInfoIndex();
			// Entries whose outer index is 0, which the class file format uses for local and
			// anonymous classes, are skipped. So are entries whose outer class is some other
			// class, such as this class's own enclosing class.
			if (outerClassInfoIndex != 0 && classFile.getConstantPoolEntryName(outerClassInfoIndex).equals(className)) {
				int innerClassInfoIndex = entry.getInnerClassInfoIndex();
				String innerClassName = classFile.getConstantPoolEntryName(innerClassInfoIndex);

				ClassFile innerClassFile;

				// When the inner class is the host's own class, that same ClassFile object is
				// reused, so selectNode's identity check finds it. Other inner classes are loaded
				// from the host class path without a cache; one that cannot be loaded comes back
				// null and is left out.
				if (innerClassName.equals(host.getClassFile().getThisClassName())) {
					innerClassFile = host.getClassFile();
				} else {
					innerClassName = innerClassName.replace('/', '.');
					innerClassFile = ClassLocation
							.loadClassFile(ClassNames.getPackageName(innerClassName), ClassNames.getSimpleName(innerClassName),
									host.getClassPath(), host.getSearchPath(), null);
				}

				if (innerClassFile != null) {
					addClassNode(innerClassFile, classNode, addedClasses);
				}
			}

		}
	}

	private void addMethodNodes(ClassFile classFile, ClassNode classNode) throws InvalidByteCodeException {
		MethodInfo[] methods = classFile.getMethods();
		ArrayList<MethodNode> methodNodes = new ArrayList<MethodNode>(methods.length);

		for (MethodInfo method : methods) {
			// Only methods with a Code attribute are listed, so abstract and native methods, which
			// have none, are left out.
			if (method.findAttribute(CodeAttribute.class) != null) {
				methodNodes.add(new MethodNode(method));
			}
		}

		// Sorts by display label in plain string order. Because '<' sorts before any letter,
		// "<clinit>" and "<init>" come before ordinary method names.
		Collections.sort(methodNodes);

		for (MethodNode methodNode : methodNodes) {
			classNode.add(methodNode);
		}
	}

	private void showMethodSource(ClassFile classFile, MethodInfo method) {

		try {
			// The browser is updated first. If the name cannot be read, the browser step is
			// skipped, but the source panel still moves.
			host.getClassBrowserPanel().showClass(classFile, method.getName(), method.getDescriptor());
		} catch (InvalidByteCodeException e) {
			e.printStackTrace();
		}

		if (host.getClassLocation() != null) {
			host.getSourcePanel().showLine(findMethodLine(method));
		}
	}

	private void showClassSource(ClassFile classFile) {
		if (host.getClassLocation() != null) {
			host.getSourcePanel().showLine(findClassLine(classFile));
		}
		host.getClassBrowserPanel().showClass(classFile, null, null);
	}

	/**
	 * Takes the smallest line any method reports, ignoring -1 results, then walks up the source
	 * from that index to a line containing " class ", stopping at 0. If no method gives a line,
	 * Integer.MAX_VALUE is returned unchanged.
	 */
	private int findClassLine(ClassFile classFile) {
		MethodInfo[] methods = classFile.getMethods();
		int firstLine = Integer.MAX_VALUE;
		for (MethodInfo method : methods) {
			int methodLine = findMethodLine(method);
			if (methodLine >= 0) {
				firstLine = Math.min(methodLine, firstLine);
			}
		}

		String[] sourceLines = host.getSourceLines();

		if (firstLine < Integer.MAX_VALUE) {
			if (firstLine < sourceLines.length) {
				while (firstLine > 0) {
					if (sourceLines[firstLine].contains(" class ")) {
						break;
					}
					firstLine--;
				}
			}
		}

		return firstLine;
	}

	private int findMethodLine(MethodInfo method) {
		String methodName = "";
		try {
			methodName = method.getName();
		} catch (InvalidByteCodeException e) {
			e.printStackTrace();
		}
		String lookupName = getLookupName(method);
		if (lookupName == null) {
			return -1;
		}
		CodeAttribute codeAttribute = (CodeAttribute) method.findAttribute(CodeAttribute.class);
		if (codeAttribute == null) {
			return -1;
		}
		LineNumberTableAttribute lineNumberTableAttribute = (LineNumberTableAttribute) codeAttribute
				.findAttribute(LineNumberTableAttribute.class);
		if (lineNumberTableAttribute == null) {
			return -1;
		}
		LineNumberTableEntry[] lineNumberTable = lineNumberTableAttribute.getLineNumberTable();
		String[] sourceLines = host.getSourceLines();
		int firstLine = Integer.MAX_VALUE;

		if (methodName.equals("<init>") && lineNumberTable.length > 0) {
			firstLine = lineNumberTable[0].getLineNumber();
		} else {
			for (LineNumberTableEntry lineNumberTableEntry : lineNumberTable) {
				firstLine = Math.min(firstLine, lineNumberTableEntry.getLineNumber());
			}

			if (firstLine < sourceLines.length) {
				while (firstLine > 0) {
					if (sourceLines[firstLine - 1].indexOf('{') > -1) {
						break;
					}
					firstLine--;
				}
				while (firstLine > 0) {
					if (sourceLines[firstLine - 1].contains(lookupName)) {
						break;
					}
					firstLine--;
				}
			}

		}
		if (firstLine >= sourceLines.length) {
			return -1;
		}
		return firstLine;
	}

	/**
	 * Searches the new model, depth first, for the node holding the host's very ClassFile object;
	 * if none is found, nothing happens. With no method name it shows and selects the class.
	 * Otherwise it selects the first method child with that name whose descriptor starts with the
	 * given signature, so "(I)" matches "(I)V".
	 */
	private void selectNode(String currentMethodName, String currentMethodSignature) {
		TreeModel treeModel = elementChooser.getTreeModel();
		ClassFile classFile = host.getClassFile();
		ClassNode classNode = null;
		for (Enumeration enumeration = ((DefaultMutableTreeNode) treeModel.getRoot()).depthFirstEnumeration();
				enumeration
						.hasMoreElements();) {
			Object object = enumeration.nextElement();
			if (object instanceof ClassNode && ((ClassNode) object).getClassFile() == classFile) {
				classNode = (ClassNode) object;
				break;
			}
		}

		if (classNode == null) {
			return;
		}

		if (currentMethodName == null) {
			showClassSource(classFile);
			elementChooser.selectNode(classNode);
		} else {
			int childCount = classNode.getChildCount();
			for (int i = 0; i < childCount; i++) {
				TreeNode node = classNode.getChildAt(i);
				if (node instanceof MethodNode) {
					MethodNode methodNode = (MethodNode) node;
					if (methodNode.getName().equals(currentMethodName)
							&& methodNode.getDescriptor().startsWith(currentMethodSignature)) {
						elementChooser.selectNode((MethodNode) node);
						break;
					}
				}
			}
		}
		elementChooser.requestFocus();
	}

	/**
	 * Maps a method to the text searched for in the source: constructors to the host's simple
	 * class name, static initializers to "static", and other methods to their own name. Returns
	 * null when the name cannot be read.
	 */
	private String getLookupName(MethodInfo methodInfo) {
		String lookupName;
		try {
			lookupName = methodInfo.getName();
		} catch (InvalidByteCodeException e) {
			return null;
		}
		if (lookupName.equals("<init>")) {
			lookupName = host.getSimpleClassName();
		} else if (lookupName.equals("<clinit>")) {
			lookupName = "static";
		}
		return lookupName;
	}

	private void updateSelection() {
		// The item may be a node or a TreePath, so it is normalized to a path. For a method, the
		// parent path's last node is cast to ClassNode, which holds because addMethodNodes
		// attaches methods directly under their class node.
		Object selectedComponent = elementChooser.getSelectedItem();
		if (selectedComponent instanceof DefaultMutableTreeNode) {
			selectedComponent = new TreePath(((DefaultMutableTreeNode) selectedComponent).getPath());
		}

		if (selectedComponent != null) {
			TreePath treePath = (TreePath) selectedComponent;
			Object selectedTreeComponent = treePath.getLastPathComponent();
			if (selectedTreeComponent instanceof MethodNode) {
				ClassNode classNode = (ClassNode) treePath.getParentPath().getLastPathComponent();
				MethodInfo methodInfo = ((MethodNode) selectedTreeComponent).getMethodInfo();
				showMethodSource(classNode.getClassFile(), methodInfo);
			} else if (selectedTreeComponent instanceof ClassNode) {
				showClassSource(((ClassNode) selectedTreeComponent).getClassFile());
			}
			showSourceButton.setEnabled(true);
		} else {
			showSourceButton.setEnabled(false);
		}
	}
}
