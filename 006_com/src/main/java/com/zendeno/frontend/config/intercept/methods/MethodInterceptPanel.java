/*
 * Edits a list of MethodRef entries, each a class name, method name and JVM signature, and offers
 * four ways to add one through the popup. The user can pick a class from the host's class path,
 * pick a chosen class or JAR file, pick from classes known to the running profiling session, or
 * type the method in. The class-file routes meet in selectClassFile and interceptClassFileMethod,
 * which read a jclasslib ClassFile and let the user choose a non-abstract method; the profiling
 * route filters the session's method table instead. Every route ends in addMethodEntry, which
 * rejects duplicates, selects the new entry and marks the host dirty. Choosing all methods returns
 * a shared marker object, which becomes method name * with an empty signature.
 */
package com.zendeno.frontend.config.intercept.methods;

import com.welneria.framework.classbrowser.ClassChooserDialog;
import com.welneria.framework.classbrowser.ClassEntry;
import com.welneria.framework.classbrowser.CompositeClassSource;
import com.welneria.framework.classbrowser.JarClassSource;
import com.welneria.framework.gui.listedit.actions.AddAction;
import com.welneria.framework.gui.DialogChoice;
import com.welneria.framework.gui.ExtensionFileFilter;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.list.selection.JListView;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemClass;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.d.b.g.selection.PackageSelectionDialog;
import com.zendeno.session.Session;
import com.zendeno.a.methodscript.MethodRef;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

/**
 * Panel for intercepting methods.
 */
public class MethodInterceptPanel extends JListView {

    private static final Icon resetIcon = FrontendUtil.loadImage("reset_filters_16.png");

    // markers returned when "All methods" is chosen
    private static final MethodInfo wildcardMethod = new MethodInfo();
    /**
     * This is the all-methods marker for the profiled route; it is compared only by identity and
     * never read as a real method.
     */
    private static final MethodInfo2 wildcardProfiled = new MethodInfo2();

    /**
     * Sorts class-file methods by name, then descriptor, before they are shown.
     */
    private static final Comparator methodInfoOrder = new MethodInfoComparator();
    /**
     * Backs a TreeSet, so two profiled methods with equal name and signature count as one.
     */
    private static final Comparator profiledMethodOrder = new ProfiledMethodComparator();

    /**
     * This is static and shared by all panels. It is written after each approved file choice and
     * read only when a panel first creates its file chooser.
     */
    private static String lastDirectory = "";

    /**
     * The choosers and dialogs below are created on first use and then reused for later searches.
     */
    private ClassChooserDialog classPathChooser;
    private ClassChooserDialog jarChooser;
    private AppFileChooser fileChooser;
    private PackageSelectionDialog profiledClassChooser;
    private ClassFileMethodDialog classFileDialog;
    private ProfiledMethodDialog profiledMethodDialog;
    private ManualMethodEditDialog manualEditDialog;

    private AddAction addMethodAction;

    private MethodSelectionHost host;
    /**
     * Decides whether the add action appears in the menu and whether the add section is shown.
     */
    private boolean addEnabled;
    /**
     * Passed to every method dialog; when true, the user may choose all methods, which is stored
     * as *.
     */
    private boolean allowWildcard;

    /**
     * This is optional; when it is null, no reset button is created and resetToDefaults does
     * nothing.
     */
    private ActionCallback defaultsProvider;

    public MethodInterceptPanel(MethodSelectionHost host) {
        // The defaults are: adding enabled, no all-methods option and no reset button.
        this(host, true, false, null);
    }

    public MethodInterceptPanel(MethodSelectionHost host, boolean addEnabled, boolean allowWildcard, ActionCallback defaultsProvider) {
        // The host is cast to Component, so any host passed here must also be a Swing component.
        super((Component) host);
        this.host = host;
        this.addEnabled = addEnabled;
        this.allowWildcard = allowWildcard;
        this.defaultsProvider = defaultsProvider;
        // shouldInit returns false and init is called here, so host, addEnabled, allowWildcard and
        // defaultsProvider are set before initialization.
        init();
    }

    @Override
    protected boolean shouldInit() {
        return false;
    }

