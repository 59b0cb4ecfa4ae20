/*
 * Edits the launch settings of an application session: the JVM (through the inherited JRE binder),
 * working directory, VM options, main class or executable JAR, program arguments, and the browser
 * options held by a BrowserOptions helper. The base constructor calls createComponents,
 * buildLayout and bindListeners in that order, so every field exists before layout and listeners
 * use it. actionPerformed sends button and menu clicks to chooser helpers that fill the text
 * fields. loadFrom copies a SessionConfig into the fields, isInputValid checks JRE, main class and
 * classpath, and saveTo writes the fields back. Picking a class file or executable JAR can also
 * offer, through confirm dialogs, to change the classpath and working directory.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.classsource.ClassEntry;
import com.welneria.framework.classsource.ClassSource;
import com.welneria.framework.classsource.ClassSourceList;
import com.welneria.framework.classsource.DirectoryClassSource;
import com.welneria.framework.classsource.JarClassSource;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.StyledListCellRendererBase;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.YesNo;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.JarClassPathChooser;
import com.zendeno.settings.SessionConfig;
import com.zendeno.export.MessageFlag;
import com.zendeno.launch.SessionType;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

/**
 * Settings for the configuration of the launch of an application.
 */
public class ApplicationSettingsPanel extends SessionTypeEditor {
    /**
     * Names given by setName in createComponents to the text fields that hold each value.
     */
    public static final String WORKING_DIRECTORY = "workingDirectory";
    public static final String VM_ARGUMENTS = "vmArguments";
    public static final String MAIN_CLASS = "mainClass";
    public static final String ARGUMENTS = "arguments";

    private static final String[] CLASS_EXTENSIONS = new String[] {"class"};
    private static final String[] JAR_EXTENSIONS = new String[] {"jar"};
    /**
     * Placeholder text shown when the session uses its startup directory; saveTo treats this exact
     * text, like a blank field, as "use startup directory".
     */
    private static final String STARTUP_DIRECTORY_LABEL = "[startup directory]";

    /**
     * Static, so the last directory picked in the working-directory chooser is shared by every
     * instance of this panel; chooseWorkingDirectory seeds it from the field text the first time.
     */
    private static File lastWorkingDirectory = null;

    /**
     * Static start directory for the JAR and class-file choosers, set to the parent of each file
     * picked there.
     */
    private static File lastBrowseDirectory = null;

