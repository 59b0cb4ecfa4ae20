/*
 * Edits the list of methods a trigger intercepts, and offers four ways to add one: browse the
 * session classpath, browse a chosen JAR or class file, pick from classes seen in a live profile,
 * or type class, name and descriptor by hand. The class-file routes run chooseClassFile, then
 * chooseMethod, then addMethodTrigger. The profiled route runs searchProfiledClasses, then
 * chooseProfiledMethod, then addMethodTrigger. Each route ends by refreshing the session. Dialogs
 * and the file chooser are built lazily and reused, and the session reached through the wizard
 * context holds the classpath and profile data they share.
 */
package com.zendeno.frontend.triggers.methods;

import com.zendeno.frontend.FrontendUtil;

import com.app.common.ui.Context;
import com.app.common.ui.ChoiceOption;
import com.app.common.ui.ExtensionFileFilter;
import com.app.common.ui.ItemListEditor;
import com.app.ui.KeyBindings;
import com.app.ui.YesNoOption;
import com.app.common.classpath.ClassEntry;
import com.selmevel.ui.chooser.ClassTreeDialog;
import com.app.common.classpath.Classpath;
import com.app.common.classpath.ClasspathEntry;
import com.app.ui.BaseDialog;
import com.zendeno.core.comm.calltree.BaseNode;
import com.zendeno.core.comm.calltree.PackageNode;
import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.ProfileView;
import com.zendeno.frontend.aggregation.UiCallbacks;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.detail.views.classes.ProfiledClassesDialog;
import com.zendeno.frontend.detail.tree.CallTreeNode;
import com.zendeno.frontend.config.triggers.ui.wizard.TriggerWizardContext;
import com.zendeno.frontend.triggers2.MethodSignature;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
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

public class MethodTriggerEditor extends ItemListEditor<MethodSignature> implements UiCallbacks.ToolbarCallbacks {

    private static final String TRIGGER_WIZARD_ID = "zendeno.sessions.triggers.wizard";