    @Override
    protected boolean hasAddSection() {
        return addEnabled;
    }

    @Override
    protected void activateSelection() {
        onReset();
    }

    @Override
    protected HighlightRenderer createRenderer() {
        return new MethodEntryRenderer();
    }

    @Override
    public String getItemLabel(boolean plural) {
        return plural ? "methods" : "method";
    }

    @Override
    protected void initActions() {
        super.initActions();
        // This action must exist before registerActions binds it and buildMenuItems adds it.
        addMethodAction = new AddAction(this, getItemLabel(false));
    }

    @Override
    protected void populateToolbar(ButtonBarBuilder builder) {
        super.populateToolbar(builder);
        if (defaultsProvider != null) {
            JButton resetButton = new JButton(resetIcon);
            resetButton.setName("reset");
            resetButton.setToolTipText("Reset to default");
            IconLoader.styleToolbarButton(resetButton);
            resetButton.addActionListener(new ResetActionListener(this));
            builder.addButton(resetButton, ButtonBarBuilder.PRIORITY_HIGH);
        }
    }

    @Override
    protected void registerActions() {
        super.registerActions();
        KeyBindings2.bindAccelerator(1, this, addMethodAction);
    }

    @Override
    protected boolean usesPopup() {
        return true;
    }

    @Override
    protected void addMenuItems(JPopupMenu popupMenu) {
        super.addMenuItems(popupMenu);
        // Each item forwards to one of the package-level search methods through a small listener
        // that holds this panel.
        popupMenu.add("Search in Configured Class Path").addActionListener(new ClassPathSearchListener(this));
        popupMenu.add("Search in Other JAR or Class Files").addActionListener(new SearchOtherFilesListener(this));
        popupMenu.add("Search in Profiled Classes").addActionListener(new SearchProfiledClassesListener(this));
        popupMenu.add("Enter Manually (Advanced)").addActionListener(new EnterManuallyListener(this));
    }

    final void searchClassPath() {
        // With an empty class path, the user is offered the file search instead; either way this
        // call ends here.
        if (currentClassPath().isEmpty()) {
            YesNo answer = (YesNo) FrontendUtil.askEnumOption(this, "The classpath of the current session is empty.\n\nWould you like to search in other JAR or class files?", YesNo.YES, YesNo.NO, 3);
            if (answer.isYes()) {
                searchOtherFiles();
            }
            return;
        }
        // The source is rebuilt on every call, so class path changes since the last search are
        // seen, while the chooser itself is reused.
        CompositeClassSource classSource = Session.toClassSource(currentClassPath());
        if (classPathChooser == null) {
            classPathChooser = ClassChooserDialog.create(host.getParentWindow(), "Classes found in the configured classpath:", false, host.getDialogTitle());
        }
        ClassFile classFile = selectClassFile(classSource, classPathChooser);
        if (classFile == null) {
            return; // user cancel or error
        }
        interceptClassFileMethod(classFile);
    }

    private void interceptClassFileMethod(ClassFile classFile) {
        MethodInfo method = chooseMethod(classFile);
        if (method == null) {
            return; // user cancel
        }
        try {
            // Class files store names with slashes, so com/x/Foo becomes com.x.Foo.
            String className = classFile.getThisClassName().replace('/', '.');
            // The marker is checked by identity, and it turns into * with an empty signature.
            if (method == wildcardMethod) {
                addMethodEntry(className, "*", "");
            } else {
                addMethodEntry(className, method.getName(), method.getDescriptor());
            }
        } catch (InvalidByteCodeException e) {
            FrontendUtil.showMessage(this, "Internal error while analyzing the selected method.", 0);
        }
    }

