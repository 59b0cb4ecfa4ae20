/*
 * Shows and edits a list of MethodSignature entries, each holding a class, method and signature,
 * for a host reached through MethodListOwner. New entries come from four search-menu paths: a
 * class from the host's class path, a class or JAR file picked from disk, a class seen in the
 * running session's call tree, or manual entry. Each of these paths ends in addInterception, which
 * rejects duplicates, adds the entry and marks the host dirty. Chooser dialogs are created on
 * first use and reused. advancedMode decides whether the method choosers and the edit dialog allow
 * the * wildcard.
 */
package com.zendeno.frontend.methodselect;

import com.zendeno.core.primitives.LongKeyedMap;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.heap.ReferenceList;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.TypedRef;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionViewPanel;
import com.zendeno.frontend.export.views.TreeDataSource;
import com.zendeno.frontend.export.views.selection.ProfiledClassesDialog;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.zendeno.model.FilterSettings;
import com.zendeno.interception.hook.MethodSignature;
import com.sylanex.gui.classpath.ClassChooserDialog;
import com.sylanex.gui.classpath.ClassFileEntry;
import com.sylanex.gui.classpath.ClassPath;
import com.sylanex.gui.classpath.ClassPathEntry;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.gui.widgets.ClassPathChoice;
import com.sylanex.widgets.ComponentBoxes;
import com.welneria.framework.gui.YesNo;
import com.sylanex.gui.widgets.ExtensionFileFilter;
import com.welneria.framework.gui.KeyBindings;
import com.sylanex.gui.widgets.LineStyle;
import com.sylanex.gui.widgets.SearchListPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class MethodListPanel extends SearchListPanel<MethodSignature> implements TreeDataSource.Provider {
	private static final KeyStroke editShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);

	private static final Icon editIcon = GuiHelper.loadIcon("edit_16.png");
	private static final Icon resetIcon = GuiHelper.loadIcon("reset_filters_16.png");

	/**
	 * These are sentinels returned by selectMethod and selectProfiledMethod when the user picks
	 * all methods. Callers compare them by identity and then add the class with method * and an
	 * empty signature.
	 */
	private static final MethodInfo wildcardMethod = new MethodInfo();
	private static final ClassInfo wildcardEntry = new ClassInfo();

	/**
	 * Orders methods by name, then by descriptor, so overloads sit together. If jclasslib throws,
	 * the pair compares as equal.
	 */
	private static final Comparator<? super MethodInfo> methodInfoComparator = new Comparator<MethodInfo>() {
		@Override
		public int compare(MethodInfo methodInfo1, MethodInfo methodInfo2) {
			try {
				int result = methodInfo1.getName().compareTo(methodInfo2.getName());
				if (result == 0) {
					result = methodInfo1.getDescriptor().compareTo(methodInfo2.getDescriptor());
				}
				return result;
			} catch (InvalidByteCodeException e) {
				return 0;
			}
		}
	};

	/**
	 * This comparator also sets identity for the TreeSet in selectProfiledMethod. Two entries with
	 * the same method name and signature count as one, so repeats from several call nodes collapse
	 * into a single entry.
	 */
	private static final Comparator<? super ClassInfo> searchEntryComparator = new Comparator<ClassInfo>() {
		@Override
		public int compare(ClassInfo searchEntry1, ClassInfo searchEntry2) {
			int result = searchEntry1.getMethodName().compareTo(searchEntry2.getMethodName());
			if (result == 0) {
				result = searchEntry1.getMethodSignature().compareTo(searchEntry2.getMethodSignature());
			}
			return result;
		}
	};

	/**
	 * Static, so it is shared by all panels. It holds the folder of the last accepted file choice,
	 * and file choosers created later start there.
	 */
	private static String lastDirectory = "";

	/**
	 * Separate dialogs keep their own titles, one for the configured class path and one for a
	 * picked JAR.
	 */
	private ClassChooserDialog configuredClassChooser;
	private ClassChooserDialog jarClassChooser;
	private LineStyle fileChooser;
	private ProfiledClassesDialog profiledClassesDialog;
	private MethodChooser methodChooser;
	private MethodChooserDialog searchResultChooser;
	private EditMethodDialog editMethodDialog;

	private JPopupMenu searchMenu;
	private JMenuItem configuredSearchItem;
	private JMenuItem otherFileSearchItem;
	private JMenuItem profiledSearchItem;
	private JMenuItem manualEntryItem;
	private JMenuItem editItem;
	private JButton resetButton;

	private MethodListOwner host;
	private boolean editable;
	private boolean advancedMode;
	/**
	 * When null, the reset button is left out of the toolbar and resetConfiguration does nothing.
	 */
	private ResetCallback resetCallback;

	public MethodListPanel(MethodListOwner host) {
		this(host, true, false, null);
	}

	public MethodListPanel(MethodListOwner host, boolean editable, boolean advancedMode, ResetCallback resetCallback) {
		// The host must also be a Component, because it is cast to one for the base panel.
		super((Component) host);
		this.host = host;
		this.editable = editable;
		this.advancedMode = advancedMode;
		this.resetCallback = resetCallback;

		initialize();
	}

	@Override
	protected boolean allowsFiltering() {
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Dispatches by identity of the event source. Sources not created here go to the base
		// panel's handler.
		if (source == configuredSearchItem) {
			searchConfiguredClassPath();
		} else if (source == otherFileSearchItem) {
			searchOtherJarOrClassFiles();
		} else if (source == profiledSearchItem) {
			searchProfiledClasses();
		} else if (source == manualEntryItem) {
			enterManually();
		} else if (source == editItem) {
			editSelected();
		} else if (source == resetButton) {
			resetConfiguration();
		} else {
			super.actionPerformed(e);
		}
	}

	@Override
	protected boolean isEditable() {
		return editable;
	}

	@Override
	protected void updateContent() {
		loadEntries();
	}

	@Override
	public ReferenceList getCallTree() {
		// These provider methods back the profiled classes dialog, which is given this panel as
		// its data source. Each reads the host's current session.
		return getSession().getMainPanel2().getLeftSet();
	}

	@Override
	public ReferenceList getSiteTree() {
		return getSession().getMainPanel2().getRightSet();
	}

	@Override
	public LongKeyedMap<CallNodeData> getNodeIdMap() {
		return getSession().getMainPanel2().getNodeIdMap();
	}

	@Override
	public boolean hasMethodInfo() {
		return getSession().getSessionController().hasMethodInfo();
	}

	@Override
	protected ListCellRenderer createListCellRenderer() {
		return new DefaultMethodCellRenderer();
	}

	@Override
	protected String getItemLabel(boolean pluralForm) {
		return pluralForm ? "methods" : "method";
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		searchMenu = new JPopupMenu();
		configuredSearchItem = new JMenuItem("Search in Configured Class Path");
		searchMenu.add(configuredSearchItem);
		otherFileSearchItem = new JMenuItem("Search in Other JAR or Class Files");
		searchMenu.add(otherFileSearchItem);
		profiledSearchItem = new JMenuItem("Search in Profiled Classes");
		searchMenu.add(profiledSearchItem);
		manualEntryItem = new JMenuItem("Enter Manually (Advanced)");
		searchMenu.add(manualEntryItem);

		editItem = new JMenuItem("Edit (Advanced)", editIcon);
		editItem.setAccelerator(editShortcut);

		resetButton = new JButton(resetIcon);
		resetButton.setName("reset");
		resetButton.setToolTipText("Reset to default");
		ButtonIcons.configure(resetButton);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		configuredSearchItem.addActionListener(this);
		otherFileSearchItem.addActionListener(this);
		profiledSearchItem.addActionListener(this);
		manualEntryItem.addActionListener(this);
		editItem.addActionListener(this);
		resetButton.addActionListener(this);
	}

	@Override
	protected Box createToolBar() {
		// resetButton is placed only when a reset callback exists. The vertical glue separates the
		// search group from the count label and help button.
		return ComponentBoxes.createBox(new Component[] {
			getSearchButton(), getFilterField(), resetCallback != null ? resetButton : null,
			Box.createVerticalGlue(),
			getCountLabel(), getHelpButton()
		}, 0);
	}

	@Override
	protected void installShortcuts() {
		super.installShortcuts();

		// The key code and modifiers come from editShortcut, so the binding matches the
		// accelerator shown on the edit menu item.
		KeyBindings.bindKeyCode(1, editItem, this, this, editShortcut.getKeyCode(), editShortcut.getModifiers());
	}

	@Override
	protected void showSearchMenu() {
		JButton searchButton = getSearchButton();
		// Opens the menu just below the search button, in its parent's coordinates.
		searchMenu.show(searchButton.getParent(), searchButton.getX(), searchButton.getY() + searchButton.getHeight());
	}

	private void searchConfiguredClassPath() {
		List<String> configuredClassPath = getClassPath();
		// An empty class path offers the file search instead, and this path ends either way.
		if (configuredClassPath.isEmpty()) {
			YesNo result = GuiHelper.showSelection(this,
			        "The classpath of the current session is empty.\n\n"
			        + "Would you like to search in other JAR or class files?",
			        YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE
			);
			if (result.isYes()) searchOtherJarOrClassFiles();
			return;
		}

		// The ClassPath is rebuilt from the host's current names on every call, so class path
		// changes made since the last search take effect.
		ClassPath classPath = FilterSettings.createClassPath(getClassPath());

		// Created once with the host's help id and then reused.
		if (configuredClassChooser == null) {
			configuredClassChooser = ClassChooserDialog.create(host.getParentWindow(),
			        "Classes found in the configured classpath:", false, host.getHelpId());
		}

		ClassFile classFile = chooseClassFile(classPath, configuredClassChooser);
		if (classFile == null) return;

		addMethodFromClass(classFile);
	}

	private void addMethodFromClass(ClassFile classFile) {
		MethodInfo methodInfo = selectMethod(classFile);
		if (methodInfo == null) return;

		try {
			// Class files hold internal names with slashes; for example, java/util/List becomes
			// java.util.List.
			String className = classFile.getThisClassName().replace('/', '.');

			if (methodInfo == wildcardMethod)
				addInterception(className, "*", "");
			else
				addInterception(className, methodInfo.getName(), methodInfo.getDescriptor());
		} catch (InvalidByteCodeException e) {
			GuiHelper.showMessage(this,
			        "Internal error while analyzing the selected method.",
			        JOptionPane.ERROR_MESSAGE
			);
		}
	}

	@Override
	protected void buildContextMenu(MenuBuilder builder) {
		if (editable)
			builder.addItem(editItem, MenuBuilder.PRIORITY_NORMAL);

		builder.addItem(getSortButton(), MenuBuilder.PRIORITY_NORMAL);
		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		builder.addItem(getFilterButton(), MenuBuilder.PRIORITY_NORMAL);
		builder.addItem(getClearButton(), MenuBuilder.PRIORITY_NORMAL);
	}

	/**
	 * Returns null after a cancel or after an error, which is shown to the user first. Picking an
	 * interface shows an error and reopens the same chooser recursively until a class is chosen or
	 * the user cancels.
	 */
	private ClassFile chooseClassFile(ClassPath classPath, ClassChooserDialog classChooser) {
		classChooser.setClassPath(classPath);
		classChooser.setVisible(true);

		final String selectedClass = classChooser.getSelectedClassName();
		if (selectedClass == null)
			return null;

		// The lookup uses the chooser's class path, which was set from the argument above.
		ClassFileEntry classFileEntry = classChooser.getClassPath().findEntry(selectedClass);

		if (classFileEntry == null) {
			GuiHelper.showMessage(this,
			        "Class file for \"" + selectedClass + "\" could not be found.",
			        JOptionPane.ERROR_MESSAGE
			);
			return null;
		}

		ClassFile classFile;
		try {
			classFile = classFileEntry.getClassFile();
		} catch (Exception e) {
			e.printStackTrace();
			GuiHelper.showMessage(this,
			        "Error reading the class file for \"" + selectedClass + "\".",
			        JOptionPane.ERROR_MESSAGE
			);
			return null;
		}

		if (classFile == null) {
			GuiHelper.showMessage(this,
			        "Internal error while reading the class file for \"" + selectedClass + "\".",
			        JOptionPane.ERROR_MESSAGE
			);
			return null;
		}

		// 0x200: ACC_INTERFACE
		if ((classFile.getAccessFlags() & 0x200) != 0) {
			GuiHelper.showMessage(this,
			        "Methods of interfaces cannot be intercepted. Please select a concrete class.",
			        JOptionPane.ERROR_MESSAGE
			);
			return chooseClassFile(classPath, classChooser);
		}

		return classFile;
	}

	private MethodInfo selectMethod(ClassFile classFile) {
		// Abstract methods are left out; the rest are sorted by name and descriptor before they
		// are shown.
		List<MethodInfo> methods = new ArrayList<MethodInfo>();
		for (MethodInfo methodInfo : classFile.getMethods()) {
			// 0x400: ACC_ABSTRACT
			if ((methodInfo.getAccessFlags() & 0x400) != 0)
				continue;

			methods.add(methodInfo);
		}
		Collections.sort(methods, methodInfoComparator);

		// Created on first use and reused. advancedMode, fixed at construction, decides whether
		// the choice of all methods is offered.
		if (methodChooser == null)
			methodChooser = new MethodChooser(host, advancedMode);

		methodChooser.setEntries(methods);
		methodChooser.setVisible(true);
		if (methodChooser.isCancelled())
			return null;

		// Checked before getSelectedMethod, because that choice is returned as the shared
		// wildcardMethod sentinel.
		if (methodChooser.isAllSelected())
			return wildcardMethod;

		MethodInfo selectedEntry = methodChooser.getSelectedMethod();

		// 0x100: ACC_NATIVE
		if ((selectedEntry.getAccessFlags() & 0x100) != 0) {
			GuiHelper.showMessage(this,
			        "Note: The selected method is native. Intercepting native methods works with Java 6\n"
			        + "and higher only. For lower Java versions, this method will not be intercepted.",
			        JOptionPane.WARNING_MESSAGE
			);
		}
		return selectedEntry;
	}

	private void searchOtherJarOrClassFiles() {
		if (fileChooser == null)
			fileChooser = createFileChooser();

		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;

		File selectedFile = fileChooser.getSelectedFile();
		try {
			// The canonical form lets isOnClassPath compare it with canonical class path entries.
			// If it can't be resolved, the search ends without a message.
			selectedFile = selectedFile.getCanonicalFile();
		} catch (IOException e) {
			return;
		}
		// The folder is remembered only after a file was accepted and resolved.
		lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();

		ClassFile classFile;
		// Anything not ending in .class, ignoring case, is treated as a JAR. A class file is read
		// first because its class name is needed to find its root folder. A JAR is offered for the
		// class path before its chooser opens.
		if (selectedFile.getPath().toLowerCase().endsWith(".class")) {
			classFile = readClassFile(selectedFile);
			if (classFile == null)
				return;

			// Both NO and YES continue; only CANCEL stops the search.
			if (checkClassPathDirectory(selectedFile, classFile) == ClassPathChoice.CANCEL)
				return;
		} else {
			if (checkJarOnClassPath(selectedFile) == ClassPathChoice.CANCEL)
				return;

			classFile = readJarClassFile(selectedFile);
			if (classFile == null)
				return;
		}

		addMethodFromClass(classFile);
	}

	private ClassPathChoice checkClassPathDirectory(File classFile, ClassFile classFileStructure) {
		try {
			String thisClassName = classFileStructure.getThisClassName();
			// Walks up from the file's folder, matching package parts from last to first. For
			// example, /p/out/com/x/A.class named com/x/A matches x, then com, leaving /p/out as
			// the root. A class with no package skips the loop, so the root is the file's own
			// folder. Any mismatch leaves valid false.
			String[] splittedClassName = thisClassName.split("/");
			File directoryPart = classFile.getParentFile();
			boolean valid = true;
			for (int i = splittedClassName.length - 2; i >= 0; i--) {
				String pathElement = splittedClassName[i];
				if (directoryPart.getName().equals(pathElement)) {
					directoryPart = directoryPart.getParentFile();
				} else {
					valid = false;
					break;
				}
			}

			if (valid) {
				List<String> classPath = getClassPath();
				// classPath is the list returned by the host; a YES answer appends the root folder
				// to it.
				if (!isOnClassPath(classPath, directoryPart)) {
					ClassPathChoice answer = GuiHelper.showSelection(this,
					        "<html>Would you like to add the directory<br><br><b>" + directoryPart.getPath() + "</b><br><br>" +
					        "to the classpath of the current session?",
					        ClassPathChoice.YES, ClassPathChoice.CANCEL, JOptionPane.QUESTION_MESSAGE
					);

					if (answer == ClassPathChoice.YES)
						classPath.add(directoryPart.getPath());

					return answer;
				}
			}
		} catch (InvalidByteCodeException e) {
			e.printStackTrace();
		}

		// NO is also returned when the root is already on the class path, when the folders don't
		// match, or when the class name can't be read.
		return ClassPathChoice.NO;
	}

	private ClassPathChoice checkJarOnClassPath(File jarFile) {
		List<String> classPath = getClassPath();
		if (!isOnClassPath(classPath, jarFile)) {
			ClassPathChoice answer = GuiHelper.showSelection(this,
			        "<html>Would you like to add the JAR file<br><br><b>" + jarFile.getPath() + "</b><br><br>" +
			        "to the classpath of the current session?",
			        ClassPathChoice.YES, ClassPathChoice.CANCEL, JOptionPane.QUESTION_MESSAGE
			);

			// On YES, the JAR is appended and the list is handed back to the host through
			// setClassPath.
			if (answer == ClassPathChoice.YES) {
				classPath.add(jarFile.getPath());
				saveClassPath(classPath);
			}
			return answer;
		}
		return ClassPathChoice.NO;
	}

	private boolean isOnClassPath(List<String> classPath, File file) {
		for (String classPathElement : classPath) {
			try {
				// Entries that can't be resolved are skipped. The file must already be canonical
				// for equals to match.
				if (new File(classPathElement).getCanonicalFile().equals(file))
					return true;
			} catch (IOException e) {
				// Does not matter
			}
		}

		return false;
	}

	private LineStyle createFileChooser() {
		LineStyle fileChooser = new LineStyle(lastDirectory);
		fileChooser.setDialogTitle("Choose class file or JAR file");
		fileChooser.addChoosableFileFilter(new ExtensionFileFilter("class", "class files"));
		fileChooser.addChoosableFileFilter(new ExtensionFileFilter("jar", "JAR files"));
		// Set last so the combined filter is the one active when the chooser opens.
		fileChooser.setFileFilter(new ExtensionFileFilter(new String[] { "class", "jar" }, "class files and JAR files"));
		return fileChooser;
	}

	private ClassFile readClassFile(File classFile) {
		try {
			return ClassFileReader.readFromFile(classFile);
		} catch (Exception e) {
			GuiHelper.showMessage(this,
			        "The selected file is not a valid class file.",
			        JOptionPane.ERROR_MESSAGE
			);
			return null;
		}
	}

	private ClassFile readJarClassFile(File jarFile) {
		// A one-entry class path, so the chooser lists only this JAR's classes.
		ClassPath classPath = new ClassPath();
		ClassPathEntry classPathEntry = new ClassPathEntry();
		classPathEntry.setPath(jarFile.getPath());
		classPath.addEntry(classPathEntry);

		if (jarClassChooser == null) {
			jarClassChooser = ClassChooserDialog.create(host.getParentWindow(),
			        "Classes found in the selected JAR archive:", false, host.getHelpId());
		}

		return chooseClassFile(classPath, jarClassChooser);
	}

	private void searchProfiledClasses() {
		MainWindow session = getSession();
		// Profiled data counts as available only with a session whose call tree has at least one
		// child.
		if (session == null) {
			showNoProfiledInfo();
			return;
		}

		ReferenceList callTree = session.getMainPanel2().getLeftSet();
		if (callTree == null || callTree.getChildCount() == 0) {
			showNoProfiledInfo();
			return;
		}

		if (profiledClassesDialog == null)
			profiledClassesDialog = new ProfiledClassesDialog(host.getParentWindow(), this, true);

		profiledClassesDialog.setVisible(true);
		// Only the classes selected in the dialog are passed on to choose a method from.
		if (!profiledClassesDialog.isCancelled())
			addFromProfiledClasses(profiledClassesDialog.getSelection().getClasses());
	}

	private void showNoProfiledInfo() {
		GuiHelper.showMessage(this,
		        "Information about profiled classes is not available.\n\n" +
		        "Please run the session and try again while the profiling session is active.",
		        JOptionPane.WARNING_MESSAGE
		);
	}

	private void addFromProfiledClasses(TypedRef[] classes) {
		ClassInfo searchEntry = selectProfiledMethod(classes);
		if (searchEntry == null)
			return;

		// The class name is resolved from the first selected class through the session's node id
		// map.
		String className = classes[0].getName(getNodeIdMap());
		if (searchEntry == wildcardEntry)
			addInterception(className, "*", "");
		else
			addInterception(className, searchEntry.getMethodName(), searchEntry.getMethodSignature());
	}

	private void addInterception(String className, String methodName, String signature) {
		MethodSignature methodSignature = new MethodSignature();
		methodSignature.setClassName(className);
		methodSignature.setMethodName(methodName);
		methodSignature.setSignature(signature);

		// Duplicates are found with MethodSignature.equals over all current entries. A match shows
		// the host's message and adds nothing.
		if (containsEntry(methodSignature)) {
			GuiHelper.showMessage(this, host.getDuplicateMessage(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The entry is registered, added to the list, and then the host is marked dirty.
		registerEntry(methodSignature);
		addEntry(methodSignature);
		markDirty();
	}

	private boolean containsEntry(MethodSignature methodSignature) {
		for (MethodSignature entry : getEntries()) {
			if (entry.equals(methodSignature))
				return true;
		}
		return false;
	}

	private ClassInfo selectProfiledMethod(TypedRef[] classes) {
		SessionViewPanel sessionViewPanel = getSession().getMainPanel2();
		LongKeyedMap<CallNodeData> nodeIdMap = sessionViewPanel.getNodeIdMap();
		Collection<ClassInfo> methodInfos = sessionViewPanel.getMethodInfos().values();
		SortedSet<ClassInfo> searchEntries = new TreeSet<ClassInfo>(searchEntryComparator);

		for (TypedRef classRef : classes) {
			// Classes without node data are skipped. Method infos whose class name equals the
			// node's class name are gathered, and the loop stops at the first class that yields
			// any, so later selected classes add nothing.
			CallNodeData callNodeData = nodeIdMap.get(classRef.getId());
			if (callNodeData != null) {
				for (ClassInfo searchEntry : methodInfos) {
					if (searchEntry.getCallNodeData().getClassName().equals(callNodeData.getClassName()))
						searchEntries.add(searchEntry);
				}

				if (!searchEntries.isEmpty())
					break;
			}
		}

		if (searchEntries.isEmpty()) {
			GuiHelper.showMessage(this,
			        "Method information for the selected class is not available.\n\n" +
			        "Please try the other search options instead.",
			        JOptionPane.WARNING_MESSAGE
			);
			return null;
		}

		if (searchResultChooser == null) {
			searchResultChooser = new MethodChooserDialog(host, advancedMode);
		}

		searchResultChooser.setEntries(new ArrayList<ClassInfo>(searchEntries));
		searchResultChooser.setVisible(true);

		if (searchResultChooser.isCancelled())
			return null;

		// Uses the same sentinel scheme as selectMethod, this time with wildcardEntry.
		if (searchResultChooser.isAllSelected())
			return wildcardEntry;

		return searchResultChooser.getSelectedMethod();
	}

	private void enterManually() {
		ensureEditDialog();
		// The fields are cleared because the dialog is shared with editSelected and keeps the last
		// values.
		editMethodDialog.setValues("", "", "");
		editMethodDialog.setVisible(true);
		if (editMethodDialog.isCancelled())
			return;

		addInterception(editMethodDialog.getClassName(), editMethodDialog.getMethodName(), editMethodDialog.getSignature());
	}

	private void ensureEditDialog() {
		// One dialog serves both manual entry and editing, with the wildcard allowed per
		// advancedMode.
		if (editMethodDialog == null)
			editMethodDialog = new EditMethodDialog(host, advancedMode);
	}

	private List<String> getClassPath() {
		return host.getNames();
	}

	private void saveClassPath(List<String> classPath) {
		host.setClassPath(classPath);
	}

	private MainWindow getSession() {
		return host.getSessionState();
	}

	private void editSelected() {
		int[] selectedIndexes = getSelectedIndices();
		// Only a single selection can be edited; none or several does nothing.
		if (selectedIndexes.length != 1) return;

		MethodSignature methodSignature = getEntries().get(selectedIndexes[0]);

		ensureEditDialog();
		editMethodDialog.setValues(methodSignature.getClassName(), methodSignature.getMethodName(),
		        methodSignature.getSignature());
		editMethodDialog.setVisible(true);
		if (editMethodDialog.isCancelled()) return;

		// The host is marked dirty only if a trimmed value differs. The entry is updated in place
		// either way and then refreshed in the list.
		if (!methodSignature.getClassName().equals(editMethodDialog.getClassName()) ||
		    !methodSignature.getMethodName().equals(editMethodDialog.getMethodName()) ||
		    !methodSignature.getSignature().equals(editMethodDialog.getSignature())) markDirty();

		methodSignature.setClassName(editMethodDialog.getClassName());
		methodSignature.setMethodName(editMethodDialog.getMethodName());
		methodSignature.setSignature(editMethodDialog.getSignature());
		updateEntry(methodSignature);
	}

	@Override
	public void markDirty() {
		host.setDirty(true);
	}

	private void resetConfiguration() {
		if (resetCallback == null) return;

		// An empty list resets without asking; otherwise only a Yes answer resets and marks the
		// host dirty.
		if (getEntryCount() == 0 || GuiHelper.showSelection(this,
		        "The current methods will be lost when you reset the configuration to its default state.\n\nContinue?",
		        YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE).isYes()) {
			resetCallback.reset();
			markDirty();
		}
	}

	/**
	 * Shows each entry's text form with the method icon.
	 */
	private static class DefaultMethodCellRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			setIcon(CallTreeIcons.CALL_METHOD);
			return this;
		}
	}

	public static interface ResetCallback {
		void reset();
	}
}
