/*
 * Provides a list editor of method entries, each a class name, method name and signature, with
 * four ways to add one: browse the session class path, pick a class or JAR file, pick from classes
 * seen in a running profiling session (optionally through a live connection) or type it in
 * manually. Each search path picks a class, then a method from it, and ends in addEntry, which
 * builds a T through newEntry and passes it to addUnique, which refuses duplicates by equals. A
 * method name of "*" with an empty signature stands for all methods of the class. Class path reads
 * and writes, the profiling session and change notifications all go through the
 * SessionConfigHolder given to the constructor. Selection dialogs are created on first use and
 * reused afterwards.
 */
package com.zendeno.frontend.methodselection;

import com.welneria.framework.classfinder.ClassChooserDialog;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.classfinder.ClassEntry;
import com.welneria.framework.classfinder.ClassFinder;
import com.welneria.framework.classfinder.ClassSource;
import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.buttons.ButtonPanel;
import com.welneria.framework.gui.buttons.ToolbarPanel;
import com.welneria.framework.gui.editor.list.ListEditorPanel;
import com.welneria.framework.gui.table.IconTableCellRenderer;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.backend.ClassPathProvider;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.config.Config;
import com.zendeno.core.config.methods.LiveClassMethods;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.HeapNode2;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.util.collections.longs.LongKeyMap;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.settings.view.methodselection.actions.SearchMenuAction;
import com.zendeno.frontend.tree.legend.IconProvider;
import com.zendeno.frontend.tree.selection.ClassSelectionDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.AccessFlag;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public abstract class MethodActionBase<T extends Config> extends ListEditorPanel<T> implements ClassPathProvider {
    
    /**
     * These four names are set as component names on the matching popup menu items in
     * addPopupItems.
     */
    public static final String SOURCE_CLASSPATH = "classPath";
    public static final String SOURCE_JAR = "jar";
    public static final String SOURCE_PROFILED = "profiledClasses";
    public static final String SOURCE_MANUAL = "manual";

    private static final Icon RESET_ICON = FrontendUtil.loadImage("reset_filters_16.png");

    // Markers returned by the selection dialogs when all methods of a class are chosen
    private static final MethodInfo EMPTY_METHOD = new MethodInfo(new ClassFile());
    /**
     * The markers are compared by identity (==) against what the dialogs return, so they must stay
     * distinct instances that no real method entry can equal by reference.
     */
    private static final FrameRef EMPTY_METHOD_ENTRY = new FrameRef();
    private static final LiveClassMethods.MethodEntry EMPTY_LIVE_ENTRY = new LiveClassMethods.MethodEntry();
    /**
     * Orders by method name, then descriptor, so overloads sit together; if either value cannot be
     * read, the pair is treated as equal rather than aborting the sort.
     */
    private static final Comparator<? super MethodInfo> METHOD_INFO_ORDER = (o1, o2) -> {
        try {
            int i1 = o1.getName().compareTo(o2.getName());
            if (i1 == 0) {
                i1 = o1.getDescriptor().compareTo(o2.getDescriptor());
            }
            return i1;
        } catch (InvalidByteCodeException e) {
            return 0;
        }
    };
    /**
     * Also serves as the TreeSet comparator in chooseProfiledMethod, so two FrameRefs with the
     * same name and signature count as one there.
     */
    private static final Comparator<? super FrameRef> METHOD_ENTRY_ORDER = Comparator.comparing(FrameRef::getMethodName)
        .thenComparing(FrameRef::getMethodSignature);
    private static final Comparator<? super LiveClassMethods.MethodEntry> LIVE_ENTRY_ORDER =
            Comparator.comparing(LiveClassMethods.MethodEntry::getName).thenComparing(LiveClassMethods.MethodEntry::getSignature);

    /**
     * Static, so the directory last chosen in searchJarOrClass is shared by every instance and
     * reopened next time.
     */
    private static File lastDirectory;
    private ClassChooserDialog classFileDialog;
    private ClassChooserDialog jarFileDialog;
    private ClassSelectionDialog profiledClassesDialog;
    private MethodInfoSelector methodDialog;
    private DescriptionSelector profiledMethodDialog;
    private MethodSignatureSelector liveMethodDialog;
    private MethodEditDialog manualEntryDialog;
    private SearchMenuAction searchMenuAction;
    
    private SessionConfigHolder session;
    /**
     * Controls both isSearchAllowed and whether the search action appears among the content
     * buttons.
     */
    private boolean allowClassSearch;
    /**
     * Passed unchanged to every method selection dialog and to the manual entry dialog when they
     * are created.
     */
    private boolean showDetails;
    /**
     * When null, no reset button is added and onResetClicked does nothing.
     */
    private ResetListener resetListener;

    protected MethodActionBase(SessionConfigHolder session, Component parent, boolean allowClassSearch, boolean showDetails, ResetListener resetListener) {
        super(parent);
        this.session = session;
        this.allowClassSearch = allowClassSearch;
        this.showDetails = showDetails;
        this.resetListener = resetListener;
        initialize();
    }
    
    public SessionConfigHolder getSession() {
        return session;
    }

    /**
     * Called once per added entry; addEntry fills in class, method and signature, so the returned
     * object must be fresh and mutable.
     */
    protected abstract T newEntry();

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    protected boolean isSearchAllowed() {
        return allowClassSearch;
    }

    @Override
    protected TableCellRenderer getTableCellRenderer() {
        return new EntityCellRenderer();
    }

    @Override
    protected String getAddActionText() {
        return FrontendMessages.getMessage("add.method.action");
    }

    @Override
    protected String getAddDescription() {
        return FrontendMessages.getMessage("add.method.description");
    }

    @Override
    protected String getDeleteMessage(int count) {
        return FrontendMessages.getMessage("delete.methods.alert", count);
    }
    
    /**
     * Subclasses returning true send profiled-class searches to the live method fetch when a
     * connected session allows it.
     */
    protected boolean usesLiveSource() {
        return false;
    }

    @Override
    protected void initActions() {
        super.initActions();

        searchMenuAction = new SearchMenuAction(this);
    }

    @Override
    protected void addToolbarButtons(ToolbarPanel toolbarPanel) {
        super.addToolbarButtons(toolbarPanel);
        // The reset button exists only when a listener was supplied; it is placed in the toolbar's
        // trailing group.
        if (resetListener != null) {
            JButton resetButton = new JButton(RESET_ICON);
            resetButton.setName("reset");
            resetButton.setToolTipText(FrontendMessages.getMessage("reset.default.description"));
            ToolbarAction.applyCompactStyle(resetButton);
            resetButton.addActionListener(e -> onResetClicked());
            toolbarPanel.addButton(resetButton, ToolbarPanel.TRAILING_GROUP);
        }
    }

    @Override
    protected void registerActions() {
        super.registerActions();
        KeyBindings.bindAction(1, this, searchMenuAction);
    }

    @Override
    protected boolean isSearchable() {
        return true;
    }

    @Override
    protected void addPopupItems(JPopupMenu menu) {
        super.addPopupItems(menu);
        // Each item gets one of the SOURCE_ constants as its component name, and each handler is
        // one of the four add paths.
        addMenuItem(menu, FrontendMessages.getMessage("search.in.class.path.menu"), e -> searchClassPath(), SOURCE_CLASSPATH);
        addMenuItem(menu, FrontendMessages.getMessage("search.in.jar.menu"), e -> searchJarOrClass(), SOURCE_JAR);
        addMenuItem(menu, FrontendMessages.getMessage("search.in.profiled.classes.menu"), e -> searchProfiledClasses(), SOURCE_PROFILED);
        addMenuItem(menu, FrontendMessages.getMessage("enter.manually.menu"), e -> enterManually(), SOURCE_MANUAL);
    }

    private void addMenuItem(JPopupMenu menu, String text, ActionListener actionListener, String name) {
        JMenuItem menuItem = menu.add(text);
        menuItem.setName(name);
        menuItem.addActionListener(actionListener);
    }

    private void searchClassPath() {
        // With an empty class path nothing can be searched, so the user is offered the file-based
        // search instead; either way this search ends here.
        if (getClassPath().isEmpty()) {
            if (FrontendUi.showConfirmDialog(this, FrontendMessages.getMessage("add.classpath.entries.alert"),
                FrontendMessages.getText("add.classpath.entries.message",
                    "The classpath of the current session is empty.\n\nWould you like to search in other JAR or class files?"),
                DialogButtons.YES, DialogButtons.NO, 3).isConfirmed()) {
                searchJarOrClass();
            }
            return;
        }
        // The finder is rebuilt from the current class path on every call, so entries added since
        // the last search are included, while the dialog itself is reused.
        ClassFinder finder = SessionConfig.createClassFinder(getClassPath());
        if (classFileDialog == null) {
            classFileDialog = new ClassChooserDialog(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("classes.found.in.classpath.label"), false, null);
        }
        ClassFile classFile = selectClassFromDialog(finder, classFileDialog);
        if (classFile == null) {
            return;
        }
        addMethodFromClass(classFile);
    }

    /**
     * Shared end of the class path and file searches: asks for a method, then adds it.
     */
    private void addMethodFromClass(ClassFile classFile) {
        MethodInfo methodInfo = selectMethod(classFile);
        if (methodInfo == null) {
            return;
        }
        try {
            // Turns the internal class name into dotted form, for example "com/foo/Bar" becomes
            // "com.foo.Bar".
            String className = classFile.getThisClassName().replace('/', '.');
            // The "select all" marker becomes the wildcard entry ("*" with an empty signature).
            if (methodInfo == EMPTY_METHOD) {
                addEntry(className, "*", "");
            } else {
                addEntry(className, methodInfo.getName(), methodInfo.getDescriptor());
            }
        } catch (InvalidByteCodeException e) {
            // Reading the class or method name failed, so no entry is added.
            DialogUtil.showMessage(this, FrontendMessages.getMessage("internal.error.analyzing.method.alert"), null, 0);
        }
    }

    @Override
    protected void addContentButtons(ButtonPanel panel) {
        // Search comes first, and only when class search is allowed; add, edit and remove are
        // always present.
        if (allowClassSearch) {
            panel.addAction(searchMenuAction, ButtonPanel.MAIN_GROUP);
        }
        panel.addAction(getAddAction(), ButtonPanel.MAIN_GROUP);
        panel.addSeparator(ButtonPanel.MAIN_GROUP);
        panel.addAction(getEditAction(), ButtonPanel.MAIN_GROUP);
        panel.addAction(getRemoveAction(), ButtonPanel.MAIN_GROUP);
    }

    @Override
    protected void updateEnabled() {
        super.updateEnabled();
        // The search action is enabled and disabled together with editing.
        searchMenuAction.setEnabled(isEditingEnabled());
    }

    /**
     * Shows the class chooser and reads the chosen class file; a null return means cancelled or
     * failed, and every failure shows its own message first.
     */
    private ClassFile selectClassFromDialog(ClassFinder finder, ClassChooserDialog dialog) {
        dialog.setClassFinder(finder);
        dialog.setVisible(true);
        String selectedClassName = dialog.getSelectedClassName();
        if (selectedClassName == null) {
            return null;
        }
        // Looks the name up through the finder installed on the dialog, which is the one set just
        // above.
        ClassEntry classEntry = dialog.getClassFinder().findClass(selectedClassName);
        if (classEntry == null) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("class.file.for.0.not.found", selectedClassName), null, 0);
            return null;
        }
        ClassFile classFile;
        try {
            classFile = classEntry.readClassFile();
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtil.showMessage(this, FrontendMessages.getMessage("error.reading.class.file.for.0", selectedClassName), null, 0);
            return null;
        }
        // A null class file without an exception gets its own, separate message.
        if (classFile == null) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("internal.error.reading.class.file.for.0", selectedClassName), null, 0);
            return null;
        }
        int accessFlags = classFile.getAccessFlags();
        // Interfaces are rejected and the dialog is reopened by recursion, which repeats until the
        // user picks a non-interface class or cancels.
        if (AccessFlag.INTERFACE.isSet(accessFlags)) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("methods.of.interfaces.not.intercepted.alert"), null, 0);
            return selectClassFromDialog(finder, dialog);
        }
        return classFile;
    }

    /**
     * Returns null on cancel, EMPTY_METHOD when the user chooses all methods, otherwise the chosen
     * method.
     */
    private MethodInfo selectMethod(ClassFile classFile) {
        List<MethodInfo> methodsList = new ArrayList<>();
        for (MethodInfo methodInfo : classFile.getMethods()) {
            int accessFlags = methodInfo.getAccessFlags();
            // Abstract methods are left out because they have no body; if every method is abstract
            // the dialog is still shown with an empty list.
            if (AccessFlag.ABSTRACT.isSet(accessFlags)) {
                continue;
            }
            methodsList.add(methodInfo);
        }
        methodsList.sort(METHOD_INFO_ORDER);

        if (methodDialog == null) {
            methodDialog = new MethodInfoSelector(showDetails);
        }
        methodDialog.setMethods(methodsList);
        methodDialog.setVisible(true);
        if (methodDialog.isCanceled()) {
            return null;
        }
        if (methodDialog.isAllMethodsSelected()) {
            return EMPTY_METHOD;
        }
        MethodInfo result = methodDialog.getSelectedMethod();
        int accessFlags = result.getAccessFlags();
        // Native methods are only warned about and are still returned for adding.
        if (AccessFlag.NATIVE.isSet(accessFlags)) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("native.method.selected.alert"),
                    FrontendMessages.getText("native.method.selected.message",
                            "Note: The selected method is native. Intercepting native methods works with Java 6\nand higher only. For lower Java versions, this method will not be intercepted."),
                    2);
        }
        return result;
    }

    /**
     * Lets the user pick a .class or .jar file, offers to add its location to the session class
     * path, then runs the usual method selection on the chosen class.
     */
    private void searchJarOrClass() {
        FileChooser fileChooser = FileChooser.create()
                .parent(this)
                .currentDirectory(lastDirectory)
                .title(FrontendMessages.getMessage("choose.class.file.or.jar.title"))
                .addFileFilter(new MultiFileFilter(
                    new String[] {"class", "jar"},
                    FrontendMessages.getMessage("file.type.class.files.and.jar.files")))
                .addFileFilter(new MultiFileFilter("class", FrontendMessages.getMessage("file.type.class.files")))
                .addFileFilter(new MultiFileFilter("jar", FrontendMessages.getMessage("file.type.jar.files")));
        if (!fileChooser.select()) {
            return;
        }
        File selectedFile = fileChooser.getSelectedFile();
        File selectedFileCanonical;
        try {
            // Canonical form is needed so isOnClassPath can compare it with canonicalised class
            // path entries; if it cannot be resolved the search is silently dropped.
            selectedFileCanonical = selectedFile.getCanonicalFile();
        } catch (IOException e) {
            return;
        }
        lastDirectory = selectedFileCanonical.getParentFile();
        ClassFile classFile;
        // The check is case-insensitive, and any file not ending in ".class" is treated as a JAR.
        if (selectedFileCanonical.getPath().toLowerCase().endsWith(".class")) {
            classFile = readClassFile(selectedFileCanonical);
            if (classFile == null) {
                return;
            }
            // For a class file the class is read before asking; only CANCEL stops, while YES and
            // NO both go on to method selection.
            if (confirmClassPathAddition(selectedFileCanonical, classFile) == DialogOption.CANCEL) {
                return;
            }
        } else {
            // For a JAR the class path question comes before browsing its classes, and CANCEL ends
            // the search.
            if (confirmJarAddition(selectedFileCanonical) == DialogOption.CANCEL) {
                return;
            }
            classFile = loadClassFromJar(selectedFileCanonical);
            if (classFile == null) {
                return;
            }
        }
        addMethodFromClass(classFile);
    }

    /**
     * Derives the class path root from the package directories around the class file and offers to
     * add it. For class "com/foo/Bar" at /x/com/foo/Bar.class the loop checks "foo" and then "com"
     * against the parent directories and ends at /x. For a class in the default package the loop
     * does not run and the root is the file's own directory. NO is returned, and no question is
     * asked, when the directories do not match the package, when the root is already on the class
     * path or when the class name cannot be read.
     */
    private DialogOption confirmClassPathAddition(File selectedFileCanonical, ClassFile classFile) {
        try {
            String className = classFile.getThisClassName();
            String[] split = className.split("/");
            File classPathDirectory = selectedFileCanonical.getParentFile();
            boolean match = true;
            // walk up the package directories to find the class path root
            for (int i = split.length - 2; i >= 0; i--) {
                String name = split[i];
                if (classPathDirectory.getName().equals(name)) {
                    classPathDirectory = classPathDirectory.getParentFile();
                } else {
                    match = false;
                    break;
                }
            }
            if (match) {
                List<String> classPath = getClassPath();
                if (!isOnClassPath(classPath, classPathDirectory)) {
                    DialogOption option = FrontendUi.showEnumDialog(this, FrontendMessages.getMessage("confirm.classpath.addition.alert"),
                            FrontendMessages.buildText("confirm.classpath.addition.directory.message",
                                    "Would you like to add the directory\n\n{0}\n\nto the classpath of the current session?")
                                            .format(classPathDirectory.getPath()),
                            DialogOption.YES, DialogOption.CANCEL, 3);
                    if (option == DialogOption.YES) {
                        // On YES the directory is appended to the list returned by getClassPath.
                        classPath.add(classPathDirectory.getPath());
                    }
                    // Returns whatever the dialog returned, so the caller only needs to check for
                    // CANCEL.
                    return option;
                }
            }
        } catch (InvalidByteCodeException e) {
            e.printStackTrace();
        }
        return DialogOption.NO;
    }

    private DialogOption confirmJarAddition(File selectedFileCanonical) {
        // Same flow as for a class directory, but the JAR file itself is the entry, and on YES the
        // updated list is handed back through setClassPathEntries.
        List<String> classPath = getClassPath();
        if (!isOnClassPath(classPath, selectedFileCanonical)) {
            DialogOption option = FrontendUi.showEnumDialog(this, FrontendMessages.getMessage("confirm.classpath.addition.alert"),
                    FrontendMessages.buildText("confirm.classpath.addition.jar.message",
                                    "Would you like to add the JAR file\n\n{0}\n\nto the classpath of the current session?")
                            .format(selectedFileCanonical.getPath()),
                    DialogOption.YES, DialogOption.CANCEL, 3);
            if (option == DialogOption.YES) {
                classPath.add(selectedFileCanonical.getPath());
                setClassPathEntries(classPath);
            }
            return option;
        }
        return DialogOption.NO;
    }

    /**
     * Compares canonical files, so different spellings of the same path match; entries that cannot
     * be canonicalised are skipped rather than failing the check.
     */
    private boolean isOnClassPath(List<String> classPath, File selectedFileCanonical) {
        for (String classPathEntry : classPath) {
            try {
                File file = new File(classPathEntry).getCanonicalFile();
                if (file.equals(selectedFileCanonical)) {
                    return true;
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return false;
    }

    private ClassFile readClassFile(File selectedFileCanonical) {
        ClassFile classFile;
        try {
            classFile = ClassFileReader.readFromFile(selectedFileCanonical);
        } catch (Exception e) {
            DialogUtil.showMessage(MethodActionBase.this, FrontendMessages.getMessage("not.valid.class.file.alert"),
                    null, 0);
            return null;
        }
        return classFile;
    }

    /**
     * Each call builds a new finder whose only source is the chosen JAR, then shares the class
     * selection logic, including the interface check, with the class path search.
     */
    private ClassFile loadClassFromJar(File selectedFileCanonical) {
        ClassFinder finder = new ClassFinder();
        ClassSource source = new ClassSource();
        source.setPath(selectedFileCanonical.getPath());
        finder.addSource(source);
        if (jarFileDialog == null) {
            jarFileDialog = new ClassChooserDialog(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("classes.found.in.jar.label"), false, null);
        }
        return selectClassFromDialog(finder, jarFileDialog);
    }

    private void searchProfiledClasses() {
        MainWindow session = getProfilingSession();
        if (session == null) {
            showSessionNotRunning();
            return;
        }
        // An empty class tree is treated like a missing session, because there are no profiled
        // classes to pick from.
        if (session.getFrameContext().getClassTreeRoot().getChildCount() == 0) {
            showSessionNotRunning();
            return;
        }

        if (profiledClassesDialog == null) {
            // Created once with the frame context current at that moment and reused for all later
            // searches.
            profiledClassesDialog = new ClassSelectionDialog(BaseFrame.getActiveWindow(), getProfilingSession().getFrameContext(), false, false, false);
        }
        profiledClassesDialog.setVisible(true);
        if (!profiledClassesDialog.isCanceled()) {
            ProfilingSession profilingSession = session.getActiveSession();
            HeapNode2[] selectedInstances = profiledClassesDialog.getSelectedResult().getClasses();
            // The live route needs usesLiveSource, a connected session that is not opening a
            // snapshot, and at least one selected class; only the first selected class is queried.
            // In every other case the stored profiling data is used instead.
            if (usesLiveSource() && profilingSession != null && profilingSession.isConnected() && !profilingSession.isSnapshotOpening() && selectedInstances != null && selectedInstances.length > 0) {
                String className = selectedInstances[0].getClassName(session.getFrameContext().getClassMap());
                searchLiveMethods(profilingSession, className);
            } else {
                addProfiledMethods(selectedInstances);
            }
        }
    }

    private void showSessionNotRunning() {
        DialogUtil.showMessage(this, FrontendMessages.getMessage("profiling.session.not.running.alert"),
                FrontendMessages.getText("profiling.session.not.running.message",
                        "Information about profiled classes is not available.\n\nPlease run the session and try again while the profiling session is active."),
                2);
    }

    /**
     * Asks the running session for the class's methods, then lets the user choose one of its
     * instrumentable methods.
     */
    private void searchLiveMethods(ProfilingSession profilingSession, String className) {
        // The checks below run in order, and each failure shows its own message and adds nothing:
        // no answer, class not initialised, no methods, then no instrumentable methods.
        LiveClassMethods liveClassMethods = profilingSession.fetchClassMethods(className);
        if (liveClassMethods == null) {
            DialogUtil.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("no.methods.found.alert"),
                    FrontendMessages.getText("no.methods.found.live.message",
                            "Could not fetch methods from live connection.\n\nPlease try the other search options instead."),
                    2);
            return;
        } else if (!liveClassMethods.isInitialized()) {
            DialogUtil.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("no.methods.found.alert"),
                    FrontendMessages.getText("no.methods.found.initialized.message",
                            "Class not fully initialized or already collected. Please try the other search options instead."),
                    2);
            return;
        } else if (liveClassMethods.getMethods().isEmpty()) {
            DialogUtil.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("no.methods.found.alert"),
                    FrontendMessages.getText("no.methods.found.in.class.message",
                            "No methods found in selected class.\n\nPlease run the session and try again while the profiling session is active."),
                    2);
            return;
        } else if (liveClassMethods.getInstrumentableMethods().isEmpty()) {
            DialogUtil.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("no.suitable.methods.found.alert"),
                    FrontendMessages.getText("no.suitable.methods.found.message",
                            "No methods found in selected class that are not abstract or native.\n\nOnly methods with regular implementations can be instrumented."),
                    2);
            return;
        }
        LiveClassMethods.MethodEntry result = chooseLiveMethod(liveClassMethods);
        if (result == null) {
            return;
        }
        if (result == EMPTY_LIVE_ENTRY) {
            addEntry(className, "*", "");
        } else {
            addEntry(className, result.getName(), result.getSignature());
        }
    }

    private LiveClassMethods.MethodEntry chooseLiveMethod(LiveClassMethods liveClassMethods) {
        if (liveMethodDialog == null) {
            liveMethodDialog = new MethodSignatureSelector(showDetails);
        }
        // The methods are copied before sorting, so the list owned by LiveClassMethods keeps its
        // order.
        List<LiveClassMethods.MethodEntry> methodViews = new ArrayList<>(liveClassMethods.getInstrumentableMethods());
        methodViews.sort(LIVE_ENTRY_ORDER);
        liveMethodDialog.setMethods(methodViews);
        liveMethodDialog.setVisible(true);
        // The marker argument is what the dialog hands back when all methods are chosen; the
        // caller treats null as no selection.
        LiveClassMethods.MethodEntry result = liveMethodDialog.getSelectedMethod(EMPTY_LIVE_ENTRY);
        return result;
    }

    private void addProfiledMethods(HeapNode2[] selectedInstances) {
        FrameRef methodDesc = chooseProfiledMethod(selectedInstances);
        if (methodDesc == null) {
            return;
        }
        // The class name always comes from the first selected node, even when the methods were
        // collected from a later one.
        HeapNode2 heapNode = selectedInstances[0];
        FrameContext session = getProfilingSession().getFrameContext();
        String className = heapNode.getClassName(session.getClassMap());
        if (methodDesc == EMPTY_METHOD_ENTRY) {
            addEntry(className, "*", "");
        } else {
            addEntry(className, methodDesc.getMethodName(), methodDesc.getMethodSignature());
        }
    }

    private void addEntry(String className, String methodName, String methodSignature) {
        T entry = newEntry();
        entry.setClassName(className);
        entry.setMethodName(methodName);
        entry.setSignature(methodSignature);
        // addUnique decides whether the entry is kept; a duplicate is only reported to the user.
        addUnique(entry);
    }

    /**
     * Returns false after showing a message titled with the session label when an equal entry
     * already exists; otherwise appends the entry and reports the change through modified().
     */
    public boolean addUnique(T config) {
        if (containsEntry(config)) {
            DialogUtil.showMessage(this, session.getLabel(), null, 2);
            return false;
        }
        addItem(config);
        containsEntry(config);
        modified();
        return true;
    }

    public boolean containsEntry(T config) {
        return findEntry(config) != null;
    }

    /**
     * Linear scan using Config.equals, so what counts as a duplicate is decided by the entry
     * type's equals method.
     */
    public T findEntry(T config) {
        for (Config entry : getItems()) {
            if (entry.equals(config)) {
                return (T) entry;
            }
        }
        return null;
    }

    /**
     * Collects the methods of the first picked class that has a known ClassRecord and at least one
     * registered method, matching by class name. Registered methods without a ClassRecord are
     * skipped.
     */
    private FrameRef chooseProfiledMethod(HeapNode2[] selectedInstances) {
        FrameContext frameContext = getProfilingSession().getFrameContext();
        LongKeyMap classIdToClassMap = frameContext.getClassMap();
        Collection<FrameRef> methodEntries = frameContext.getMethodRegistry().getMethods();
        // Sorted and deduplicated by name and signature, so the dialog lists each method once and
        // in order.
        SortedSet<FrameRef> profiledMethods = new TreeSet<>(METHOD_ENTRY_ORDER);
        for (HeapNode2 profiledClassInstance : selectedInstances) {
            // Selected nodes whose class id is not in the class map are skipped.
            ClassRecord desc = (ClassRecord) classIdToClassMap.get(profiledClassInstance.getClassId());
            if (desc != null) {
                for (FrameRef methodDesc : methodEntries) {
                    ClassRecord methodDescClassDesc = methodDesc.getClassDesc();
                    if (methodDescClassDesc == null) {
                        continue;
                    }
                    // Registered methods are matched to the class by name, not by object identity.
                    if (methodDescClassDesc.getClassName().equals(desc.getClassName())) {
                        profiledMethods.add(methodDesc);
                    }
                }
                // Stops at the first class that yields any method, so later selected classes
                // contribute nothing.
                if (!profiledMethods.isEmpty()) {
                    break;
                }
            }
        }
        if (profiledMethods.isEmpty()) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("no.methods.found.alert"),
                    FrontendMessages.getText("no.method.information.message",
                            "Method information for the selected class is not available.\n\nPlease try the other search options instead."),
                    2);
            return null;
        }

        if (profiledMethodDialog == null) {
            profiledMethodDialog = new DescriptionSelector(showDetails);
        }
        profiledMethodDialog.setMethods(new ArrayList<>(profiledMethods));
        profiledMethodDialog.setVisible(true);
        FrameRef result = profiledMethodDialog.getSelectedMethod(EMPTY_METHOD_ENTRY);
        return result;
    }

    private void enterManually() {
        ensureManualDialog();
        // The dialog is reused, so its fields are cleared before each new entry; a typed "*" is
        // stored as it stands, like any other name.
        manualEntryDialog.setValues("", "", "");
        manualEntryDialog.setVisible(true);
        if (manualEntryDialog.isCanceled()) {
            return;
        }
        addEntry(manualEntryDialog.getClassName(), manualEntryDialog.getMethodName(), manualEntryDialog.getSignature());
    }

    /**
     * One dialog serves both manual entry and editing an existing entry.
     */
    private void ensureManualDialog() {
        if (manualEntryDialog == null) {
            manualEntryDialog = new MethodEditDialog(showDetails);
        }
    }

    @Override
    public List<String> getClassPath() {
        // Reads the class path from the session holder on every call, with no copy kept here.
        return session.getClassPath();
    }

    private void setClassPathEntries(List<String> classPathEntries) {
        session.setClassPath(classPathEntries);
    }

    private MainWindow getProfilingSession() {
        return session.getSession();
    }

    /**
     * Does nothing unless exactly one row is selected, and edits that entry object in place
     * through the manual dialog.
     */
    public void editSelectedEntry() {
        int[] selectedRows = getSelectedIndices();
        if (selectedRows.length != 1) {
            return;
        }

        Config entry = getItems().get(selectedRows[0]);
        ensureManualDialog();
        manualEntryDialog.setValues(entry.getClassName(), entry.getMethodName(), entry.getSignature());
        manualEntryDialog.setVisible(true);
        if (manualEntryDialog.isCanceled()) {
            return;
        }
        // A change is reported only when at least one of the three fields differs; no duplicate
        // check is made on the edited values.
        if (!(entry.getClassName().equals(manualEntryDialog.getClassName()) && entry.getMethodName().equals(manualEntryDialog.getMethodName())
                && entry.getSignature().equals(manualEntryDialog.getSignature()))) {
            modified();
        }
        // The dialog values are written back even when nothing changed, and the table is then
        // refreshed to show them.
        entry.setClassName(manualEntryDialog.getClassName());
        entry.setMethodName(manualEntryDialog.getMethodName());
        entry.setSignature(manualEntryDialog.getSignature());
        refreshTable();
    }

    /**
     * Draws each row with a method icon; subclasses can vary the icon per entry through
     * getEntryIcon.
     */
    protected static class EntityCellRenderer extends IconTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Assumes every cell value is a Config; any other value throws ClassCastException.
            Config entity = (Config) value;
            setIcon(getEntryIcon(entity));
            return this;
        }

        protected Icon getEntryIcon(Config entity) {
            return IconProvider.METHOD_ICON;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // Adds 4 pixels to the default row height.
            size.height += 4;
            return size;
        }
    }

    private void onResetClicked() {
        if (resetListener == null) {
            return;
        }
        // An empty list resets without asking; otherwise the user must confirm, because the
        // current entries are replaced.
        if (getItemCount() == 0 || FrontendUi.showConfirmDialog(this, Messages.getString("confirm.reset.alert"),
                FrontendMessages.getText("current,methods.lost.for.reset.message",
                        "The current methods will be lost when you reset the configuration to its default state.\n\nContinue?"),
                DialogButtons.YES, DialogButtons.NO, 3).isConfirmed()) {
            // The listener performs the reset itself; this class then only reports the change.
            resetListener.resetMethods();
            modified();
        }
    }

    public interface ResetListener {
        void resetMethods();
    }

    /**
     * Every change in this editor is reported as session.setSelected(true), which an
     * EntityListPanel holder turns into marking its host modified.
     */
    @Override
    public void modified() {
        session.setSelected(true);
    }
}