    /**
     * Alt+E, used both as the menu item's displayed accelerator and for the key binding registered
     * in registerKeyBinding.
     */
    private static final KeyStroke EDIT_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_DOWN_MASK);

    private static final Icon EDIT_ICON = FrontendUtil.getIcon("edit_16.png");

    /**
     * Orders methods by name, then by JVM descriptor, so overloads sit together, e.g. "run()V"
     * before "run(I)V". If either entry cannot be read, the pair counts as equal rather than
     * aborting the sort.
     */
    private static final Comparator<? super MethodInfo> METHOD_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareMethods((MethodInfo) o1, (MethodInfo) o2);
        }

        public int compareMethods(MethodInfo miA, MethodInfo miB) {
            try {
                int cmp = miA.getName().compareTo(miB.getName());
                if (cmp == 0)
                    cmp = miA.getDescriptor().compareTo(miB.getDescriptor());
                return cmp;
            } catch (InvalidByteCodeException ibce) {
                return 0;
            }
        }
    };

    /**
     * Same ordering as METHOD_COMPARATOR but for profiled method records: method name first, then
     * signature string as the tie-breaker.
     */
    private static final Comparator<? super MethodRef> METHOD_RECORD_COMPARATOR = new Comparator(){

        public int compare(Object o1, Object o2) {
            return compareMethodRecords((MethodRef)o1, (MethodRef)o2);
        }

        public int compareMethodRecords(MethodRef miA, MethodRef miB) {
            int cmp = miA.getMethodName().compareTo(miB.getMethodName());
            if (cmp == 0) {
                cmp = miA.getMethodSignature().compareTo(miB.getMethodSignature());
            }
            return cmp;
        }
    };

    /**
     * Static, so the last directory browsed is shared by every editor instance. It is read only
     * when a file chooser is first built.
     */
    private static String lastDirectory = "";

    /**
     * Kept separate so each dialog keeps its own title and class source between uses.
     */
    private ClassTreeDialog classSearchDialog, jarSearchDialog;

    private Context fileChooser;

    private ProfiledClassesDialog profiledClassesDialog;

    private MethodSelector methodSelector;

    private MethodSelectorDialog profiledMethodSelector;

    private ManualEntryDialog manualEntryDialog;

    private JPopupMenu popupMenu;

    private JMenuItem searchClasspathItem;

    private JMenuItem searchJarItem;

    private JMenuItem searchProfiledItem;

    private JMenuItem enterManuallyItem;

    private JMenuItem editItem;

    private TriggerWizardContext context;

    /**
     * Filtered copy of the profile call tree, rebuilt on each profiled-class search and exposed
     * through getProfiledTreeRoot.
     */
    private PathNode profiledTreeRoot;

    public MethodTriggerEditor(TriggerWizardContext context) {
        super(context);
        this.context = context;
    }

    /**
     * Dispatches by the identity of the event source: the five menu items added here are handled
     * locally, and anything else falls through to the list editor's own actions.
     */
    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == searchClasspathItem) {
            searchClasspath();
        } else if (source == searchJarItem) {
            searchJarOrClassFile();
        } else if (source == searchProfiledItem) {
            searchProfiledClasses();
        } else if (source == enterManuallyItem) {
            enterManually();
        } else if (source == editItem) {
            editTrigger();
        } else {
            super.actionPerformed(ae);
        }
    }

    protected void initActions() {
        addListeners();
    }

    public PathNode getProfiledTreeRoot()
    {
        return profiledTreeRoot;
    }

    /**
     * Goes through the session's profile view without a null check, so callers must already know
     * profile data is present.
     */
    public Map<Long, ClassInfo> getClassesById() {
        return getProfileData().getMainPanel().getClassesById();
    }

    protected ListCellRenderer createListCellRenderer() {
        return new MethodListRenderer();
    }

    protected String getItemNoun(boolean plural) {
        return plural ? "methods" : "method";
    }

    /**
     * The menu built here is the one shown under the Add button. The edit item is created but not
     * added to it, because buildAddMenu places it in the list's own popup menu. All items must
     * exist before addListeners2 and registerKeyBinding run, since both dereference them.
     */
    protected void createPopupMenu() {
        super.createPopupMenu();
        popupMenu = new JPopupMenu();
        searchClasspathItem = new JMenuItem("Search in configured classpath");
        popupMenu.add(searchClasspathItem);
        searchJarItem = new JMenuItem("Search in other JAR or class files");
        popupMenu.add(searchJarItem);
        searchProfiledItem = new JMenuItem("Search in profiled classes");
        popupMenu.add(searchProfiledItem);
        enterManuallyItem = new JMenuItem("Enter manually (advanced)");
        popupMenu.add(enterManuallyItem);
        editItem = new JMenuItem("Edit (advanced)", EDIT_ICON);
        editItem.setAccelerator(EDIT_KEY_STROKE);
    }

    protected void addListeners2() {
        super.addListeners2();
        searchClasspathItem.addActionListener(this);
        searchJarItem.addActionListener(this);
        searchProfiledItem.addActionListener(this);
        enterManuallyItem.addActionListener(this);
        editItem.addActionListener(this);
    }

    /**
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Alt+E fire while focus is on any child of this
     * editor, such as the list, not only on the editor itself.
     */
    protected void registerKeyBinding() {
        super.registerKeyBinding();
        KeyBindings.createActionBinding(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, editItem, this, this, EDIT_KEY_STROKE.getKeyCode(), EDIT_KEY_STROKE.getModifiers());
    }

    /**
     * Coordinates are in the button's parent, so adding the button height puts the menu's top edge
     * just below the button.
     */
    protected void showPopupMenu() {
        JButton addButton = getAddButton();
        popupMenu.show(addButton.getParent(), addButton.getX(), addButton.getY() + addButton.getHeight());
    }

    /**
     * An empty session classpath leaves nothing to browse, so the user is offered the
     * JAR/class-file search instead, and this method returns whatever they answer. Otherwise the
     * configured paths become a Classpath for the class tree dialog.
     */
    private void searchClasspath() {
        if (getClasspath().isEmpty()) {
            if (FrontendApplication.askQuestion(this, "The classpath of the current session is empty.\n\n"
                    + "Would you like to search in other JAR or class files?", YesNoOption.YES, YesNoOption.NO,
                    JOptionPane.QUESTION_MESSAGE) == YesNoOption.YES) {
                searchJarOrClassFile();
            }
            return;
        }
        Classpath classpath = SessionConfig2.createClasspath(getClasspath());
        if (classSearchDialog == null) {
            classSearchDialog = ClassTreeDialog.create(getOwnerWindow(), "Classes found in the configured classpath:",
                    false, TRIGGER_WIZARD_ID);
        }
        ClassFile classFile = chooseClassFile(classpath, classSearchDialog);
        if (classFile == null) return;
        interceptFromClassFile(classFile);
    }

    /**
     * Class files store internal names with slashes, so "com/x/Foo" becomes "com.x.Foo". The
     * descriptor keeps its JVM form, e.g. "(I)V".
     */
    private void interceptFromClassFile(ClassFile classFile) {
        MethodInfo methodInfo = chooseMethod(classFile);
        if (methodInfo == null) return;
        try {
            String className = classFile.getThisClassName().replace('/', '.');
            addMethodTrigger(className, methodInfo.getName(), methodInfo.getDescriptor());
        } catch (InvalidByteCodeException e) {
            FrontendUtil.showMessage(this, "Internal error while analyzing the selected method.", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Fills the list's context menu with edit, remove and the two move items, with a separator
     * before the move items. The local popupMenu here is the inherited menu, not the Add menu
     * field.
     */
    protected void buildAddMenu() {
        JPopupMenu popupMenu = getPopupMenu();
        popupMenu.add(editItem);
        popupMenu.add(createRemoveItem());
        popupMenu.addSeparator();
        popupMenu.add(createMoveUpItem());
        popupMenu.add(createMoveDownItem());
    }

    /**
     * Returns null when nothing is selected or the class cannot be located or read, after showing
     * a message for each error case. Choosing an interface shows an error and reopens the same
     * dialog by recursion, so the user keeps choosing until they pick a class that is not an
     * interface or cancel.
     */
    private ClassFile chooseClassFile(Classpath classpath, ClassTreeDialog classTreeDialog) {
        classTreeDialog.setSource(classpath);
        classTreeDialog.setVisible(true);
        String className = classTreeDialog.getSelectedPath();
        if (className == null) return null;

        ClassEntry ce = classTreeDialog.getSource().findClassEntry(className);
        if (ce == null) {
            FrontendUtil.showMessage(
                    this,
                    new StringBuffer().append("Class file for \"").append(className).append("\" could not be found.")
                            .toString(), JOptionPane.ERROR_MESSAGE);
            return null;
        }

        ClassFile classFile;
        try {
            classFile = ce.getClassFile();
        } catch (Exception e) {
            e.printStackTrace();
            FrontendUtil.showMessage(
                    this,
                    new StringBuffer().append("Error reading the class file for \"").append(className).append("\".")
                            .toString(), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        if (classFile == null) {
            FrontendUtil.showMessage(
                    this,
                    new StringBuffer().append("Internal error while reading the class file for \"").append(className)
                            .append("\".").toString(), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        // 0x200: ACC_INTERFACE
        if ((classFile.getAccessFlags() & 0x200) != 0) {
            FrontendUtil.showMessage(this, "Methods of interfaces cannot be intercepted. Please select a concrete class.", JOptionPane.ERROR_MESSAGE);
            return chooseClassFile(classpath, classTreeDialog);
        }
        return classFile;
    }

    /**
     * Abstract methods are left out before sorting. A native choice only triggers a warning and is
     * still returned.
     */
    private MethodInfo chooseMethod(ClassFile classFile) {
        List methods = new ArrayList();
        for (MethodInfo method : classFile.getMethods()) {
            // 0x400: ACC_ABSTRACT
            if ((method.getAccessFlags() & 0x400) == 0) {
                methods.add(method);
            }
        }
        Collections.sort(methods, METHOD_COMPARATOR);
        if (methodSelector == null) {
            methodSelector = new MethodSelector(getOwnerWindow());
        }
        methodSelector.setItems(methods);
        methodSelector.setVisible(true);
        if (methodSelector.isConfirmed()) return null;

       MethodInfo selectedMethod = methodSelector.getSelectedItem(); 
       // 0x100: ACC_NATIVE
       if((selectedMethod.getAccessFlags() & 0x100) != 0)
       {
         FrontendUtil.showMessage(this, "Note: The selected method is native. Intercepting native methods works with Java 6\n" +
             "and higher only. For lower Java versions, this method will not be intercepted.", JOptionPane.WARNING_MESSAGE);
       }
       return selectedMethod;
    }

    /**
     * The cast assumes the session's dialog owner is a BaseDialog, since all the selector dialogs
     * require one.
     */
    private BaseDialog getOwnerWindow() {
        return (BaseDialog) context.getSession().getDialogOwner();
    }

    /**
     * A path that cannot be canonicalized ends the search silently. Canonical form is needed
     * because isOnClasspath compares canonical files. Names ending in ".class", in any letter
     * case, are read directly; any other file is treated as a JAR. A NO answer to the classpath
     * offer aborts, while YES and NONE (already present or not offered) continue.
     */
    private void searchJarOrClassFile() {
        if (fileChooser == null) {
            fileChooser = createFileChooser();
        }
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = fileChooser.getSelectedFile();
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            return;
        }

        lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
        
        ClassFile classFile;
        if (file.getPath().toLowerCase().endsWith(".class")) {
            classFile = readClassFile(file);
            if (classFile == null) return;
            if (offerDirectoryToClasspath(file, classFile) == ChoiceOption.NO) return;
        } else {
            if (offerJarToClasspath(file) == ChoiceOption.NO) return;
            classFile = loadFromJar(file);
            if (classFile == null) return;
        }

        interceptFromClassFile(classFile);
    }

    /**
     * Walks up from the class file, one directory per package segment, to find the classpath root.
     * For /src/a/b/C.class with internal name "a/b/C", the segments are [a, b, C]; the loop checks
     * "b", then "a", against the parent directories and ends at /src. Any mismatch, a root already
     * on the classpath, or an unreadable name yields NONE without asking.
     */
    private ChoiceOption offerDirectoryToClasspath(File classFilePath, ClassFile classFile) {
        try {
            String relativeClassName = classFile.getThisClassName();
            String[] subPackages = relativeClassName.split("/");
            File baseDirectory = classFilePath.getParentFile();
            boolean failed = false;
            for (int i = subPackages.length - 2; i >= 0; i--) {
                String subDirectory = subPackages[i];
                if (!baseDirectory.getName().equals(subDirectory)) {
                    failed = true;
                    break;
                }
                baseDirectory = baseDirectory.getParentFile();
            }
            if (!failed) {
                List classpath = getClasspath();
                if (!isOnClasspath(classpath, baseDirectory)) {
                    ChoiceOption choice = FrontendApplication.askQuestion(
                            this,
                            new StringBuffer().append("<html>Would you like to add the directory<br><br><b>")
                                    .append(baseDirectory.getPath()).append(
                                            "</b><br><br>to the classpath of the current session?").toString(),
                            ChoiceOption.YES, ChoiceOption.NO, JOptionPane.QUESTION_MESSAGE
                    );
                    if (choice == ChoiceOption.YES) {
                        // The path is appended to the list obtained from getClasspath; unlike
                        // offerJarToClasspath, setClasspath is not called here.
                        classpath.add(baseDirectory.getPath());
                    }
                    return choice;
                }
            }
        } catch (InvalidByteCodeException e) {
            e.printStackTrace();
        }
        return ChoiceOption.NONE;
    }

    /**
     * Asks before the JAR is opened. On YES the path is appended and the list is written back to
     * the session. NONE means the JAR was already on the classpath.
     */
    private ChoiceOption offerJarToClasspath(File jarFile) {
        List classpath = getClasspath();
        if (!isOnClasspath(classpath, jarFile)) {
            ChoiceOption choice = FrontendApplication.askQuestion(this,
                    new StringBuffer().append("<html>Would you like to add the JAR file<br><br><b>").append(
                            jarFile.getPath()).append("</b><br><br>to the classpath of the current session?").toString(),
                    ChoiceOption.YES, ChoiceOption.NO, JOptionPane.QUESTION_MESSAGE
            );
            if (choice == ChoiceOption.YES) {
                classpath.add(jarFile.getPath());
                setClasspath(classpath);
            }
            return choice;
        }
        return ChoiceOption.NONE;
    }

    /**
     * Both sides are compared as canonical files, so different spellings of one path match.
     * Entries that fail to canonicalize are skipped rather than ending the search.
     */
    private boolean isOnClasspath(List<String> classpath, File file) {
        for (String element : classpath) {
            try {
                File classpathFile = new File(element).getCanonicalFile();
                if (classpathFile.equals(file)) {
                    return true;
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return false;
    }

    private Context createFileChooser() {
        Context fileChooser = new Context(lastDirectory);
        fileChooser.setDialogTitle("Choose class file or JAR file");
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter("class", "class files"));
        fileChooser.addChoosableFileFilter(new ExtensionFileFilter("jar", "JAR files"));
        // The combined filter is selected initially, so both class and JAR files show without the
        // user switching filters.
        fileChooser.setFileFilter(new ExtensionFileFilter(new String[]{"class", "jar"}, "class files and JAR files"));
        return fileChooser;
    }

    /**
     * Any failure while parsing is reported as an invalid class file and yields null.
     */
    private ClassFile readClassFile(File file) {
        ClassFile classFile;
        try {
            classFile = ClassFileReader.readFromFile(file);
        } catch (Exception e) {
            FrontendUtil.showMessage(this, "The selected file is not a valid class file.", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return classFile;
    }

    /**
     * Wraps the single JAR in a one-entry Classpath so the same class tree dialog and
     * chooseClassFile checks apply to it.
     */
    private ClassFile loadFromJar(File file) {
        Classpath classpath = new Classpath();
        ClasspathEntry classpathEntry = new ClasspathEntry();
        classpathEntry.setPath(file.getPath());
        classpath.add(classpathEntry);
        if (jarSearchDialog == null) {
            jarSearchDialog = ClassTreeDialog.create(getOwnerWindow(), "Classes found in the selected JAR archive:",
                    false, TRIGGER_WIZARD_ID);
        }
        return chooseClassFile(classpath, jarSearchDialog);
    }

    /**
     * Stops with a warning when no profile view exists or the filtered call tree has no children
     * left. The filtered copy is stored before the dialog is created or shown, so it reflects the
     * current profile each time. Methods are offered from the selected classes only when the
     * dialog's confirmation check comes back false.
     */
    private void searchProfiledClasses() {
        ProfileView data = getProfileData();
        if (data == null) {
            showProfiledInfoUnavailable();
            return;
        }
        profiledTreeRoot = (PathNode)copyWithoutEmptyClasses(data.getMainPanel().getCallTree());
        if (profiledTreeRoot == null || profiledTreeRoot.getChildCount() == 0) {
            showProfiledInfoUnavailable();
            return;
        }

        if (profiledClassesDialog == null) {
            profiledClassesDialog = new ProfiledClassesDialog(context.getMainFrame(), this, true);
        }
        profiledClassesDialog.setVisible(true);
        if(!profiledClassesDialog.isConfirmed())
        {
            HeapItem selectedItems[] = profiledClassesDialog.getSelection().getSelectedItems();
            interceptProfiledClasses(selectedItems);
        }
    }

    private void showProfiledInfoUnavailable() {
        FrontendUtil.showMessage(this, "Information about profiled classes is not available.\n\n"
                + "Please run the session and try again while the profiling session is active.", JOptionPane.WARNING_MESSAGE);

    }

    private void interceptProfiledClasses(HeapItem selectedClasses[])
    {
        // The trigger's class name is taken from the first selected item.
        MethodRef methodRecord = chooseProfiledMethod(selectedClasses);
        if (methodRecord == null) return;
        String className = selectedClasses[0].getName(getClassesById());
        addMethodTrigger(className, methodRecord.getMethodName(), methodRecord.getMethodSignature());
    }

    /**
     * A method already in the list, by MethodSignature equality, causes a warning. The signature
     * is then added, scrolled into view, and the session is refreshed.
     */
    private void addMethodTrigger(String className, String methodName, String signature) {
        MethodSignature triggerMethod = new MethodSignature();
        triggerMethod.setClassName(className);
        triggerMethod.setMethodName(methodName);
        triggerMethod.setSignature(signature);
        if (isAlreadyIntercepted(triggerMethod)) {
            FrontendUtil.showMessage(this, "The selected method is already intercepted by this trigger",
                    JOptionPane.WARNING_MESSAGE);
        }
        addItem(triggerMethod);
        showItem(triggerMethod);
        refreshSession();
    }

    private boolean isAlreadyIntercepted(MethodSignature methodSignature) {
        List<MethodSignature> methods = getItems();
        for (MethodSignature methodSignature2 : methods) {
            if (methodSignature2.equals(methodSignature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the method records whose declaring class id matches a selected class. It stops at
     * the first selected class that yields any methods, so with classes A and B selected and both
     * profiled, only A's methods are offered. Selected items with no entry in the class map are
     * skipped. The list is sorted by name, then signature, and shown in the reused selector.
     */
    private MethodRef chooseProfiledMethod(HeapItem classes[]) {
        MainViewPanel mainViewPanel = getProfileData().getMainPanel();
        Map classesById = mainViewPanel.getClassesById();
        
        Collection methodRecords = mainViewPanel.getMethodsById().values();
        List appropriateMethods = new ArrayList();
        for (HeapItem classItem : classes) {
            ClassInfo classInfo = (ClassInfo) classesById.get(classItem.getClassId());
            if (classInfo != null) {
                for (Iterator iterator2 = methodRecords.iterator(); iterator2.hasNext();) {
                    MethodRef methodRecord = (MethodRef) iterator2.next();
                    if (methodRecord.getDeclaringClassInfo().getId().equals(classInfo.getId())) {
                        appropriateMethods.add(methodRecord);
                    }
                }

                if (!appropriateMethods.isEmpty()) break;
            }
        }

        if (appropriateMethods.isEmpty()) {
            FrontendUtil.showMessage(this,
                    "Method information for the selected class is not available.\n\n"
                            + "Please try the other search options instead.", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        Collections.sort(appropriateMethods, METHOD_RECORD_COMPARATOR);
        if (profiledMethodSelector == null) {
            profiledMethodSelector = new MethodSelectorDialog(getOwnerWindow());
        }

        profiledMethodSelector.setItems(appropriateMethods);
        profiledMethodSelector.setVisible(true);

        if (profiledMethodSelector.isConfirmed()) return null;
        return profiledMethodSelector.getSelectedItem();
    }

    /**
     * Returns a pruned copy of the tree. Package nodes are dropped outright, children are re-added
     * from their recursive copies, and a path node with a non-empty label and no children left is
     * dropped too. For example, a path node "com" whose only child is a package node disappears
     * entirely. A root whose label is empty survives even when empty, which is why the caller also
     * checks its child count.
     */
    private BaseNode copyWithoutEmptyClasses(BaseNode node) {
        if (node == null) return null;
        BaseNode nodeCopy = (BaseNode) node.clone();
        if (nodeCopy instanceof PackageNode) return null;

        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            BaseNode childCopy = copyWithoutEmptyClasses((BaseNode) node.getChildAt(i));
            if (childCopy != null) {
                nodeCopy.add(childCopy);
            }
        }

        if ((nodeCopy instanceof PathNode) && nodeCopy.getUserObject().toString().length() > 0
                && nodeCopy.getChildCount() == 0) return null;

        return nodeCopy;
    }

    /**
     * The manual dialog is shared with editTrigger, which pre-fills it, so its fields are cleared
     * here before it is shown for a new entry.
     */
    private void enterManually() {
        ensureManualDialog();
        manualEntryDialog.setValues("", "", "");
        manualEntryDialog.setVisible(true);

        if (manualEntryDialog.isConfirmed()) return;
        addMethodTrigger(manualEntryDialog.getClassName(), manualEntryDialog.getMethodName(), manualEntryDialog
                .getSignature());
    }

    private void ensureManualDialog() {
        if (manualEntryDialog == null) {
            manualEntryDialog = new ManualEntryDialog(getOwnerWindow());
        }
    }

    private List<String> getClasspath() {
        return context.getSession().getClasspathPaths();
    }

    private void setClasspath(List<String> classpath) {
        context.getSession().setClasspathPaths(classpath);
    }

    private ProfileView getProfileData() {
        return context.getSession().getProfileView();
    }

    /**
     * Works only when exactly one row is selected. The session refresh runs only if the class,
     * method or signature differs from the dialog's values. The same MethodSignature object is
     * then updated in place and passed to updateItem so the list redraws it.
     */
    private void editTrigger() {
        int selected[] = getSelectedIndices();
        if (selected.length != 1) return;
        MethodSignature methodSignature = (MethodSignature) getItems().get(selected[0]);
        ensureManualDialog();
        manualEntryDialog.setValues(methodSignature.getClassName(), methodSignature.getMethodName(), methodSignature
                .getSignature());
        manualEntryDialog.setVisible(true);
        if (manualEntryDialog.isConfirmed()) return;
        if (!methodSignature.getClassName().equals(manualEntryDialog.getClassName())
                || !methodSignature.getMethodName().equals(manualEntryDialog.getMethodName())
                || !methodSignature.getSignature().equals(manualEntryDialog.getSignature())) {
            refreshSession();
        }
        methodSignature.setClassName(manualEntryDialog.getClassName());
        methodSignature.setMethodName(manualEntryDialog.getMethodName());
        methodSignature.setSignature(manualEntryDialog.getSignature());
        updateItem(methodSignature);
    }

    public void refreshSession() {
        context.getSession().refresh(true);
    }

    /**
     * Keeps the default text rendering of each trigger and adds the call-tree method icon.
     */
    private static class MethodListRenderer extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setIcon(CallTreeNode.methodIcon);
            return this;
        }
    }

}