    static {
        // In screencast mode browsing starts at the canonical current directory; if
        // canonicalization fails the value stays null.
        if (FrontendApplication.isScreencast()) {
            try {
                lastBrowseDirectory = new File(".").getCanonicalFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private JButton workingDirectoryButton;
    private JTextField workingDirectoryField;
    private JTextField vmArgumentsField;
    private JTextField mainClassField;
    private JMenuItem searchClasspathItem;
    private JMenuItem browseJarItem;
    private JMenuItem browseClassItem;
    private JButton browseMenuButton;
    private JTextField argumentsField;
    /**
     * Set by loadFrom and saveTo from the session and field, and cleared when a directory is
     * picked in the chooser.
     */
    private boolean useStartupDirectory = true;
    /**
     * Created lazily on the first classpath search and reused afterwards.
     */
    private MainClassPanel mainClassChooser;
    private BrowserOptions classpathSettingsPanel;


    /**
     * The overridden createComponents, buildLayout and bindListeners run inside super(host),
     * before this class's field initializers; useStartupDirectory is reset to true once super
     * returns, while the component fields keep the values assigned there because they have no
     * initializer.
     */
    public ApplicationSettingsPanel(SessionEditor host) {
        super(host);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatch is by identity of the event source; the dropdown button is not registered, only
        // its three menu items and the working-directory button.
        Object source = e.getSource();

        if (source == workingDirectoryButton) {
            chooseWorkingDirectory();
        }
        else if (source == searchClasspathItem) {
            chooseMainClass();
        }
        else if (source == browseJarItem) {
            browseExecutableJar();
        }
        else if (source == browseClassItem) {
            browseClassFile();
        }
    }

    @Override
    public boolean isInputValid() {
        // The binder is never null here because usesBinder returns true, so the base
        // createComponents created it.
        if (getSettingsBinder().getSelectedJre() == null) {
            showError("Please select a JRE", getSettingsBinder().getJreSelector());
            return false;
        }

        String trimmedMainClass = mainClassField.getText().trim();
        if (trimmedMainClass.length() == 0) {
            showError("Please enter the name of your main class", mainClassField);
            return false;
        }

        // An empty classpath passes without a question when the main class ends with ".jar" in any
        // case (e.g. "app.JAR"), which skips the manifest lookup, or when
        // loadClasspathFromManifest fills the classpath. Otherwise the user's Yes or No becomes
        // the result directly, without the URL check below.
        if (getClasspathSettings().getEntryCount() == 0 &&
                !trimmedMainClass.toLowerCase().endsWith(".jar") &&
                !loadClasspathFromManifest()) {
            return IconLoader.showEnumOption(getOwnerWindow(), "Confirm empty classpath", "You have not entered a class path. No \"-classpath\" argument\nwill be generated. Continue?", YesNo.YES, YesNo.NO, JOptionPane.WARNING_MESSAGE, MessageFlag.EMPTY_CLASSPATH_WARNING).isYes();
        }

        return classpathSettingsPanel.validateUrl();
    }

    /**
     * If the main class setting refers to an executable JAR file, load the "Class-Path" classpath entries from the
     * JAR manifest, if any.
     *
     * @return true if manifest entries were loaded and a classpath was set, or false
     */
    private boolean loadClasspathFromManifest() {
        // The main-class text is treated as a file path; text that names no existing file, such as
        // a plain class name, returns false at once.
        try {
            JarFile jarFile = null;
            String value;
            String mainClass = mainClassField.getText().trim();
            if (!new File(mainClass).exists()) {
                return false;
            }
            try {
                jarFile = new JarFile(mainClass);
                Manifest manifest = jarFile.getManifest();
                // A missing manifest or missing Class-Path attribute leaves value null, which
                // returns false below.
                value = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            }
            finally {
                if (jarFile != null) {
                    jarFile.close();
                }
            }

            if (value == null) {
                return false;
            }

            // Answering No leaves the classpath untouched and returns false, so isInputValid can
            // still go on to the empty-classpath question.
            if (IconLoader.showEnumOption(
                    getOwnerWindow(),
                    "Confirm classpath change",
                    "The selected JAR file contains a \"Class-Path\" manifest entry.\n\nWould you like to adjust your classpath accordingly?",
                    YesNo.YES, YesNo.NO, JOptionPane.WARNING_MESSAGE) == YesNo.NO) {
                return false;
            }
            // Class-Path entries are space-separated and relative to the JAR's directory: for
            // /opt/app/app.jar with "lib/a.jar  lib/b.jar" the empty token from the double space
            // is skipped, giving /opt/app/lib/a.jar and /opt/app/lib/b.jar after canonicalization.
            File libLocation = new File(mainClass).getParentFile();
            String[] entryStrings = value.split(" ");
            List<File> classPathEntries = new ArrayList<File>(entryStrings.length);

            for (String entryString : entryStrings) {
                if (entryString.trim().length() > 0) {
                    File file = new File(libLocation, entryString);
                    try {
                        classPathEntries.add(file.getCanonicalFile());
                    }
                    catch (IOException e1) {
                        // can't canonicalize - ignore
                        System.err.println(file.getPath() + " cannot be canonicalized.");
                    }
                }
            }

            // Replaces the whole classpath with the manifest entries, including an empty list if
            // none could be canonicalized.
            getClasspathSettings().setClassPathFiles(classPathEntries);

            return true;
        }
        catch (IOException e2) {
            // if there's an error, just don't do anything
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Always returns true. A blank or placeholder working directory only sets the startup flag;
     * the session's stored working directory is then left unchanged.
     */
    @Override
    public boolean saveTo(SessionConfig session, boolean quiet) {
        super.saveTo(session, quiet);
        String workingDirectory = workingDirectoryField.getText().trim();
        // For example "   " or "[startup directory]" both give true, while "/tmp/run" gives false
        // and is stored.
        useStartupDirectory = workingDirectory.length() == 0 || workingDirectory.equals(STARTUP_DIRECTORY_LABEL);
        session.setStartupWorkingDirectory(useStartupDirectory);
        if (!useStartupDirectory) {
            session.setWorkingDirectory(workingDirectory);
        }
        session.setVmArguments(vmArgumentsField.getText().trim());
        session.setMainClass(mainClassField.getText().trim());
        session.setArguments(argumentsField.getText().trim());

        // The BrowserOptions settings are written only when session.attachToCurrentSession()
        // returns SessionType.APPLICATION.
        if (session.attachToCurrentSession() == SessionType.APPLICATION) {
            classpathSettingsPanel.saveSettings(session);
        }
        return true;
    }

    @Override
    public void loadFrom(SessionConfig session) {
        super.loadFrom(session);
        useStartupDirectory = session.isStartupWorkingDirectory();

        // Shows the placeholder instead of the stored directory when the startup flag is set;
        // saveTo maps that label back to the flag.
        String workingDirectory = useStartupDirectory ? STARTUP_DIRECTORY_LABEL : session.getWorkingDirectory();
        workingDirectoryField.setText(workingDirectory);
        vmArgumentsField.setText(session.getVmArguments());
        mainClassField.setText(session.getMainClass());
        argumentsField.setText(session.getArguments());

        // Unlike saveTo, the browser settings are always loaded, whatever the session type.
        classpathSettingsPanel.loadSettings(session);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        workingDirectoryButton = StyledListCellRendererBase.createBrowseButton();
        // Each text field starts with a single space until loadFrom puts the session values in.
        workingDirectoryField = new JTextField(" ");
        workingDirectoryField.setName(WORKING_DIRECTORY);
        vmArgumentsField = new JTextField(" ");
        vmArgumentsField.setName(VM_ARGUMENTS);
        mainClassField = new JTextField(" ");
        mainClassField.setName(MAIN_CLASS);
        JPopupMenu browseMenu = new JPopupMenu();
        searchClasspathItem = browseMenu.add("Search in Classpath");
        browseJarItem = browseMenu.add("Browse for Executable JAR File");
        browseClassItem = browseMenu.add("Browse for .class File");
        // The dropdown button shows the three browse items; their listeners are added in
        // bindListeners, not here.
        browseMenuButton = new DropdownButton("...", null, browseMenu);
        argumentsField = new JTextField(" ");
        argumentsField.setName(ARGUMENTS);
        classpathSettingsPanel = new BrowserOptions(this);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();

        SwingLafUtils.setTitledBorder(this, "Application Settings");

        // Two columns with automatic wrap: each label fills the left cell and its component the
        // growing right cell, after which the next row starts.
        setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));

        add(new JLabel("Java VM:"));
        // Safe to add without a null check because usesBinder returns true and
        // super.createComponents ran first.
        add(getSettingsBinder());

        add(new JLabel("Working directory:"));
        add(wrapWithButton(workingDirectoryField, workingDirectoryButton));

        addLabeledField("VM options:", vmArgumentsField, "VM options are separated by spaces. VM options that contain spaces must be surrounded with double quotes like <tt>\"-Dkey=a value with spaces\"</tt>.");
        add(new JLabel("Main class or executable JAR:"));
        add(wrapWithButton(mainClassField, browseMenuButton));
        addLabeledField("Program arguments:", argumentsField, "Arguments to the main class are separated by spaces. Arguments that contain spaces must be surrounded with double quotes like <tt>\"an argument with spaces\"</tt>");

        add(classpathSettingsPanel.getBrowserCheckbox());
        // split 2 lets the URL field and the hint share the right cell after the checkbox.
        add(classpathSettingsPanel.getUrlField(), "growx, split 2");
        add(classpathSettingsPanel.getHint());
    }

    /**
     * Adds a label, then splits the right cell between the field and a ComponentGroup built from
     * the explanatory text and that field.
     */
    private void addLabeledField(String label, JTextField textField, String parenthetical) {
        add(new JLabel(label));
        add(textField, "growx, split 2");
        add(new ComponentGroup(parenthetical, new JComponent[] {textField}));
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        searchClasspathItem.addActionListener(this);
        browseJarItem.addActionListener(this);
        browseClassItem.addActionListener(this);
        workingDirectoryButton.addActionListener(this);
    }

    @Override
    protected boolean usesBinder() {
        return true;
    }

    private void chooseWorkingDirectory() {
        // Seeded once from the current field text; later calls, even from other instances, start
        // at the last chosen directory.
        if (lastWorkingDirectory == null) {
            lastWorkingDirectory = new File(workingDirectoryField.getText());
        }

        DirectoryChooser chooser = DirectoryChooser.create();
        chooser.parent(getOwnerWindow());
        chooser.currentDirectory(lastWorkingDirectory);
        chooser.title("Choose working directory");
        if (chooser.select()) {
            File selectedDirectory = chooser.getSelectedDirectory();
            lastWorkingDirectory = selectedDirectory;
            workingDirectoryField.setText(selectedDirectory.getAbsolutePath());
            // saveTo recomputes the flag from the field text anyway.
            useStartupDirectory = false;
        }
    }

    private void chooseMainClass() {
        ClassSourceList classSourceList = buildClasspathEntries();
        // With no classpath entries the chooser is not opened; a warning is shown and focus goes
        // back to the browse button.
        if (classSourceList.getEntries().size() == 0) {
            IconLoader.showMessage(this, "Classpath is empty", "Please configure your classpath first.", JOptionPane.WARNING_MESSAGE);
            browseMenuButton.requestFocus();
            return;
        }

        if (mainClassChooser == null) {
            mainClassChooser = new MainClassPanel(getOwnerWindow());
        }

        // Repaint the settings window before showing the main class chooser dialog.
        SessionFrame configDialog = getSettingsPage();
        // paintImmediately paints synchronously instead of queueing a repaint, so both panes are
        // drawn before chooseMainClass runs the chooser.
        JComponent dialogPane = (JComponent) configDialog.getContentPane();
        dialogPane.paintImmediately(0, 0, dialogPane.getWidth(), dialogPane.getHeight());
        JComponent tabbedPane = (JComponent) configDialog.getContentModel().getContentPanel();
        tabbedPane.paintImmediately(0, 0, tabbedPane.getWidth(), tabbedPane.getHeight());

        // A null entry leaves the main-class field unchanged.
        ClassEntry mainClassEntry = mainClassChooser.chooseMainClass(classSourceList);
        if (mainClassEntry != null) {
            mainClassField.setText(mainClassEntry.getClassName());
        }
    }

    /**
     * Each classpath file is resolved by AttachPaths.resolveAgainstBase; directories become
     * DirectoryClassSource and every other path, including one that does not exist, becomes
     * JarClassSource.
     */
    private ClassSourceList buildClasspathEntries() {
        ClassSourceList classSourceList = new ClassSourceList();
        for (File classPathEntry : getClasspathSettings().getClassPathFiles()) {
            File resolvedEntry = AttachPaths.resolveAgainstBase(classPathEntry);
            ClassSource classSource;
            if (resolvedEntry.isDirectory()) {
                classSource = new DirectoryClassSource();
            }
            else {
                classSource = new JarClassSource();
            }
            classSource.setPath(resolvedEntry.getPath());
            classSourceList.add(classSource);
        }
        return classSourceList;
    }

    private void browseExecutableJar() {
        FileChooser jarChooser = FileChooser.create();
        jarChooser.parent(getOwnerWindow());
        jarChooser.currentDirectory(lastBrowseDirectory);
        jarChooser.title("Choose executable jar file");
        jarChooser.addFileFilter(new MultiFileFilter(JAR_EXTENSIONS, "executable jar files"));

        if (jarChooser.select()) {
            File chosenJarFile = jarChooser.getSelectedFile();
            // The parent directory is remembered whether or not the JAR turns out to be usable.
            lastBrowseDirectory = chosenJarFile.getParentFile();

            if (!loadMainClassFromJar(chosenJarFile)) {
                browseMenuButton.requestFocus();
            }
        }
    }

    private void browseClassFile() {
        FileChooser chooser = FileChooser.create();
        chooser.parent(getOwnerWindow());
        chooser.currentDirectory(lastBrowseDirectory);
        chooser.title("Choose class file");
        chooser.addFileFilter(new MultiFileFilter(CLASS_EXTENSIONS, "class files"));

        if (chooser.select()) {
            File classFile = chooser.getSelectedFile();
            lastBrowseDirectory = classFile.getParentFile();

            if (!loadMainClassFromClassFile(classFile)) {
                browseMenuButton.requestFocus();
            }
        }
    }

    /**
     * Uses jClassLib for reading in the class file.
     */
    private boolean loadMainClassFromClassFile(File classFile) {
        String className;
        try {
            // The this-class name from the constant pool is in internal form with slashes, such as
            // "com/acme/Main".
            ClassFile classFileData = ClassFileReader.readFromFile(classFile);
            className = classFileData.getConstantPoolEntryName(classFileData.getThisClass());
            boolean mainFound = false;
            MethodInfo[] methods = classFileData.getMethods();
            for (MethodInfo method : methods) {
                // Only the name and the descriptor (String[] in, void out) are compared; the
                // method's modifiers are not checked.
                if (method.getName().equals("main") && method.getDescriptor().equals("([Ljava/lang/String;)V")) {
                    mainFound = true;
                    break;
                }
            }

            if (!mainFound) {
                IconLoader.showMessage(this, className + "\ndoes not have a main method.", null, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        catch (InvalidByteCodeException ex) {
            IconLoader.showMessage(this, "Invalid class file", classFile.toString() + "\nis not a valid class file.", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        catch (IOException ex) {
            IconLoader.showMessage(this, "Class file cannot be read", "Error reading\n" + classFile.toString(), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // For example "com/acme/Main" becomes "com.acme.Main".
        className = className.replace('/', '.');

        mainClassField.setText(className);

        addClasspathRoot(className, classFile);

        return true;
    }

    /**
     * Walks up from the class file one directory per package segment, last segment first: for
     * com.acme.Main at /src/com/acme/Main.class the tokens reversed are [acme, com], matching
     * /src/com/acme and then /src/com, and one more step gives /src. Any mismatch warns and
     * returns with nothing changed; a default-package class gives the file's own directory.
     */
    private void addClasspathRoot(String className, File classFile) {
        int index = className.lastIndexOf('.');
        String packageName = (index == -1) ? "" : className.substring(0, index);
        File classpathRoot = classFile;

        if (packageName.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(packageName, ".");
            ArrayList<String> tokens = new ArrayList<String>();
            while (tokenizer.hasMoreTokens()) {
                tokens.add(tokenizer.nextToken());
            }
            Collections.reverse(tokens);

            for (String token : tokens) {
                classpathRoot = classpathRoot.getParentFile();
                if (!classpathRoot.getName().equals(token) || !classpathRoot.isDirectory()) {
                    IconLoader.showMessage(this, "Wrong classpath root", classFile.toString() + "\nis not located in a proper directory.", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        }

        classpathRoot = classpathRoot.getParentFile();

        JarClassPathChooser classpathSettings = getClasspathSettings();
        // Asks only when the root's exact string is not already an entry; a Yes inserts it at
        // index 0, ahead of all existing entries.
        if (!classpathSettings.getClassPathEntries().contains(classpathRoot.toString()) && IconLoader.showEnumOption(this, "Confirm classpath addition", "Include " + classpathRoot.toString() + "\nin the class path?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE).isYes()) {
            List<String> entries = classpathSettings.getClassPathEntries();
            entries.add(0, classpathRoot.toString());
            classpathSettings.setClassPathEntries(entries);
        }
    }

    /**
     * Accepts a JAR only if its manifest has a Main-Class attribute. It then puts the JAR path in
     * the main-class field, offers the manifest classpath, and offers to set the working directory
     * to the JAR's directory.
     */
    private boolean loadMainClassFromJar(File jarFile) {
        boolean success = false;
        JarFile jar = null;
        try {
            jar = new JarFile(jarFile);
            Manifest manifest = jar.getManifest();
            if (manifest != null && manifest.getMainAttributes().getValue("Main-Class") != null) {
                success = true;
            }
        }
        catch (IOException e2) {
            // Returns false after the error message; the finally block still closes the JAR if it
            // was opened.
            IconLoader.showMessage(this, "JAR file could not be opened", "Error reading\n" + jarFile.toString(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        finally {
            try {
                if (jar != null) {
                    jar.close();
                }
            }
            catch (IOException ignore) {
            }
        }

        // Reached when the JAR has no manifest or the manifest has no Main-Class attribute.
        if (!success) {
            IconLoader.showMessage(this, "JAR file not usable for main class", jarFile.toString() + "\nis not an executable JAR file.", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Must come before loadClasspathFromManifest, which reads the JAR path from this field;
        // that call's result is not used.
        mainClassField.setText(jarFile.toString());

        loadClasspathFromManifest();

        File parentFile = jarFile.getParentFile();
        // Asks only when the trimmed field text differs from the JAR's parent path; a Yes writes
        // that path into the field.
        if (!workingDirectoryField.getText().trim().equals(parentFile.getPath()) && IconLoader.showEnumOption(this, "Confirm working directory change", "Would you like to set the working directory to the parent directory of the executable JAR file?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE).isYes()) {
            workingDirectoryField.setText(parentFile.getPath());
        }

        return true;
    }
}
