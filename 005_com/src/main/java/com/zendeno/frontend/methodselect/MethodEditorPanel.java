/*
 * An editable list of method specs with four ways to add an entry: search the session class path,
 * pick a class or JAR file from disk, browse the classes of a running profiling session, or type
 * one in manually. Each route narrows down to a class and a method, then addMethodEntry builds a
 * spec with createEntry and addEntry rejects duplicates. The class path, the frontend and the
 * modified flag are all read from or written to the MethodEditorHost. Dialogs and choosers are
 * created on first use and reused, and a wildcard pick comes back as an identity-compared sentinel
 * that becomes method name "*" with an empty signature.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.classpath.ClassEntry;
import com.welneria.framework.classpath.ClassSelectionDialog;
import com.welneria.framework.classpath.CompositeClasspath;
import com.welneria.framework.classpath.JarClasspathEntry;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ConfirmChoice2;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.tables.EditListPanel;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.snapshot.MethodsOfClassData;
import com.zendeno.core.snapshot.MethodsOfClassData.LiveMethod;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.scripteditor.actions.EditAdvancedAction;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.SessionConfig2;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.AccessFlag;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public abstract class MethodEditorPanel<T extends MethodSpec> extends EditListPanel<T> implements ClassPathSource {
    /**
     * Component names given to the popup menu items in populateMenu, one per way of adding a
     * method.
     */
    public static final String CLASS_PATH = "classPath";
    public static final String JAR = "jar";
    public static final String PROFILED_CLASSES = "profiledClasses";
    public static final String MANUAL = "manual";
	private static final Icon RESET_ICON = Dialogs.loadIcon("reset_filters_16.png");

	// Sentinels returned by the choosers when the wildcard "*" is selected
	private static final MethodInfo WILDCARD_INFO = new MethodInfo(new ClassFile());
	private static final MethodDescriptor2 WILDCARD_ENTRY = new MethodDescriptor2();
	private static final LiveMethod WILDCARD_LIVE_METHOD = new LiveMethod();
	
	/**
	 * Orders methods by name, then by descriptor. For example "apply" sorts before "run", and two
	 * "run" methods put "()V" before "(I)V". If either name or descriptor can't be read, the pair
	 * counts as equal so the sort still completes.
	 */
	private static final Comparator<? super MethodInfo> METHOD_COMPARATOR = (left, right) -> {
		try {
			int diff = left.getName().compareTo(right.getName());
			if (diff == 0) {
				diff = left.getDescriptor().compareTo(right.getDescriptor());
			}
			return diff;
		} catch (InvalidByteCodeException e) {
			return 0;
		}
	};
	
	/**
	 * This is the ordering of the TreeSet in chooseFromSearchResults, so descriptors with the same
	 * name and signature collapse into one entry.
	 */
	private static final Comparator<? super MethodDescriptor2> ENTRY_COMPARATOR = 
		Comparator.comparing(MethodDescriptor2::getMethodName).thenComparing(MethodDescriptor2::getMethodSignature);

	private static final Comparator<? super LiveMethod> LIVE_METHOD_COMPARATOR = 
		Comparator.comparing(LiveMethod::getName).thenComparing(LiveMethod::getSignature);
	
	/**
	 * Static, so all panels share it. It holds the parent directory of the last file picked and is
	 * used as the start directory of the next file chooser.
	 */
	private static File lastDirectory;
	
	/**
	 * Each of these dialog and chooser fields starts null and is created on first use, then reused
	 * for later searches.
	 */
	private ClassSelectionDialog classPathDialog;
	private ClassSelectionDialog jarDialog;
	private com.zendeno.frontend.views.common.classselect.ClassSelectionDialog profiledClassesDialog;
	private MethodInfoSelectionList methodInfoChooser;
	private DescriptionSelectionList methodEntryChooser;
	private SignatureSelectionList classMethodChooser;
	private MethodEditDialog manualEntryDialog;
	private EditAdvancedAction searchActions;
	private MethodEditorHost host;
	/**
	 * addable decides whether the search action appears in populateActions. multiSelect is handed
	 * to every chooser and to the manual dialog when they are created.
	 */
	private boolean addable;
	private boolean multiSelect;
	/**
	 * When null, no reset button is added and confirmReset does nothing.
	 */
	private ResetListener resetListener;

	protected MethodEditorPanel(MethodEditorHost host, Component dialogOwner, boolean addable,
			boolean multiSelect, ResetListener resetListener) {
		super(dialogOwner);
		this.host = host;
		this.addable = addable;
		this.multiSelect = multiSelect;
		this.resetListener = resetListener;
		
		initialize();
	}
	
	public MethodEditorHost getEditorHost() {
		return host;
	}

	protected abstract T createEntry();

	@Override
	protected boolean isSortable() {
		return false;
	}

	@Override
	protected boolean isAddable() {
		return addable;
	}

	@Override
	protected TableCellRenderer createCellRenderer() {
		return new MethodCellRenderer();
	}

	@Override
	protected String getAddActionLabel() {
		return FrontendMessages.getMessage("add.method.action");
	}

	@Override
	protected String getAddDescription() {
		return FrontendMessages.getMessage("add.method.description");
	}
	
	@Override
	protected String getDeleteConfirmation(int ct) {
		return FrontendMessages.getMessage("delete.methods.alert", Integer.valueOf(ct));
	}

    protected boolean supportsLiveSearch() {
        return false;
    }

	@Override
	protected void createActions() {
		super.createActions();
		// searchActions is assigned only here. registerKeyBindings, populateActions and
		// refreshState use it without a null check.
		searchActions = new EditAdvancedAction(this);
	}

	@Override
	protected void populateToolBar(ToolBarBuilder toolbar) {
		super.populateToolBar(toolbar);
		
		// The reset button exists only when a ResetListener was given, and its click goes through
		// the confirmation in confirmReset.
		if (resetListener != null) {
			JButton action = new JButton(RESET_ICON);
			action.setName("reset");
			action.setToolTipText(FrontendMessages.getMessage("reset.default.description"));
			ToolbarAction.applyStandardSize(action);
			action.addActionListener(e -> confirmReset());
			toolbar.appendButton(action, ToolBarBuilder.PRIORITY_LOW);
		}
	}

	@Override
	protected void registerKeyBindings() {
		super.registerKeyBindings();
		
		// The search action's key bindings work whenever focus is anywhere inside this panel.
		KeyBindings.register(
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, 
			searchActions
		);
	}

	@Override
	protected boolean isEditable() {
		return true;
	}

    @Override
    protected void populateMenu(JPopupMenu menu) {
        super.populateMenu(menu);

        addMenuItem(menu, FrontendMessages.getMessage("search.in.class.path.menu"), e -> searchClassPath(), CLASS_PATH);
        addMenuItem(menu, FrontendMessages.getMessage("search.in.jar.menu"), e -> searchFileSystem(), JAR);
        addMenuItem(menu, FrontendMessages.getMessage("search.in.profiled.classes.menu"), e -> searchProfiledClasses(), PROFILED_CLASSES);
        addMenuItem(menu, FrontendMessages.getMessage("enter.manually.menu"), e -> addManually(), MANUAL);
    }

    private void addMenuItem(JPopupMenu menu, String label, ActionListener listener, String componentName) {
        JMenuItem item = menu.add(label);
        item.setName(componentName);
        item.addActionListener(listener);
    }

    private void searchClassPath() {
    	// With an empty session class path, the user is offered the file-system search instead.
    	// Either way the method returns without opening the class-path dialog.
    	if (getClassPathEntries().isEmpty()) {
    		ConfirmChoice3 choice = Dialogs.showEnumDialog(
    			this, FrontendMessages.getMessage("add.classpath.entries.alert"), 
    			FrontendMessages.getText("add.classpath.entries.message", 
    				"The classpath of the current session is empty.\n\nWould you like to search in other JAR or class files?"),
    			ConfirmChoice3.YES, ConfirmChoice3.NO, JOptionPane.QUESTION_MESSAGE
    		);
    		if (choice.isAffirmative()) {
    			searchFileSystem();
    		}
    		return;
    	}
    	
    	// The class path is rebuilt from the current entries on every search, so entries added
    	// since the last search are included.
    	CompositeClasspath classpath = SessionConfig2.toClasspath(getClassPathEntries());

    	if (classPathDialog == null) {
    		classPathDialog = new ClassSelectionDialog(
    			BaseFrame.getActiveWindow(), FrontendMessages.getMessage("classes.found.in.classpath.label"), false, null
    		);
    	}

        // A null result means the user cancelled or the class could not be read; chooseClassFile
        // has already shown any error.
        ClassFile classFile = chooseClassFile(classpath, classPathDialog);
        if (classFile == null) {
            return;
        }
        addFromClassFile(classFile);
    }

    private void addFromClassFile(ClassFile classFile) {
        MethodInfo methodInfo = chooseMethod(classFile);
        if (methodInfo == null) {
            return;
        }

        try {
            // Class file names use '/' as the separator and are turned into dotted form, for
            // example "com/a/B" becomes "com.a.B".
            String className = classFile.getThisClassName().replace('/', '.');
            if (methodInfo == WILDCARD_INFO) {
            	addMethodEntry(className, "*", "");
            } else {
            	addMethodEntry(className, methodInfo.getName(), methodInfo.getDescriptor());
            }
        } catch (InvalidByteCodeException ex) {
            Dialogs.showMessage(this, FrontendMessages.getMessage("internal.error.analyzing.method.alert"), null, JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
	protected void populateActions(MenuBuilder menuBuilder) {
		// The search action is listed only when entries may be added. Add, remove and clear are
		// always listed.
		if (addable) {
			menuBuilder.addAction(searchActions, MenuBuilder.PRIORITY_MEDIUM);
		}
		menuBuilder.addAction(getAddAction(), MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(getRemoveAction(), MenuBuilder.PRIORITY_MEDIUM);
		menuBuilder.addAction(getClearAction(), MenuBuilder.PRIORITY_MEDIUM);
	}

	@Override
	protected void refreshState() {
		super.refreshState();
		
		// The search action is enabled exactly when the list can be edited.
		searchActions.setEnabled(canEdit());
	}
 
    /**
     * Shows the dialog, looks up the chosen class name and reads its class file. Each failure
     * shows an error and returns null. Interfaces are rejected and the same dialog is shown again
     * recursively, until a non-interface class is picked or the user cancels.
     */
    private ClassFile chooseClassFile(CompositeClasspath classpath, ClassSelectionDialog dialog) {
    	dialog.setClasspath(classpath);
    	dialog.setVisible(true);
        
        // A null class name means nothing was chosen.
        String className = dialog.getCredentials();
        if (className == null) {
            return null;
        }

        ClassEntry entry = dialog.getClasspath().findClass(className);
        if (entry == null) {
            Dialogs.showMessage(this, FrontendMessages.getMessage("class.file.for.0.not.found", new Object[] {className}), null, JOptionPane.ERROR_MESSAGE);
            return null;
        }

        ClassFile classFile;
        try {
            classFile = entry.read();
        } catch (Exception e) {
            e.printStackTrace();
            Dialogs.showMessage(this, FrontendMessages.getMessage("error.reading.class.file.for.0", new Object[] {className}), null, JOptionPane.ERROR_MESSAGE);
            return null;
        }

        if (classFile == null) {
            Dialogs.showMessage(this, FrontendMessages.getMessage("internal.error.reading.class.file.for.0", new Object[] {className}), null, JOptionPane.ERROR_MESSAGE);
            return null;
        }

        int accessFlags = classFile.getAccessFlags();
        if (AccessFlag.INTERFACE.isSet(accessFlags)) {
            Dialogs.showMessage(this, FrontendMessages.getMessage("methods.of.interfaces.not.intercepted.alert"), null, JOptionPane.ERROR_MESSAGE);
            // The recursion reuses the same class path and dialog, so the user picks again from
            // the same list.
            return chooseClassFile(classpath, dialog);
        }

        return classFile;
    }

    private MethodInfo chooseMethod(ClassFile classFile) {
        // Abstract methods have no body and are left out. The rest are sorted by name and
        // descriptor before being shown.
        List<MethodInfo> methods = new ArrayList<>();
        for (MethodInfo o : classFile.getMethods()) {
            int accessFlags = o.getAccessFlags();
            if (!AccessFlag.ABSTRACT.isSet(accessFlags)) {
            	methods.add(o);
            }
        }
        methods.sort(METHOD_COMPARATOR);
        
        if (methodInfoChooser == null) {
        	methodInfoChooser = new MethodInfoSelectionList(multiSelect);
        }
        methodInfoChooser.setItems(methods);
        methodInfoChooser.setVisible(true);
        if (methodInfoChooser.isCancelled()) {
        	return null;
        }
        
        // The wildcard is checked before getSelectedItem so that the caller receives the
        // WILDCARD_INFO sentinel instead of a real method.
        if (methodInfoChooser.isWildcardSelected()) {
			return WILDCARD_INFO;
        }

        MethodInfo methodInfo = methodInfoChooser.getSelectedItem();
        int accessFlags = methodInfo.getAccessFlags();
        // A native method is still returned; the user only gets a warning.
        if (AccessFlag.NATIVE.isSet(accessFlags)) {
            Dialogs.showMessage(this, FrontendMessages.getMessage("native.method.selected.alert"), FrontendMessages.getText("native.method.selected.message",
            	"Note: The selected method is native. Intercepting native methods works with Java 6\n" +
            	"and higher only. For lower Java versions, this method will not be intercepted."
            ), JOptionPane.WARNING_MESSAGE);
        }
        
        return methodInfo;
    }
    
    private void searchFileSystem() {
		FileChooser dialog = FileChooser.create().parent(this).currentDirectory(lastDirectory)
			.title(FrontendMessages.getMessage("choose.class.file.or.jar.title"))
    		.addFileFilter(new MultiFileFilter(new String[] {"class", "jar"}, FrontendMessages.getMessage("file.type.class.files.and.jar.files")))
    		.addFileFilter(new MultiFileFilter("class", FrontendMessages.getMessage("file.type.class.files")))
    		.addFileFilter(new MultiFileFilter("jar", FrontendMessages.getMessage("file.type.jar.files")));

		if (!dialog.select()) {
			return;
		}
		File file = dialog.getSelectedFile();
		
		try {
			// The file is made canonical so that isOnClassPath can compare it with the canonical
			// class-path entries. If the path can't be resolved, the search ends silently.
			file = file.getCanonicalFile();
		} catch (IOException e1) {
			return;
		}

		lastDirectory = file.getParentFile();
		// The extension test ignores case, and any file that does not end in ".class" is handled
		// as a JAR.
		boolean isClassFile = file.getPath().toLowerCase().endsWith(".class");
		ClassFile classFile;
		if (isClassFile) {
			classFile = readClassFile(file);
			if (classFile == null) {
				return;
			}

			// Only CANCEL stops here. YES and NO both go on to the method chooser, so a class can
			// be used without adding it to the class path.
			ConfirmChoice2 choice = confirmClassPathDirectory(file, classFile);
			if (choice == ConfirmChoice2.CANCEL) {
				return;
			}
		} else {
			ConfirmChoice2 choice = confirmJarOnClassPath(file);
			if (choice == ConfirmChoice2.CANCEL) {
				return;
			}
			classFile = chooseClassFromJar(file);
			if (classFile == null) {
				return;
			}
		}
		
		addFromClassFile(classFile);
	}

	private ConfirmChoice2 confirmClassPathDirectory(File file, ClassFile classFile) {
		try {
			String className = classFile.getThisClassName();
			// Walks up the parent directories, matching package segments from the innermost one.
			// For "com/a/B" in /x/com/a/B.class, parts is [com, a, B]: i=1 matches "a" and moves
			// to /x/com, then i=0 matches "com" and moves to /x, which becomes the class-path
			// root.
			String[] parts = className.split("/");
			File directory = file.getParentFile();
			// The class path root is found only if the parent directories match the package
			boolean ok = true;
			for (int i = parts.length-2; i >= 0 ; i--) {
				String part = parts[i];
				if (!directory.getName().equals(part)) {
					ok = false;
					break;
				}
				directory = directory.getParentFile();
			}
			// If any segment does not match, the user is not asked and NO is returned.
			if (ok) {
				List<String> classPathEntries = getClassPathEntries();
				if (!isOnClassPath(classPathEntries, directory)) {
					ConfirmChoice2 choice = Dialogs.showEnumDialog(this,
						FrontendMessages.getMessage("confirm.classpath.addition.alert"), FrontendMessages.buildText("confirm.classpath.addition.directory.message", 
							"Would you like to add the directory\n\n{0}\n\nto the classpath of the current session?"
					).format(directory.getPath()), ConfirmChoice2.YES, ConfirmChoice2.CANCEL, JOptionPane.QUESTION_MESSAGE);
					if (choice == ConfirmChoice2.YES) {
						classPathEntries.add(directory.getPath());
					}
					return choice;
				}
			}
		} catch (InvalidByteCodeException e) {
			e.printStackTrace();
		}
		return ConfirmChoice2.NO;
	}

	private ConfirmChoice2 confirmJarOnClassPath(File file) {
		List<String> classPathEntries = getClassPathEntries();
		// A JAR that is already on the class path is not offered again, and NO is returned.
		if (!isOnClassPath(classPathEntries, file)) {
			ConfirmChoice2 choice = Dialogs.showEnumDialog(this, 
				FrontendMessages.getMessage("confirm.classpath.addition.alert"), 
				FrontendMessages.buildText("confirm.classpath.addition.jar.message", 
					"Would you like to add the JAR file\n\n{0}\n\nto the classpath of the current session?"
				).format(file.getPath()), ConfirmChoice2.YES, ConfirmChoice2.CANCEL, JOptionPane.QUESTION_MESSAGE);
			if (choice == ConfirmChoice2.YES) {
				classPathEntries.add(file.getPath());
				// The extended list is written back through the host.
				setClassPathEntries(classPathEntries);
			}
			return choice;
		}
		return ConfirmChoice2.NO;
	}

	private boolean isOnClassPath(List<String> classPathEntries, File file) {
		for (String entry : classPathEntries) {
			try {
				// Each entry is made canonical so that relative or differently spelled paths still
				// match the canonical file. An entry that fails to resolve is skipped.
				File classPathFile = new File(entry).getCanonicalFile();
				if (classPathFile.equals(file)) {
					return true;
				}
			} catch (IOException exc) {
				continue;
			}
		}
		return false;
	}

	private ClassFile readClassFile(File file) {
		try {
			return ClassFileReader.readFromFile(file);
		} catch (Exception e2) {
			Dialogs.showMessage(this, FrontendMessages.getMessage("not.valid.class.file.alert"), null, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	private ClassFile chooseClassFromJar(File file) {
		// A temporary class path holding only this JAR is built for jarDialog. The session class
		// path is not touched here.
		CompositeClasspath classpath = new CompositeClasspath();
		JarClasspathEntry entry = new JarClasspathEntry();
		entry.setDirectory(file.getPath());
		classpath.addEntry(entry);
		 
		if (jarDialog == null) {
			jarDialog = new ClassSelectionDialog(
				BaseFrame.getActiveWindow(), FrontendMessages.getMessage("classes.found.in.jar.label"), false, null
			);
		}
		return chooseClassFile(classpath, jarDialog);
	}

	private void searchProfiledClasses() {
		FrontendContext frontend = getProfilingSession();
		if (frontend == null) {
			showNoSessionAlert();
			return;
		}
		
		SessionPanel hiddenSessionPanel = frontend.getSessionPanel();
		// The predicate accepts any class, so null means the session panel has no class
		// information at all. That case shows the same alert as having no session.
		ClassInfo classInfo = hiddenSessionPanel.findClass(classInfo2 -> true);
		if (classInfo == null) {
			showNoSessionAlert();
			return;
		}
		
		if (profiledClassesDialog == null) {
			SessionPanel sessionPanel = getProfilingSession().getSessionPanel();
			// The recording flag is captured when the dialog is first built; later searches reuse
			// that dialog.
			profiledClassesDialog = new com.zendeno.frontend.views.common.classselect.ClassSelectionDialog(
				BaseFrame.getActiveWindow(), sessionPanel, sessionPanel.isRecording(), false, false, false
			);
		}
		profiledClassesDialog.setVisible(true);

		if (!profiledClassesDialog.isCancelled()) {
            EventBus eventBus = frontend.getEventBus();
            ClassOrArrayKey[] classOrArrayKeys = profiledClassesDialog.getCredentials().getKeys();
            
            // The live search is used only when the subclass enables supportsLiveSearch, the event
            // bus is attached and not detached, and at least one key was chosen. Only the first
            // key's class is queried. Every other case falls back to the session's recorded method
            // descriptors.
            if (supportsLiveSearch() && eventBus != null && eventBus.isAttached() && !eventBus.isDetached() && classOrArrayKeys != null && classOrArrayKeys.length > 0) {
                addMethodsFromLiveClass(eventBus, classOrArrayKeys[0].getName(frontend.getSessionPanel()));
            }
            else {
                addFromSearchResults(classOrArrayKeys);
            }
		}
	}

	private void showNoSessionAlert() {
		Dialogs.showMessage(this, FrontendMessages.getMessage("profiling.session.not.running.alert"), FrontendMessages.getText("profiling.session.not.running.message",
				"Information about profiled classes is not available.\n\nPlease run the session and try again while the profiling session is active."), JOptionPane.WARNING_MESSAGE);
	}

     private void addMethodsFromLiveClass(EventBus eventBus, String className) {
		// A null result, a class that was not found, a class with no methods, or one with no
		// non-abstract methods each show their own warning and add nothing.
		MethodsOfClassData methodsOfClassData = eventBus.fetchMethods(className);
		if (methodsOfClassData == null) {
			Dialogs.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("no.methods.found.alert"), FrontendMessages.getText("no.methods.found.live.message",
				"Could not fetch methods from live connection.\n\nPlease try the other search options instead."), JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!methodsOfClassData.isFound()) {
			Dialogs.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("no.methods.found.alert"), FrontendMessages.getText("no.methods.found.initialized.message",
				"Class not fully initialized or already collected. Please try the other search options instead."), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (methodsOfClassData.getMethods().isEmpty()) {
			Dialogs.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("no.methods.found.alert"), FrontendMessages.getText("no.methods.found.in.class.message",
				"No methods found in selected class.\n\nPlease run the session and try again while the profiling session is active."), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (methodsOfClassData.getNonAbstractMethods().isEmpty()) {
			Dialogs.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("no.suitable.methods.found.alert"), FrontendMessages.getText("no.suitable.methods.found.message",
				"No methods found in selected class that are not abstract or native.\n\nOnly methods with regular implementations can be instrumented."), JOptionPane.WARNING_MESSAGE);
			return;
		}
	
		LiveMethod method = chooseLiveMethod(methodsOfClassData);
		if (method == null) {
			return;
		}
		
		if (method == WILDCARD_LIVE_METHOD) {
            addMethodEntry(className, "*", "");
		} else {
            addMethodEntry(className, method.getName(), method.getSignature());
		}
	}

	private LiveMethod chooseLiveMethod(MethodsOfClassData methodsOfClassData) {
		if (classMethodChooser == null) {
			classMethodChooser = new SignatureSelectionList(multiSelect);
		}
		// The methods are copied into a new list so that sorting does not reorder the list held by
		// methodsOfClassData.
		ArrayList<LiveMethod> methods = new ArrayList<>(methodsOfClassData.getNonAbstractMethods());
		methods.sort(LIVE_METHOD_COMPARATOR);
		classMethodChooser.setItems(methods);
		classMethodChooser.setVisible(true);
		// chooseItem receives the sentinel to return when the wildcard is picked; a null return is
		// treated as cancel by the caller.
		return classMethodChooser.chooseItem(WILDCARD_LIVE_METHOD);
	}

	private void addFromSearchResults(ClassOrArrayKey[] classOrArrayKeys) {
		MethodDescriptor2 entry = chooseFromSearchResults(classOrArrayKeys);
		if (entry == null) {
			return;
		}
		
		// The class name is always taken from the first key.
		String className = classOrArrayKeys[0].getName(getProfilingSession().getSessionPanel());
		if (entry == WILDCARD_ENTRY) {
            addMethodEntry(className, "*", "");
		} else {
            addMethodEntry(className, entry.getMethodName(), entry.getMethodSignature());
		}
	}
	
	/**
	 * Every way of adding a method ends here. The class name goes through normalizePath, and
	 * addEntry then applies the duplicate check.
	 */
	private void addMethodEntry(String className, String methodName, String signature) {
		T methodSpec = createEntry();
        methodSpec.normalizePath(className);
        methodSpec.setMethodName(methodName);
        methodSpec.setSignature(signature);
        addEntry(methodSpec);
	}
    
	public boolean addEntry(T methodSpec) {
		// Duplicates are found with MethodSpec.equals in a linear scan. A duplicate shows the
		// host's message, leaves the list unchanged and returns false.
		if (containsEntry(methodSpec)) {
			Dialogs.showMessage(this, host.getDuplicateMessage(), null, JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// The new spec is inserted and selected, then modified() marks the host as changed.
		insertItem(methodSpec);
		selectItem(methodSpec);
		
		modified();

		return true;
	}

	public boolean containsEntry(T methodSpec) {
		return findEntry(methodSpec) != null;
	}

	public T findEntry(T methodSpec) {
		for (MethodSpec anEntry : getItems()) {
			if (anEntry.equals(methodSpec)) {
				return (T) anEntry;
			}
		}
		return null;
	}

	private MethodDescriptor2 chooseFromSearchResults(ClassOrArrayKey[] keys) {
		SessionPanel hiddenSessionPanel = getProfilingSession().getSessionPanel();
		SortedSet<MethodDescriptor2> descs = new TreeSet<>(ENTRY_COMPARATOR);
		// Keys are scanned in order, and the first key whose class yields any descriptors stops
		// the loop. For example, with keys [A, B] where A has no descriptors and B has three,
		// descs ends up with B's three. Keys without a class description are skipped.
		for (ClassOrArrayKey curKey : keys) {
            int classId = curKey.getClassId();
            ClassInfo classDesc = hiddenSessionPanel.getClassDesc(classId);
            if (classDesc != null) {
                // forEachMethodDesc visits every method descriptor in the session. Only those
                // whose class name equals this key's class name are kept.
                hiddenSessionPanel.forEachMethodDesc(entry -> {
    				ClassInfo classRef = entry.getClassRef();
    				if (classRef != null && classRef.getClassName().equals(classDesc.getClassName())) {
    					descs.add(entry);
    				}
    			});
                
            	if (!descs.isEmpty()) {
            		break;
            	}
            }
		}
		// When no key produced descriptors, the user is warned and null is returned, so nothing is
		// added.
		if (descs.isEmpty()) {
			Dialogs.showMessage(this, FrontendMessages.getMessage("no.methods.found.alert"), FrontendMessages.getText("no.method.information.message",
				"Method information for the selected class is not available.\n\nPlease try the other search options instead."), JOptionPane.WARNING_MESSAGE);
			return null;
		}

		if (methodEntryChooser == null) {
			methodEntryChooser = new DescriptionSelectionList(multiSelect);
		}
		methodEntryChooser.setItems(new ArrayList<>(descs));
		methodEntryChooser.setVisible(true);
		MethodDescriptor2 entry = methodEntryChooser.chooseItem(WILDCARD_ENTRY);
		return entry;
	}
	
	private void addManually() {
		ensureManualDialog();
		// The fields are cleared so that a new entry starts empty.
		manualEntryDialog.setValues("", "", "");
        manualEntryDialog.setVisible(true);

		if (manualEntryDialog.isCancelled()) {
			return;
		}

        // In this dialog getCredentials returns the class name.
        addMethodEntry(manualEntryDialog.getCredentials(), manualEntryDialog.getMethodName(), manualEntryDialog.getSignature());
	}

	private void ensureManualDialog() {
		if (manualEntryDialog == null) {
			manualEntryDialog = new MethodEditDialog(multiSelect);
		}
	}

	@Override
	public List<String> getClassPathEntries() {
		return host.getClassPathEntries();
	}
	
	@Override
	public void setClassPathEntries(List<String> classPathEntries) {
		host.setClassPathEntries(classPathEntries);
	}
	
	private FrontendContext getProfilingSession() {
		return host.getFrontend();
	}

	/**
	 * Editing works only when exactly one row is selected; any other selection does nothing.
	 */
	public void editSelectedEntry() {
		int[] selectedIndices = getSelectedIndices();
		if (selectedIndices.length != 1) {
			return;
		}
		
		MethodSpec entry = getItems().get(selectedIndices[0]);
		ensureManualDialog();
		manualEntryDialog.setValues(entry.getClassName(), entry.getMethodName(), entry.getSignature());
		manualEntryDialog.setVisible(true);
		if (manualEntryDialog.isCancelled()) {
			return;
		}
		
		// The host is marked modified only if a field changed. The spec is still updated in place
		// either way, without the duplicate check that addEntry applies, and refreshItems2 then
		// redraws the list.
		if (!entry.getClassName().equals(manualEntryDialog.getCredentials()) || 
			!entry.getMethodName().equals(manualEntryDialog.getMethodName()) ||
			!entry.getSignature().equals(manualEntryDialog.getSignature())) {
				modified();
		}
		
		entry.normalizePath(manualEntryDialog.getCredentials());
		entry.setMethodName(manualEntryDialog.getMethodName());
		entry.setSignature(manualEntryDialog.getSignature());
		refreshItems2();
	}
	
	@Override
	public void modified() {
		host.setModified(true);
	}

	/**
	 * Draws each row as a MethodSpec with an icon chosen by getEntryIcon, which subclasses can
	 * override, and makes each row 4 pixels taller than the base renderer.
	 */
	protected static class MethodCellRenderer extends SearchCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			MethodSpec entry = (MethodSpec) value;
			setIcon(getEntryIcon(entry));
			
			return this;
		}

		protected Icon getEntryIcon(MethodSpec entry) {
			return NodeIcons.methodIcon;
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			size.height += 4;
			return size;
		}
	}

	public interface ResetListener {
		void resetMethods();
	}

	private void confirmReset() {
		if (resetListener != null) {
			boolean reset;
			// An empty list is reset without asking, since nothing would be lost.
			if (getItemCount() == 0) {
				reset = true;
			} else {
				ConfirmChoice3 choice = Dialogs.showEnumDialog(
					this, Messages2.getString("confirm.reset.alert"), 
					FrontendMessages.getText("current,methods.lost.for.reset.message",
						"The current methods will be lost when you reset the configuration to its default state.\n\nContinue?"),
					ConfirmChoice3.YES, ConfirmChoice3.NO, JOptionPane.QUESTION_MESSAGE
				);
				reset = choice.isAffirmative();
			}
			if (reset) {
				// The listener restores the default methods, and the host is then marked as
				// modified.
				resetListener.resetMethods();
				modified();
			}
		}
	}
	
}
