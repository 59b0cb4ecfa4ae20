/*
 * Edits the launch settings of a session that starts a Java application: JVM, working directory,
 * VM options, main class or executable JAR, program arguments and a browser URL. loadSettings
 * copies a SessionConfig2 into the text fields, validateSettings checks them and saveSettings
 * writes them back, with a placeholder text standing for the default working directory in both
 * directions. Popup menu items and a button feed actionPerformed, which dispatches to pickers that
 * fill the main class field from a class path search, a JAR manifest or a parsed class file. These
 * pickers may also rewrite the class path panel or the working directory field. Two static fields
 * remember the last chooser directories across all instances of the panel.
 */
package com.zendeno.frontend.application;

import com.welneria.framework.classpath.ClassEntry;
import com.welneria.framework.classpath.CompositeClasspath;
import com.welneria.framework.classpath.DirectoryClasspath;
import com.welneria.framework.classpath.JarClasspathEntry;
import com.welneria.framework.classpath.ModularClasspathEntry;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.PopupMenuButton;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.JarFileChooserPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings3.Feature;
import com.zendeno.settings2.SessionType;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class ApplicationSettingsPanel extends SessionSettingsPanel {
    /**
     * Used as Swing component names via setName on the matching text fields.
     */
    public static final String WORKING_DIRECTORY = "workingDirectory";
    public static final String VM_ARGUMENTS = "vmArguments";
    public static final String MAIN_CLASS = "mainClass";
    public static final String ARGUMENTS = "arguments";

    private final static String[] CLASS_EXTENSIONS = new String[] { "class" };
    private final static String[] JAR_EXTENSIONS = new String[] { "jar" };

    /**
     * Shown in the working directory field when the default directory is in use; saveSettings
     * treats this exact text like an empty field.
     */
    private final static String DIRECTORY_PLACEHOLDER = "[" + FrontendMessages.getMessage("startup.directory.label") + "]";
    /**
     * Static, so the directory chooser reopens where any instance of this panel last picked a
     * directory.
     */
    private static File lastChosenDirectory = null;
    /**
     * Shared by both the JAR and the class file choosers; stays null unless the static block or a
     * successful selection sets it.
     */
    private static File lastBrowsedDirectory = null;

    private JButton workingDirectoryButton;
    private JTextField workingDirectoryField;
    private JTextField vmArgumentsField;
    private JTextField mainClassField;
    private JMenuItem searchClassPathItem;
    private JMenuItem browseJarItem;
    private JMenuItem browseClassItem;
    private JButton mainClassButton;
    private JTextField argumentsField;
    /**
     * Recomputed from the field text in saveSettings, so setting the field text alone is enough to
     * change what gets saved.
     */
    private boolean useDefaultWorkingDirectory = true;
    private MainClassPanel mainClassSelector;
    private BrowserUrlPanel browserUrlPanel;

    static {
        // In screencast mode the file choosers start in the canonical current directory; if
        // canonicalizing fails the trace is printed and the field stays null.
        if (FrontendApplication.isScreencast()) {
            try {
                lastBrowsedDirectory = new File(".").getCanonicalFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public ApplicationSettingsPanel(ProfiledJvmPanel profiledJvmPanel) {
        super(profiledJvmPanel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatch is by reference identity of the source, so only the four components registered
        // in addListeners reach a branch; any other source is ignored.
        Object source = e.getSource();
        if (source == workingDirectoryButton) {
            chooseWorkingDirectory();
        } else if (source == searchClassPathItem) {
            searchClassPathForMainClass();
        } else if (source == browseJarItem) {
            browseExecutableJar();
        } else if (source == browseClassItem) {
            browseClassFile();
        }
    }

    @Override
    public boolean validateSettings() {
        // Checks run in a fixed order and stop at the first failure: JRE, non-empty main class,
        // class path, then the browser URL.
        if (getJreSelector().getSelectedJre() == null) {
            invalidData(FrontendMessages.getMessage("select.jre.alert"), getJreSelector().getJreComponent());
            return false;
        }
        if (mainClassField.getText().trim().length() == 0) {
            invalidData(FrontendMessages.getMessage("enter.main.class.alert"), mainClassField);
            return false;
        }
        // A main class field ending in ".jar" (case-insensitive) names an executable JAR, which
        // carries its own class path, so an empty class path panel is only questioned for plain
        // class names.
        if (getClassPathPanel().getClassPathSize() == 0 &&
                !mainClassField.getText().trim().toLowerCase().endsWith(".jar")) {
            // If the field text names an existing JAR with a Class-Path manifest entry and the
            // user accepts it, the class path is filled and validation goes on to the URL check;
            // otherwise the user decides whether to continue with no class path.
            if (!addClassPathFromManifest()) {
                ConfirmChoice3 choice = DialogUtil.confirm(getParentWindow(),
                                                FrontendMessages.getMessage("confirm.empty.classpath.alert"),
                                                FrontendMessages.getText("confirm.empty.classpath.message", "You have not entered a class path. No \"-classpath\" argument\nwill be generated. Continue?"),
                                                ConfirmChoice3.YES,
                                                ConfirmChoice3.NO,
                                                2,
                                                Feature.EMPTY_CLASSPATH_WARNING);
                // The user's answer alone decides validity here, so the browser URL is not checked
                // on this path.
                return choice.isAffirmative();
            }
        }
        return browserUrlPanel.validateUrl();
    }

    /**
     * Returns true only when the class path panel was replaced from the manifest; a missing file,
     * a manifest without Class-Path, a NO answer or an IOException all return false and leave the
     * panel unchanged.
     */
    private boolean addClassPathFromManifest() {
        try {
            String mainClassOrJar = mainClassField.getText().trim();
            File chooserDirectory = new File(mainClassOrJar);   // if it is a jar file, the main class field holds a full path
            // A plain class name such as com.acme.Main is not an existing file, so this returns
            // false before any JAR is opened.
            if (!chooserDirectory.exists())
                return false;
            String classPath;
            try (JarFile jarFile = new JarFile(mainClassOrJar)) {
                classPath = jarFile.getManifest().getMainAttributes().getValue("Class-Path");
            }
            if (classPath == null)
                return false;
            ConfirmChoice3 choice = DialogUtil.confirm(getParentWindow(), FrontendMessages.getMessage("confirm.classpath.change.alert"),
                                                  FrontendMessages.getText("confirm.classpath.change.message", "The selected JAR file contains a \"Class-Path\" manifest entry.\n\nWould you like to adjust your classpath accordingly?"),
                                                  ConfirmChoice3.YES,
                                                  ConfirmChoice3.NO,
                                                  2);
            // Only an explicit NO aborts; any other returned choice goes on to replace the class
            // path.
            if (choice == ConfirmChoice3.NO)
                return false;
            // Manifest Class-Path entries are relative to the JAR's own directory, so they are
            // resolved against its parent.
            chooserDirectory = new File(mainClassOrJar).getParentFile();
            // Splitting on single spaces yields empty tokens for repeated spaces; those are
            // skipped below. Example: /apps/tool/app.jar with "lib/a.jar  lib/b.jar" gives
            // /apps/tool/lib/a.jar and /apps/tool/lib/b.jar.
            String[] classPathEntries = classPath.split(" ");
            List<File> newClassPath = new ArrayList<File>(classPathEntries.length);
            for (String classPathEntry : classPathEntries) {
                if (classPathEntry.trim().length() > 0) {
                    File file = new File(chooserDirectory, classPathEntry);
                    try {
                        // Entries that cannot be canonicalized are reported on stderr and left out
                        // rather than failing the whole import.
                        newClassPath.add(file.getCanonicalFile());
                    } catch (IOException e) {
                        System.err.println(file.getPath() + " cannot be canonicalized.");
                    }
                }
            }
            // Replaces the whole class path, not appending to it.
            getClassPathPanel().setClassPathFiles(newClassPath);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean saveSettings(SessionConfig2 sessionConfig, boolean validated) {
        // The base class stores the shared settings first; the return value is always true
        // whatever validated says.
        super.saveSettings(sessionConfig, validated);
        String workingDirectory = workingDirectoryField.getText().trim();
        // Empty text or the placeholder both mean the default directory; in that case no working
        // directory is written, so the config keeps whatever value it had.
        useDefaultWorkingDirectory = workingDirectory.length() == 0 || workingDirectory.equals(DIRECTORY_PLACEHOLDER);
        sessionConfig.setUseDefaultWorkingDirectory(useDefaultWorkingDirectory);
        if (!useDefaultWorkingDirectory) {
            sessionConfig.setWorkingDirectory(workingDirectory);
        }
        sessionConfig.setVmArguments(vmArgumentsField.getText().trim());
        sessionConfig.setMainClass(mainClassField.getText().trim());
        sessionConfig.setArguments(argumentsField.getText().trim());
        // The browser URL is stored only for APPLICATION sessions, although loadSettings always
        // reads it.
        if (sessionConfig.getSessionType() == SessionType.APPLICATION) {
            browserUrlPanel.saveToSession(sessionConfig);
        }
        return true;
    }

    @Override
    public void loadSettings(SessionConfig2 sessionConfig) {
        super.loadSettings(sessionConfig);
        useDefaultWorkingDirectory = sessionConfig.isUseDefaultWorkingDirectory();
        String workingDirectory;
        if (useDefaultWorkingDirectory) {
            // Writing the placeholder keeps the round trip stable: saveSettings maps this exact
            // text back to the default directory.
            workingDirectory = DIRECTORY_PLACEHOLDER;
        } else {
            workingDirectory = sessionConfig.getWorkingDirectory();
        }
        workingDirectoryField.setText(workingDirectory);
        vmArgumentsField.setText(sessionConfig.getVmArguments());
        mainClassField.setText(sessionConfig.getMainClass());
        argumentsField.setText(sessionConfig.getArguments());
        browserUrlPanel.loadFromSession(sessionConfig);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        workingDirectoryButton = ButtonFactory.createSquareButton();
        workingDirectoryField = new JTextField(" ");
        workingDirectoryField.setName(WORKING_DIRECTORY);
        vmArgumentsField = new JTextField(" ");
        vmArgumentsField.setName(VM_ARGUMENTS);
        mainClassField = new JTextField(" ");
        mainClassField.setName(MAIN_CLASS);

        // The three items share one popup that opens from the ellipsis button beside the main
        // class field; their listeners are attached in addListeners.
        DefaultPopupMenu popupMenu = new DefaultPopupMenu();
        searchClassPathItem = popupMenu.add(FrontendMessages.getMessage("search.in.classpath.action"));
        browseJarItem = popupMenu.add(FrontendMessages.getMessage("browse.executable.jar.file.action"));
        browseClassItem = popupMenu.add(FrontendMessages.getMessage("browse.class.file.action"));

        mainClassButton = new PopupMenuButton(null, CommonIcons.ellipsisIcon, popupMenu);

        argumentsField = new JTextField(" ");
        argumentsField.setName(ARGUMENTS);
        browserUrlPanel = new BrowserUrlPanel(this);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        SwingUtils.setTitledBorder(this, FrontendMessages.getMessage("application.settings.title"));
        // Two columns with wrap after each: labels go in the first, the growing filled field in
        // the second, so components must be added in label, field pairs.
        setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));
        add(new JLabel(FrontendMessages.getMessage("java.vm.label")));
        add(getJreSelector());
        add(new JLabel(FrontendMessages.getMessage("working.directory.label")));
        add(createFieldWithButton(workingDirectoryField, workingDirectoryButton));
        addLabeledField(FrontendMessages.getMessage("vm.options.label"), vmArgumentsField,
                        FrontendMessages.getText("session.application.vm.options", "VM options are separated by spaces. VM options that contain spaces must be surrounded with double quotes like <tt>\"-Dkey=a value with spaces\"</tt>."));
        add(new JLabel(FrontendMessages.getMessage("main.class.label")));
        add(createFieldWithButton(mainClassField, mainClassButton));
        addLabeledField(FrontendMessages.getMessage("program.arguments.label"), argumentsField,
                        FrontendMessages.getText("session.application.arguments", "Arguments to the main class are separated by spaces. Arguments that contain spaces must be surrounded with double quotes like <tt>\"an argument with spaces\"</tt>"));
        add(browserUrlPanel.getOpenBrowserCheckBox());
        // "split 2" shares the cell with the hint panel added next, keeping the row count even for
        // the wrap.
        add(browserUrlPanel.getUrlField(), "growx, split 2");
        add(browserUrlPanel.getUrlHintPanel());
    }

    private void addLabeledField(String label, JTextField field, String help) {
        add(new JLabel(label));
        // The field and its help label share one cell through "split 2", so each call fills
        // exactly one label, field row.
        add(field, "growx, split 2");
        add(new HelpLabel(help, new JComponent[]{field}));
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        searchClassPathItem.addActionListener(this);
        browseJarItem.addActionListener(this);
        browseClassItem.addActionListener(this);
        workingDirectoryButton.addActionListener(this);
    }

    @Override
    protected boolean isApplicable() {
        return true;
    }

    private void chooseWorkingDirectory() {
        // On first use the chooser starts from the field text, which may be the placeholder or a
        // relative path; afterwards it starts from the last selection of any instance.
        if (lastChosenDirectory == null) {
            lastChosenDirectory = new File(workingDirectoryField.getText());
        }
        // The builder methods return a base chooser type, hence the casts back to DirectoryChooser
        // after each call.
        DirectoryChooser dirChooser = (DirectoryChooser) ((DirectoryChooser) ((DirectoryChooser) DirectoryChooser.create()
                .parent(getParentWindow())).currentDirectory(lastChosenDirectory)).title(FrontendMessages.getMessage("choose.working.dir.title"));
        if (dirChooser.select()) {
            File selectedDirectory = dirChooser.getSelectedDirectory();
            lastChosenDirectory = selectedDirectory;
            workingDirectoryField.setText(selectedDirectory.getAbsolutePath());
            // Kept in step here, though saveSettings recomputes the flag from the field text
            // anyway.
            useDefaultWorkingDirectory = false;
        }
    }

    private void searchClassPathForMainClass() {
        CompositeClasspath compositeClasspath = buildClassPath();
        // With no entries there is nothing to search, so the user is told and focus returns to the
        // main class button.
        if (compositeClasspath.getEntries().size() == 0) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("classpath.empty.alert"), FrontendMessages.getMessage("classpath.empty.message"), 2);
            mainClassButton.requestFocus();
            return;
        }
        // Created once and reused for later searches from this panel.
        if (mainClassSelector == null) {
            mainClassSelector = new MainClassPanel(getParentWindow());
        }
        // Repaint immediately before the main class search starts
        SettingsHost settingsHost = getSettingsHost();
        JComponent contentPane = (JComponent) settingsHost.getWindow().getContentPane();
        // paintImmediately repaints synchronously, so both the settings window and the main
        // frontend component show their current state before the search call below.
        contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
        JComponent component = (JComponent) settingsHost.getFrontend().getMainComponent();
        component.paintImmediately(0, 0, component.getWidth(), component.getHeight());

        ClassEntry classEntry = mainClassSelector.selectMainClass(compositeClasspath);
        // A null result leaves the main class field unchanged.
        if (classEntry == null)
            return;
        mainClassField.setText(classEntry.getClassName());
    }

    private CompositeClasspath buildClassPath() {
        CompositeClasspath compositeClasspath = new CompositeClasspath();
        List<File> classPathFiles = getClassPathPanel().getClassPathFiles();
        for (File classPathFile : classPathFiles) {
            // Each entry is resolved first so that the directory test and the stored path use the
            // resolved file.
            classPathFile = ProfilerPaths.resolveFile(classPathFile);
            ModularClasspathEntry classpathEntry;
            // Anything that is not a directory, including a path that does not exist, is treated
            // as a JAR entry.
            if (classPathFile.isDirectory()) {
                classpathEntry = new DirectoryClasspath();
            } else {
                classpathEntry = new JarClasspathEntry();
            }
            classpathEntry.setDirectory(classPathFile.getPath());
            compositeClasspath.addEntry(classpathEntry);
        }
        return compositeClasspath;
    }

    private void browseExecutableJar() {
        FileChooser fileChooser = ((FileChooser) ((FileChooser) ((FileChooser) FileChooser.create()
                .parent(getParentWindow()))
                .currentDirectory(lastBrowsedDirectory))
                .title(FrontendMessages.getMessage("choose.executable.jar.title")))
                .addFileFilter(new MultiFileFilter(JAR_EXTENSIONS, FrontendMessages.getMessage("file.type.executable.jar.files")));
        if (fileChooser.select()) {
            File file = fileChooser.getSelectedFile();
            // The parent is remembered even when the JAR turns out to be unusable.
            lastBrowsedDirectory = file.getParentFile();
            boolean valid = loadMainClassFromJar(file);
            if (!valid) {
                mainClassButton.requestFocus();
            }
        }
    }

    private void browseClassFile() {
        FileChooser fileChooser = ((FileChooser) ((FileChooser) ((FileChooser) FileChooser.create()
                .parent(getParentWindow()))
                .currentDirectory(lastBrowsedDirectory))
                .title(FrontendMessages.getMessage("choose.class.file.title")))
                .addFileFilter(new MultiFileFilter(CLASS_EXTENSIONS, FrontendMessages.getMessage("file.type.class.files")));
        if (fileChooser.select()) {
            File file = fileChooser.getSelectedFile();
            lastBrowsedDirectory = file.getParentFile();
            // On failure a message has already been shown, and focus returns to the main class
            // button so the user can try again.
            boolean valid = loadMainClassFromClassFile(file);
            if (!valid) {
                mainClassButton.requestFocus();
            }
        }
    }

    private boolean loadMainClassFromClassFile(File file) {
        String mainClassName;
        try {
            ClassFile classFile = ClassFileReader.readFromFile(file);
            // The this_class constant pool entry holds the internal name with slashes, for example
            // com/acme/Main.
            mainClassName = classFile.getConstantPoolEntryName(classFile.getThisClass());
            boolean hasMainMethod = false;
            MethodInfo[] methods = classFile.getMethods();
            for (MethodInfo methodInfo : methods) {
                // Only the name and the descriptor for a single String array parameter returning
                // void are compared; access flags are not checked.
                if (methodInfo.getName().equals("main") && methodInfo.getDescriptor().equals("([Ljava/lang/String;)V")) {
                    hasMainMethod = true;
                    break;
                }
            }
            if (!hasMainMethod) {
                DialogUtil.showMessage(this, FrontendMessages.buildText("missing.main.method", "{0,comment:class name}\ndoes not have a main method.").format(mainClassName), null, 0);
                return false;
            }
        } catch (InvalidByteCodeException e) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("invalid.class.file.alert"),
                              FrontendMessages.buildText("invalid.class.file.message", "{0,comment:file path}\nis not a valid class file.").format(file), 0);
            return false;
        } catch (IOException e) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("class.file.read.error.alert"),
                              FrontendMessages.getMessage("error.reading.0", file), 0);
            return false;
        }
        // Converts the internal name to the dotted form, com/acme/Main becoming com.acme.Main,
        // before deriving the class path root.
        mainClassName = mainClassName.replace('/', '.');
        mainClassField.setText(mainClassName);
        addClassPathRoot(mainClassName, file);

        return true;
    }

    /**
     * Walks up from the class file one directory per package segment, checking each name, then
     * offers the directory above as a new first class path entry.
     */
    private void addClassPathRoot(String mainClassName, File file) {
        int lastPackageSeparator = mainClassName.lastIndexOf('.');
        String packageName;
        // A class in the default package has its class path root directly in the file's directory.
        if (lastPackageSeparator == -1) {
            packageName = ""; // default package
        } else {
            packageName = mainClassName.substring(0, lastPackageSeparator);
        }
        File pathRoot = file;
        if (packageName.length() > 0) {
            StringTokenizer packageParts = new StringTokenizer(packageName, ".");
            ArrayList<String> parts = new ArrayList<String>();
            while (packageParts.hasMoreTokens()) {
                parts.add(packageParts.nextToken());
            }
            // Reversed so the walk starts with the innermost package. Example: com.acme.Main at
            // /work/out/com/acme/Main.class checks acme then com, ending at /work/out/com.
            Collections.reverse(parts);
            for (String expectedPathPart : parts) {
                pathRoot = pathRoot.getParentFile();
                // Any mismatch means the file does not sit in a directory tree matching its
                // package, so a warning is shown and the class path is left alone.
                if (!pathRoot.getName().equals(expectedPathPart) || !pathRoot.isDirectory()) {
                    DialogUtil.showMessage(this, FrontendMessages.getMessage("wrong.classpath.root.alert"),
                                      FrontendMessages.buildText("wrong.classpath.root.message", "{0,comment:file path}\nis not located in a proper directory.").format(file), 2);
                    return;
                }
            }
        }
        // One more step up from the outermost package directory, or from the file itself in the
        // default package, gives the root, /work/out in the example above.
        pathRoot = pathRoot.getParentFile();

        JarFileChooserPanel jarFileChooser = getClassPathPanel();
        // The duplicate check compares string forms, so the same directory written differently
        // would still be offered again.
        if (!jarFileChooser.getClassPathEntries().contains(pathRoot.toString())) {
            ConfirmChoice3 choice = DialogUtil.confirm(this, FrontendMessages.getMessage("confirm.classpath.addition.alert"),
                                                    FrontendMessages.buildText("confirm.classpath.addition.message", "Include {0,comment:file path}\nin the class path?").format(pathRoot),
                                                    ConfirmChoice3.YES, ConfirmChoice3.NO, 3);
            if (choice.isAffirmative()) {
                List<String> classRoots = jarFileChooser.getClassPathEntries();
                // Inserted at index 0 so the new root comes before all existing entries.
                classRoots.add(0, pathRoot.toString());
                jarFileChooser.setClassPathEntries(classRoots);
            }
        }
    }

    private boolean loadMainClassFromJar(File file) {
        boolean containsMainClassAttribute = false;
        try (JarFile jarFile = new JarFile(file)) {
            // The JAR counts as executable only if its manifest names a Main-Class; read errors
            // are reported and return false.
            containsMainClassAttribute = jarFile.getManifest().getMainAttributes().getValue("Main-Class") != null;
        } catch (IOException e) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("jar.file.read.error.alert"),
                              FrontendMessages.getMessage("error.reading.0", file), 0);
            return false;
        }
        if (!containsMainClassAttribute) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("jar.file.not.usable.for.main.class.alert"),
                            FrontendMessages.getMessage("0.is.no.executable.jar.file.message", file.toString()), 0);
            return false;
        }

        // For executable JARs the main class field holds the JAR path itself, which
        // addClassPathFromManifest and validateSettings rely on.
        mainClassField.setText(file.toString());
        // Its result is ignored: the JAR stays selected whether or not a manifest class path was
        // applied.
        addClassPathFromManifest();
        File workingDirectory = file.getParentFile();
        ConfirmChoice3 choice;
        // Compared against the raw field text, so the placeholder or any differently written path
        // counts as different and triggers the question.
        if (!workingDirectoryField.getText().trim().equals(workingDirectory.getPath())) {
            choice = DialogUtil.confirm(this, FrontendMessages.getMessage("confirm.working.dir.change.alert"),
                         FrontendMessages.getMessage("confirm.working.dir.change.message"),
                         ConfirmChoice3.YES, ConfirmChoice3.NO, 3);
            if (choice.isAffirmative()) {
                workingDirectoryField.setText(workingDirectory.getPath());
            }
        }

        return true;
    }
}