    @Override
    protected void buildMenuItems(MenuBuilder menuBuilder) {
        // Delete, sort and reorder are always offered; add appears only when adding is enabled.
        if (addEnabled) {
            menuBuilder.addAction(addMethodAction, MenuBuilder.PRIORITY_NORMAL);
        }
        menuBuilder.addAction(getDeleteSection(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(getSortSection(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(getReorderSection(), MenuBuilder.PRIORITY_NORMAL);
    }

    /**
     * Shows the chooser on the given source and reads the chosen class. It returns null on cancel,
     * on a failed lookup, on a read exception or on a null result, and shows a message in each
     * case except cancel. Choosing an interface shows a message and reopens the chooser
     * recursively, so the method returns only a concrete class or null.
     */
    private ClassFile selectClassFile(CompositeClassSource classSource, ClassChooserDialog chooser) {
        chooser.setSource(classSource);
        chooser.setVisible(true);
        String className = chooser.getSelectedPath();
        if (className == null) {
            return null; // user cancel
        }
        // The path is looked up through the chooser's source, which was just set to classSource.
        ClassEntry entry = chooser.getSource().findClass(className);
        if (entry == null) {
            FrontendUtil.showMessage(this, "Class file for \"" + className + "\" could not be found.", 0);
            return null;
        } else {
            ClassFile classFile;
            try {
                classFile = entry.readClassFile();
            } catch (Exception e) {
                e.printStackTrace();
                FrontendUtil.showMessage(this, "Error reading the class file for \"" + className + "\".", 0);
                return null;
            }
            if (classFile == null) {
                FrontendUtil.showMessage(this, "Internal error while reading the class file for \"" + className + "\".", 0);
                return null;
            } else {
                // 0x200 is the JVM ACC_INTERFACE flag; abstract classes do not set it and pass
                // this check.
                if ((classFile.getAccessFlags() & 0x200) != 0) { // interface
                    FrontendUtil.showMessage(this, "Methods of interfaces cannot be intercepted. Please select a concrete class.", 0);
                    return selectClassFile(classSource, chooser);
                }
                return classFile;
            }
        }
    }

    /**
     * Keeps methods without the ACC_ABSTRACT flag 0x400, so constructors and static initializers
     * stay in the list, and sorts them by name, then descriptor.
     */
    private MethodInfo chooseMethod(ClassFile classFile) {
        List methods = new ArrayList();
        for (MethodInfo method : classFile.getMethods()) {
            if ((method.getAccessFlags() & 0x400) == 0) { // filter out abstract methods
                methods.add(method);
            }
        }
        Collections.sort(methods, methodInfoOrder);
        if (classFileDialog == null) {
            classFileDialog = new ClassFileMethodDialog(host, allowWildcard);
        }
        // Because the dialog is reused, its items are replaced on every call.
        classFileDialog.setItems(methods);
        classFileDialog.setVisible(true);
        if (!classFileDialog.isConfirmed()) {
            return null; // user cancel
        }
        // The all-methods mode takes precedence over any list selection.
        if (classFileDialog.isAllSelected()) {
            return wildcardMethod;
        }
        MethodInfo method = (MethodInfo) classFileDialog.getSelectedItem();
        // 0x100 is the ACC_NATIVE flag; a native method is still returned after the note is shown.
        if ((method.getAccessFlags() & 0x100) != 0) { // native method
            FrontendUtil.showMessage(this, "Note: The selected method is native. Intercepting native methods works with Java 6\nand higher only. For lower Java versions, this method will not be intercepted.", 2);
        }
        return method;
    }

    /**
     * Lets the user pick a .class or JAR file. A class file is read directly, and anything else is
     * treated as a JAR and browsed in the JAR chooser. For a JAR, the offer to extend the class
     * path comes before reading; for a class file it comes after, because the class's package is
     * needed to find its root directory.
     */
    final void searchOtherFiles() {
        if (fileChooser == null) {
            fileChooser = createFileChooser();
        }
        int answer = fileChooser.showOpenDialog(this);
        if (answer != JFileChooser.APPROVE_OPTION) {
            return; // user cancel
        }
        File file = fileChooser.getSelectedFile();
        File canonicalFile;
        try {
            // The canonical form lets classpathContains match paths that differ only in relative
            // segments or symbolic links.
            canonicalFile = file.getCanonicalFile();
        } catch (IOException ioe) {
            // If the path cannot be resolved, the search ends without a message.
            return;
        }
        // The directory is remembered only after the path has resolved.
        lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
        ClassFile classFile;
        // The extension check ignores case, so Foo.CLASS counts as a class file; any other name
        // goes down the JAR route.
        if (canonicalFile.getPath().toLowerCase().endsWith(".class")) {
            classFile = readClassFileFromFile(canonicalFile);
            if (classFile == null) {
                return;
            }
            // Only CANCEL aborts here; YES and NO both go on to choosing a method.
            if (confirmAddDirectory(canonicalFile, classFile) == DialogChoice.CANCEL) {
                return;
            }
        } else {
            if (confirmAddJar(canonicalFile) == DialogChoice.CANCEL) {
                return;
            }
            classFile = readClassFileFromJar(canonicalFile);
            if (classFile == null) {
                return;
            }
        }
        interceptClassFileMethod(classFile);
    }

    /**
     * Walks up from the file's directory, matching package segments from last to first. For
     * com/x/Foo in /src/com/x/Foo.class, x and then com match, so parent ends at /src, which is
     * offered as the class path root. In the default package the loop does not run, and the file's
     * own directory is offered. A mismatch, a read error or a root already on the class path
     * returns NO without asking.
     */
    private DialogChoice confirmAddDirectory(File file, ClassFile classFile) {
        try {
            String[] segments = classFile.getThisClassName().split("/");
            File parent = file.getParentFile();
            boolean matches = true;
            for (int i = segments.length - 2; i >= 0; i--) {
                String segment = segments[i];
                if (parent.getName().equals(segment)) {
                    parent = parent.getParentFile();
                } else {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                List classPath = currentClassPath();
                if (!classpathContains(classPath, parent)) {
                    // CANCEL rather than NO is the negative choice, so declining aborts the whole
                    // search.
                    DialogChoice answer = (DialogChoice) FrontendUtil.askEnumOption(this, "<html>Would you like to add the directory<br><br><b>" + parent.getPath() + "</b><br><br>to the classpath of the current session?", DialogChoice.YES, DialogChoice.CANCEL, 3);
                    if (answer == DialogChoice.YES) {
                        classPath.add(parent.getPath());
                    }
                    return answer;
                }
            }
        } catch (InvalidByteCodeException ibce) {
            ibce.printStackTrace();
        }
        return DialogChoice.NO;
    }

    /**
     * Offers to append the JAR unless it is already on the class path, and on YES passes the
     * updated list back through setClassPath. It returns NO without asking if the JAR is already
     * present.
     */
    private DialogChoice confirmAddJar(File file) {
        List classPath = currentClassPath();
        if (!classpathContains(classPath, file)) {
            DialogChoice answer = (DialogChoice) FrontendUtil.askEnumOption(this, "<html>Would you like to add the JAR file<br><br><b>" + file.getPath() + "</b><br><br>to the classpath of the current session?", DialogChoice.YES, DialogChoice.CANCEL, 3);
            if (answer == DialogChoice.YES) {
                classPath.add(file.getPath());
                setClassPath(classPath);
            }
            return answer;
        }
        return DialogChoice.NO;
    }

    /**
     * Compares canonical forms, so the file argument must already be canonical. Entries whose
     * canonical path cannot be resolved are skipped, not counted as matches.
     */
    private boolean classpathContains(List classPath, File file) {
        for (Iterator it = classPath.iterator(); it.hasNext();) {
            String path = (String) it.next();
            try {
                if (!new File(path).getCanonicalFile().equals(file)) {
                    continue;
                }
                return true;
            } catch (IOException ioe) {
                //ignore
            }
        }
        return false;
    }

    private AppFileChooser createFileChooser() {
        AppFileChooser chooser = new AppFileChooser(new File(lastDirectory));
        chooser.setDialogTitle("Choose class file or JAR file");
        chooser.addChoosableFileFilter(new ExtensionFileFilter("class", "class files"));
        chooser.addChoosableFileFilter(new ExtensionFileFilter("jar", "JAR files"));
        // The combined filter is preselected, so both file kinds show at first.
        chooser.setFileFilter(new ExtensionFileFilter(new String[]{"class", "jar"}, "class files and JAR files"));
        return chooser;
    }

    /**
     * Any exception, I/O failures included, is reported as an invalid class file and returns null.
     */
    private ClassFile readClassFileFromFile(File file) {
        try {
            return ClassFileReader.readFromFile(file);
        } catch (Exception e) {
            FrontendUtil.showMessage(this, "The selected file is not a valid class file.", 0);
            return null;
        }
    }

    private ClassFile readClassFileFromJar(File file) {
        // Wraps the single JAR in a composite source, so selectClassFile serves both routes. The
        // JAR chooser is kept apart from the class path chooser, and each has its own heading.
        CompositeClassSource classSource = new CompositeClassSource();
        JarClassSource jarClassSource = new JarClassSource();
        jarClassSource.setPath(file.getPath());
        classSource.addSource(jarClassSource);
        if (jarChooser == null) {
            jarChooser = ClassChooserDialog.create(host.getParentWindow(), "Classes found in the selected JAR archive:", false, host.getDialogTitle());
        }
        return selectClassFile(classSource, jarChooser);
    }

    /**
     * Needs a session whose package tree has children; otherwise it shows a notice that profiling
     * data is not available.
     */
    final void searchProfiledClasses() {
        FrontendFrame session = getSession();
        if (session == null) {
            showProfilingDataUnavailable();
            return;
        }
        PackageNode packageNode = session.getSessionView().getRoot();
        if (packageNode == null || packageNode.getChildCount() == 0) {
            showProfilingDataUnavailable();
            return;
        }
        if (profiledClassChooser == null) {
            // The chooser is created once and bound to the session view that is current at that
            // time.
            profiledClassChooser = PackageSelectionDialog.create(host.getParentWindow(), getSession().getSessionView(), true);
        }
        profiledClassChooser.setVisible(true);
        if (profiledClassChooser.isConfirmed()) {
            // All selected classes are passed on; chooseProfiledMethod uses the first one that has
            // recorded methods.
            addMethodFromProfiledData(profiledClassChooser.getSelection().getClasses());
        }
    }

    private void showProfilingDataUnavailable() {
        FrontendUtil.showMessage(this, "Information about profiled classes is not available.\n\nPlease run the session and try again while the profiling session is active.", 2);
    }

    private void addMethodFromProfiledData(HeapItemClass[] classData) {
        MethodInfo2 method = chooseProfiledMethod(classData);
        if (method == null) {
            return; // user cancel or error
        }
        // The class name always comes from the first selected class, read through the session
        // index.
        String className = classData[0].getName(getSession().getSessionView().getIndex());
        if (method == wildcardProfiled) {
            addMethodEntry(className, "*", "");
        } else {
            addMethodEntry(className, method.getMethodName(), method.getMethodSignature());
        }
    }

    /**
     * Builds a MethodRef and, if an equal entry already exists, shows the host's duplicate message
     * and adds nothing. Otherwise it adds the entry, selects it and marks the host dirty.
     */
    private void addMethodEntry(String className, String methodName, String signature) {
        MethodRef entry = new MethodRef();
        entry.setClassName(className);
        entry.setMethodName(methodName);
        entry.setSignature(signature);
        if (containsMethod(entry)) {
            FrontendUtil.showMessage(this, host.getDuplicateMessage(), 2);
            return;
        }
        addItem(entry);
        setSelectedItem(entry);
        setDirty();
    }

    /**
     * This is a linear scan with MethodRef.equals, so duplicate detection follows how MethodRef
     * defines equality.
     */
    private boolean containsMethod(MethodRef entry) {
        for (Iterator it = getItemsView().iterator(); it.hasNext();) {
            MethodRef iteratedEntry = (MethodRef) it.next();
            if (iteratedEntry.equals(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the session's method table for methods whose declaring class name matches each
     * selected class in turn, and stops at the first class that yields any. For example, selecting
     * A, which has no recorded methods, and then B gives B's methods. Classes missing from the
     * index are skipped, and an empty result shows a notice and returns null.
     */
    private MethodInfo2 chooseProfiledMethod(HeapItemClass[] classData) {
        SnapshotView sessionView = getSession().getSessionView();
        ClassLookup nameMap = sessionView.getIndex();
        Collection methods = sessionView.getByIdentity().values();
        SortedSet filteredMethods = new TreeSet(profiledMethodOrder);
        for (int i = 0; i < classData.length; i++) {
            HeapItemClass heapItemClass = classData[i];
            HeapClassData data = (HeapClassData) nameMap.get(heapItemClass.getClassId());
            if (data == null) {
            	continue;
            }
            for (Iterator it = methods.iterator(); it.hasNext();) {
                MethodInfo2 info2 = (MethodInfo2) it.next();
                if (info2.getDeclaringType().getClassName().equals(data.getClassName())) {
                    filteredMethods.add(info2);
                }
            }
            if (!filteredMethods.isEmpty()) {
                break;
            }
        }
        if (filteredMethods.isEmpty()) {
            FrontendUtil.showMessage(this, "Method information for the selected class is not available.\n\nPlease try the other search options instead.", 2);
            return null;
        }
        if (profiledMethodDialog == null) {
            profiledMethodDialog = new ProfiledMethodDialog(host, allowWildcard);
        }
        // Copying the sorted set into a list keeps the name-then-signature order in the dialog.
        profiledMethodDialog.setItems(new ArrayList(filteredMethods));
        profiledMethodDialog.setVisible(true);
        if (!profiledMethodDialog.isConfirmed()) {
            return null; // user cancel
        }
        if (profiledMethodDialog.isAllSelected()) {
            return wildcardProfiled;
        }
        return (MethodInfo2) profiledMethodDialog.getSelectedItem();
    }

    final void enterManually() {
        ensureManualDialog();
        // The fields are cleared each time because the dialog is shared with editSelectedMethod.
        manualEditDialog.setValues("", "", "");
        manualEditDialog.setVisible(true);
        if (!manualEditDialog.isConfirmed()) {
            return; // user cancel
        }
        addMethodEntry(manualEditDialog.getClassName(), manualEditDialog.getMethodName(), manualEditDialog.getSignature());
    }

    private void ensureManualDialog() {
        if (manualEditDialog == null) {
            manualEditDialog = new ManualMethodEditDialog(host, allowWildcard);
        }
    }

    /**
     * The class path is read from the host's getProbes list.
     */
    private List currentClassPath() {
        return host.getProbes();
    }

    private void setClassPath(List classPath) {
        host.setClassPath(classPath);
    }

    private FrontendFrame getSession() {
        return host.getSession();
    }

    /**
     * Edits only when exactly one entry is selected. The entry is changed in place, so no
     * duplicate check runs. The host is marked dirty only if a trimmed dialog value differs from
     * the stored one.
     */
    public void editSelectedMethod() {
        int[] selectedIndices = getSelectedIndices();
        if (selectedIndices.length != 1) {
            return;
        }
        MethodRef entry = (MethodRef) getItemsView().get(selectedIndices[0]);
        ensureManualDialog();
        manualEditDialog.setValues(entry.getClassName(), entry.getMethodName(), entry.getSignature());
        manualEditDialog.setVisible(true);
        if (!manualEditDialog.isConfirmed()) {
            return;
        }
        if (!entry.getClassName().equals(manualEditDialog.getClassName())
                || !entry.getMethodName().equals(manualEditDialog.getMethodName())
                || !entry.getSignature().equals(manualEditDialog.getSignature())) {
            setDirty();
        }
        // The values are written back even when they are unchanged.
        entry.setClassName(manualEditDialog.getClassName());
        entry.setMethodName(manualEditDialog.getMethodName());
        entry.setSignature(manualEditDialog.getSignature());
        selectItem(entry);
    }

    public void setDirty() {
        host.setDirty(true);
    }

    /**
     * Asks for confirmation only when the list has entries, so an empty list resets straight away.
     * The defaults provider does the reset, and then the host is marked dirty.
     */
    final void resetToDefaults() {
        if (defaultsProvider != null) {
            if (getItemCount() == 0 || ((YesNo) FrontendUtil.askEnumOption(this, "The current methods will be lost when you reset the configuration to its default state.\n\nContinue?", YesNo.YES, YesNo.NO, 3)).isYes()) {
                defaultsProvider.execute();
                setDirty();
            }
        }
    }

}
